/*
 * Handles flow management requests by dispatching on the "method" parameter once the session user
 * and the privileges have been checked. The edit, save, ajaxSave and copy branches confirm
 * ownership through FlowServices.selectById0(id, userId) before acting. Each branch then calls
 * FlowServices and forwards to a JSP, redirects, or writes JSON. sendFlow0 turns a stored flow and
 * its components into a JSON message and sends it to a node through Bootstrap2. When the node
 * reports success, it stores the new status and node id. POST requests follow the same path as
 * GET.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.FlowCompServices;
import com.belratix.realTime.services.db.FlowServices;
import com.belratix.realTime.services.db.NodeServices;
import com.belratix.realTime.services.db.ProjectServices;
import com.belratix.realTime.services.db.bean.FlowCompInfo;
import com.belratix.realTime.services.db.bean.FlowInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.socket.ClientHandler;
import com.belratix.realTime.services.socket.NodeResponse;
import com.belratix.realTime.services.socket.node2.Bootstrap2;
import com.belratix.realTime.services.socket.node2.Node2;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 流程管理: list, edit, save, copy and delete flows (t_flow), and send a flow online or offline
 * to its yict node.
 */
public class FlowServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(FlowServlet.class);
	/**
	 * doGet declares a local logInfo of the same name, which shadows this field there, so every
	 * branch below works on a per-request object.
	 */
	LogInfo logInfo = new LogInfo();

	static final String ajaxSave = "ajaxSave"; // 流程图保存（只改config）
	static final String copy = "copy"; // 复制流程/存为模板/使用模板
	static final String sendFlow = "sendFlow"; // 上线/下线
	static final String getHdfsStatus = "getHdfsStatus";
	static final String stat = "stat";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		LogInfo logInfo = new LogInfo();
		logMark(req, logInfo);

		String method = req.getParameter("method");
		logger.debug("method=" + method);
		UserInfo user = (UserInfo) req.getSession().getAttribute(session_userInfo);
		// Without a session user, the request goes to the login page before any privilege check.
		if (user == null) {
			resp.sendRedirect("/login.jsp");
			return;
		}
		// A blank method ends the request with an empty response.
		if (StringUtils.isBlank(method)) {
			return;
		}
		String parMethod = method;
		// Privileges are checked under a mapped name: stat needs "select", copy needs "save", and
		// every other method is checked under its own name.
		if (stat.equals(method)) {
			parMethod = "select";
		}
		if (copy.equals(method)) {
			parMethod = "save";
		}
		// A true result ends the request here with no further output from this method.
		if (super.privilegeCheck(req, resp, parMethod)) {
			return;
		}
		String createUid = String.valueOf(user.getId());

		if (method.equals(index)) { // 分页列表，isTemplate=y 时为模板列表
			String name = req.getParameter("name");
			String status = req.getParameter("status");
			String projectId = req.getParameter("projectId");
			String isTemplate = req.getParameter("isTemplate");
			// A missing isTemplate lists ordinary flows ("n") rather than templates.
			if (StringUtils.isBlank(isTemplate)) {
				isTemplate = "n";
			}
			String offset = req.getParameter("pager.offset");
			int offsetValue = 0;
			if (StringUtils.isNotBlank(offset)) {
				// Non-numeric text throws NumberFormatException; a negative offset such as "-10"
				// is clamped to 0.
				offsetValue = Integer.valueOf(offset);
				if (offsetValue <= 0) {
					offsetValue = 0;
				}
			}
			FlowInfo param = new FlowInfo();
			param.setName(name);
			param.setStatus(status);
			param.setIsTemplate(isTemplate);
			// createUid restricts the list to the session user's own flows.
			param.setCreateUid(createUid);
			if (StringUtils.isNotBlank(projectId)) {
				param.setProjectId(Integer.valueOf(projectId));
			}
			PagerModel pm = new PagerModel();
			pm.setOffset(offsetValue);
			pm = FlowServices.selectPagerList(param, pm);

			// Only non-blank filters are recorded in the pager parameters, alongside method and
			// the resolved isTemplate.
			pm.setParams(new HashMap<String, String>());
			pm.getParams().put("method", method);
			pm.getParams().put("isTemplate", isTemplate);
			if (StringUtils.isNotBlank(name)) {
				pm.getParams().put("name", name);
			}
			if (StringUtils.isNotBlank(status)) {
				pm.getParams().put("status", status);
			}
			if (StringUtils.isNotBlank(projectId)) {
				pm.getParams().put("projectId", projectId);
			}
			req.setAttribute("pager", pm);
			req.setAttribute("projectList", ProjectServices.selectList(user.getId()));
			req.setAttribute("flowCount", FlowServices.selectCount(createUid));
			req.setAttribute("onlineCount", FlowServices.selectOnlineCount(createUid));
			req.getRequestDispatcher("/flow/index.jsp").forward(req, resp);

		} else if (method.equals(edit)) { // 新建/编辑
			String id = req.getParameter("id");
			// Without an id, the page opens empty for a new flow; with one, a flow the user does
			// not own yields the 403 page.
			if (StringUtils.isNotBlank(id)) {
				if (FlowServices.selectById0(Integer.valueOf(id), user.getId()) == null) {
					req.getRequestDispatcher("/resources/403.jsp").forward(req, resp);
					return;
				}
				req.setAttribute("flowInfo", FlowServices.selectByIdToJsp(Integer.valueOf(id)));
			}
			req.setAttribute("projectList", ProjectServices.selectList(user.getId()));
			req.setAttribute("nodeList", NodeServices.selectList("node"));
			req.getRequestDispatcher("/flow/edit.jsp").forward(req, resp);

		} else if (method.equals(save)) { // 保存基本信息与调度
			String id = req.getParameter("id");
			String name = req.getParameter("name");
			String projectId = req.getParameter("projectId");
			String nodeId = req.getParameter("nodeId");
			String periodType = req.getParameter("periodType");
			String cronMaxThreads = req.getParameter("cronMaxThreads");

			// A blank id becomes 0, which selects the insert path below.
			int flowId = StringUtils.isNotBlank(id) ? Integer.valueOf(id) : 0;
			String isTemplate = "n";
			if (flowId > 0) {
				FlowInfo old = FlowServices.selectById0(flowId, user.getId());
				if (old == null) {
					req.getRequestDispatcher("/resources/403.jsp").forward(req, resp);
					return;
				}
				// An edited flow keeps its template flag, so the name check below compares it with
				// flows of the same kind; new flows are checked as ordinary flows.
				isTemplate = old.getIsTemplate();
			}
			FlowInfo exist = FlowServices.selectExistByName(name, createUid, isTemplate);
			// A name clash is tolerated only with the flow being edited, e.g. saving flow 5 under
			// its own name finds flow 5 and passes.
			if (exist != null && exist.getId() != flowId) {
				resp.setContentType("text/html;charset=utf-8");
				resp.getWriter().write("<script>alert('流程名称已存在!');history.back();</script>");
				return;
			}

			FlowInfo info = new FlowInfo();
			info.setName(name);
			info.setType(req.getParameter("type"));
			// Blank project or node ids become 0 and a blank cronMaxThreads becomes 1; other
			// non-numeric values throw NumberFormatException.
			info.setProjectId(StringUtils.isNotBlank(projectId) ? Integer.valueOf(projectId) : 0);
			info.setNodeId(StringUtils.isNotBlank(nodeId) ? Integer.valueOf(nodeId) : 0);
			info.setPeriodType(periodType);
			info.setCron(req.getParameter("cron"));
			info.setRelyMySelf(req.getParameter("relyMySelf"));
			info.setCronMaxThreads(StringUtils.isNotBlank(cronMaxThreads) ? Integer.valueOf(cronMaxThreads) : 1);
			logger.info(info);
			// Updates record the editor; inserts start offline and record the creator by name and
			// by id.
			if (flowId > 0) {
				info.setId(flowId);
				info.setUpdateAccount(user.getUsername());
				FlowServices.update(info, method, logInfo);
			} else {
				info.setStatus("offline");
				info.setCreateAccount(user.getUsername());
				info.setCreateUid(createUid);
				FlowServices.insert(info, logInfo);
			}
			resp.sendRedirect("flow?method=index");

		} else if (method.equals(ajaxSave)) { // 流程图（config）保存
			String id = req.getParameter("id");
			JSONObject json = new JSONObject();
			// Integer.valueOf throws on a missing or non-numeric id; a flow the user does not own
			// answers {"status":false}.
			if (FlowServices.selectById0(Integer.valueOf(id), user.getId()) == null) {
				json.put("status", false);
				NodeServlet.write(resp, json.toJSONString());
				return;
			}
			// The full stored flow is loaded so that only its config is replaced before
			// updateWhenAjax.
			FlowInfo info = FlowServices.selectById(Integer.valueOf(id));
			// the request wrapper HTML-escapes parameters; config is JSON
			info.setConfig(StringEscapeUtils.unescapeHtml(req.getParameter("config")));
			info.setUpdateAccount(user.getUsername());
			json.put("status", FlowServices.updateWhenAjax(info, method, logInfo));
			NodeServlet.write(resp, json.toJSONString());

		} else if (method.equals(copy)) { // isTemplate=y 存为模板，n 复制为流程
			String id = req.getParameter("id");
			String newName = req.getParameter("newName");
			String isTemplate = req.getParameter("isTemplate");
			if (StringUtils.isBlank(isTemplate)) {
				isTemplate = "n";
			}
			if (FlowServices.selectById0(Integer.valueOf(id), user.getId()) == null) {
				req.getRequestDispatcher("/resources/403.jsp").forward(req, resp);
				return;
			}
			// The new name is checked among the kind given by isTemplate, the kind being created,
			// not the source's kind.
			if (FlowServices.selectExistByName(newName, createUid, isTemplate) != null) {
				resp.setContentType("text/html;charset=utf-8");
				resp.getWriter().write("<script>alert('流程名称已存在!');history.back();</script>");
				return;
			}
			FlowInfo info = new FlowInfo();
			info.setId(Integer.valueOf(id));
			info.setNewName(newName);
			info.setIsTemplate(isTemplate);
			FlowServices.copy(info, user.getId(), user.getUsername(), logInfo);
			// Redirects to the list of the kind just created.
			resp.sendRedirect("flow?method=index&isTemplate=" + isTemplate);

		} else if (method.equals(deleteById)) { // 删除流程及其组件
			String id = req.getParameter("id");
			if (StringUtils.isBlank(id)) {
				// A blank id ends in this NullPointerException rather than a redirect.
				throw new NullPointerException("参数id不能为空！");
			}
			FlowInfo old = FlowServices.selectById0(Integer.valueOf(id), user.getId());
			// Only an online flow found for this user is refused here; deleteById then receives
			// both the flow id and the user id.
			if (old != null && "online".equals(old.getStatus())) {
				resp.setContentType("text/html;charset=utf-8");
				resp.getWriter().write("<script>alert('已上线的任务不允许被删除！如果要删除请先进行下线操作！');history.back();</script>");
				return;
			}
			FlowServices.deleteById(Integer.valueOf(id), user.getId(), logInfo);
			LogUtils.write(logInfo);
			resp.sendRedirect("flow?method=index");

		} else if (method.equals(sendFlow)) { // status=online 上线，offline 下线
			String id = req.getParameter("id");
			String status = req.getParameter("status");
			// isApi "false" makes sendFlow0 repeat the session ownership check.
			NodeResponse nodeResp = sendFlow0(Integer.valueOf(id), req, resp, status, "false", logInfo);
			JSONObject json = new JSONObject();
			// status is the node's success flag, statusCode the raw NodeResponse status and msg
			// its text.
			json.put("status", nodeResp.runningSuccess());
			json.put("statusCode", nodeResp.getStatus());
			json.put("msg", nodeResp.getMsgByCode(nodeResp.getStatus()));
			NodeServlet.write(resp, json.toJSONString());

		} else if (method.equals(getHdfsStatus)) { // HDFS 使用率 {Used,Remaining}
			NodeServlet.write(resp, JSON.toJSONString(FlowServices.getHdfsStatus()));

		} else if (method.equals(stat)) { // {deployed,notdeployed,count}
			NodeServlet.write(resp, FlowServices.stat(user.getUsername()).toJSONString());

		} else {
			// Any other method value is an error.
			throw new ServletException("servlet_method_not_found");
		}
	}

	/**
	 * Sends flow flowId online or offline (status) to a yict node: on_process with the flow and its
	 * components, or off_process with the id. On success t_flow gets the status and the node id.
	 * isApi "true" (RestApiServlet) skips the session ownership check, the caller has done it.
	 * Never throws; failures come back as the NodeResponse status.
	 */
	public static NodeResponse sendFlow0(int flowId, HttpServletRequest req, HttpServletResponse resp, String status,
			String isApi, LogInfo logInfo) {
		NodeResponse nodeResp = new NodeResponse();
		try {
			if (!"true".equals(isApi)) {
				UserInfo user = (UserInfo) req.getSession().getAttribute(session_userInfo);
				// A missing user and a flow owned by someone else both report flowId_null, the
				// same status as a flow that does not exist.
				if (user == null || FlowServices.selectById0(flowId, user.getId()) == null) {
					nodeResp.setStatus(NodeResponse.flowId_null);
					return nodeResp;
				}
			}
			FlowInfo flow = FlowServices.selectById(flowId);
			if (flow == null) {
				nodeResp.setStatus(NodeResponse.flowId_null);
				return nodeResp;
			}
			boolean online = "online".equals(status);
			List<FlowCompInfo> comps = FlowCompServices.selectList(flowId);
			// Only going online requires components and a non-blank config; an offline request
			// skips both checks.
			if (online && comps.isEmpty()) {
				nodeResp.setStatus(NodeResponse.flowComp_Null);
				return nodeResp;
			}
			if (online && StringUtils.isBlank(flow.getConfig())) {
				nodeResp.setStatus(NodeResponse.config_Null);
				return nodeResp;
			}

			// 上线：指定节点或负载最小的节点；下线：流程所在节点
			Node2 node = Bootstrap2.getNode("node", flow.getNodeId());
			if (node == null) {
				nodeResp.setStatus(NodeResponse.node_Null);
				return nodeResp;
			}
			// A node whose info status is anything other than "success" is reported as
			// node_closed.
			if (!"success".equals(node.getNodeInfo().getStatus())) {
				nodeResp.setStatus(NodeResponse.node_closed);
				return nodeResp;
			}

			// incrementAndGet gives each message a new number from ClientHandler.uuid; the same
			// value goes into msg_id and, as a string, into Bootstrap2.send.
			long msgId = ClientHandler.uuid.incrementAndGet();
			JSONObject msg = new JSONObject();
			JSONObject params = new JSONObject();
			msg.put("service", "yict");
			// Example: taking flow 12 offline sends api off_process with params {"id":12}; going
			// online adds the schedule fields, the parsed config and a comps array.
			msg.put("api", online ? "on_process" : "off_process");
			msg.put("from_node", 1);
			msg.put("to_node", node.getNodeInfo().getId());
			msg.put("msg_id", msgId);
			msg.put("params", params);
			params.put("id", flowId);
			if (online) {
				params.put("name", flow.getName());
				params.put("periodType", flow.getPeriodType());
				params.put("cron", flow.getCron());
				params.put("relyMySelf", flow.getRelyMySelf());
				params.put("cronMaxThreads", flow.getCronMaxThreads());
				// The config is parsed, so it travels as a nested JSON array rather than a string;
				// text that fails to parse throws and ends in the catch block as
				// unknown_exception.
				params.put("config", JSON.parseArray(flow.getConfig()));
				JSONArray compArray = new JSONArray();
				for (FlowCompInfo comp : comps) {
					JSONObject item = new JSONObject();
					item.put("id", comp.getId());
					item.put("code", comp.getCode());
					item.put("name", comp.getName());
					item.put("type", comp.getType());
					item.put("version", comp.getVersion());
					item.put("activated", comp.getActivated());
					// A blank component config is sent as null.
					item.put("config", StringUtils.isNotBlank(comp.getConfig()) ? JSON.parse(comp.getConfig()) : null);
					compArray.add(item);
				}
				params.put("comps", compArray);
			}
			logger.info("msg.toJSONString()=" + msg.toJSONString());
			// From here on, the returned status is the node's own answer.
			nodeResp = Bootstrap2.send(node, msg.toJSONString(), String.valueOf(msgId), flow, null);
			logInfo.setSocket_json(msg.toJSONString());
			logInfo.setSocket_message(nodeResp.toString());
			// Only a successful answer updates t_flow, and the node id stored is the one the
			// message was sent to.
			if (nodeResp.runningSuccess()) {
				flow.setStatus(status);
				flow.setNodeId(node.getNodeInfo().getId());
				FlowServices.updateWhenSendFlow(flow, logInfo);
			} else {
				// A failed answer is logged here with status false.
				logInfo.setStatus(false);
				LogUtils.write(logInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including parse and database errors, is reported as unknown_exception
			// and logged, so callers never see it thrown.
			nodeResp.setStatus(NodeResponse.unknown_exception);
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
		}
		return nodeResp;
	}

	/**
	 * POST requests are handled exactly as GET.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}
}
