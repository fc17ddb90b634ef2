/*
 * Handles server, service-node and cluster-resource requests, choosing one branch of do0 by the
 * "method" request parameter. doGet and doPost both call do0, which checks for a logged-in user,
 * maps the method to a select, save or delete privilege and checks it, and then runs the matching
 * branch. Most branches answer with JSON through NodeServlet.write. A per-request LogInfo is kept
 * in a ThreadLocal so that doGet's error path can log the same record, and it is removed after
 * every request. Static helpers rewrite the Phoenix JDBC URL in c3p0.properties and delete the
 * install JSPs under the web root.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.darwin.apiservice.api.WebAPI;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.NodeServices;
import com.belratix.realTime.services.db.ServerServices;
import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.db.bean.ServerInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.LogUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 关于服务器的增、删、查
 * 
 */
public class ServerServlet extends BaseServlet implements Container{
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(ServerServlet.class);
	/**
	 * Values of the "method" parameter. Each constant selects one branch of do0.
	 */
	static final String serverList = "serverList";
	static final String saveServer = "saveServer";
	static final String deleteServerById = "deleteServerById";
	
	/**
	 * The serviceList branch compares against the literal "serviceList" rather than this constant,
	 * so both must keep the same text.
	 */
	static final String serviceList = "serviceList";
	@Deprecated
	static final String saveService = "saveService";
	
	static final String nodeCheckdeList = "nodeCheckdeList";
	static final String esCheckList = "esCheckList";
	static final String saveServiceToNode = "saveServiceToNode";
	static final String saveServiceToEs = "saveServiceToEs";
	@Deprecated
	static final String deleteServiceById = "deleteServiceById";
	
	/**
	 * existName and existHost are validation lookups that write JSON directly. They are mapped to
	 * the select privilege.
	 */
	static final String existName = "existName";
	static final String existHost = "existHost";
	/**
	 * The checkMemoryResources and checkCpuResources values are not in any privilege mapping list,
	 * so privilegeCheck receives the raw method name for them.
	 */
	@Deprecated
	static final String checkMemoryResources = "checkMemoryResources";
	@Deprecated
	static final String checkCpuResources = "checkCpuResources";

	
	static final String getMaxResources = "getMaxResources";
	
	LogInfo logInfo = new LogInfo();
	/**
	 * Set at the start of do0 and removed in the finally blocks of doGet and doPost, so a pooled
	 * container thread never carries one request's record into the next.
	 */
	private final ThreadLocal<LogInfo> currentLogInfo = new ThreadLocal<LogInfo>();
	
	/**
	 *  请求处理
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Any Throwable from do0, including unchecked parse errors, is marked as a failure in the
		// request's LogInfo and written before being rethrown.
		try {
			do0(req, resp);
		} catch (Throwable e) {
			LogInfo logInfo = currentLogInfo.get();
			e.printStackTrace();
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			// Wrapping in ServletException hands the failure to the container's error handling
			// after it has been logged.
			throw new ServletException(e);
		} finally {
			currentLogInfo.remove();
		}
	}
	
	/**
	 * Steps run in this order: log record setup, login check, privilege check, then the branch. A
	 * missing session user therefore never reaches the privilege check.
	 */
	private void do0(HttpServletRequest req, HttpServletResponse resp)
	throws Exception {	
		// This local shadows the instance field, so every branch below that sets status or a
		// message works on the same object that doGet's catch reads.
		LogInfo logInfo = new LogInfo();
		currentLogInfo.set(logInfo);
		logMark(req, logInfo);
		
		String method = req.getParameter("method");
		logger.info("method=" + method);
		UserInfo user = (UserInfo)req.getSession().getAttribute("session_userInfo");
		// A request without a session user is redirected to the login page, and nothing else runs.
		if (user == null) {
			resp.sendRedirect("/login.jsp");
			return;
		}
		// Maps the request to a privilege name: for example, existHost becomes select,
		// saveServiceToEs becomes save, and deleteServerById becomes delete. "edit" and unmapped
		// values pass through unchanged.
		String parMethod = method;
		if (serverList.equals(method) || serviceList.equals(method) 
				|| existName.equals(method) || existHost.equals(method)
				|| getMaxResources.equals(method)
				|| nodeCheckdeList.equals(method)
				|| esCheckList.equals(method)) {
			parMethod = "select";
		}
		if (saveServer.equals(method) || saveServiceToNode.equals(method) || saveServiceToEs.equals(method)) {
			parMethod = "save";
		}
		if (deleteServerById.equals(method)) {
			parMethod = "delete";
		}
		// A true result ends the request here, with no output from this servlet.
		if(super.privilegeCheck(req, resp, parMethod)) return;//权限判断
		
		// A blank method passes both checks but returns an empty response.
		if (StringUtils.isBlank(method)) {
			return;
		} else if (method.equals(ServerServlet.serverList)) {//服务器列表
			// A non-numeric pager.offset makes Integer.valueOf throw, which ends up in doGet's
			// catch. Negative values are clamped to 0.
			String offset = req.getParameter("pager.offset");
			int offsetValue = 0;
			if (StringUtils.isNotBlank(offset)) {
				offsetValue = Integer.valueOf(offset);
				if (offsetValue <= 0) {
					offsetValue = 0;
				}
			}
			PagerModel pm = new PagerModel();
			pm.setOffset(offsetValue);
			
			// Fetches six rows but returns at most five, so the sixth row only signals more data.
			// For example, 6 rows give hasMore=true with 5 hits, and 5 rows give hasMore=false
			// with 5 hits.
			List<ServerInfo> list = ServerServices.selectListTop(6);
			JSONObject json = new JSONObject();
			JSONArray hits = new JSONArray();
			if (list.size() > 5) {
				json.put("hasMore", true);
			} else {
				json.put("hasMore", false);
			}
			json.put("total", ServerServices.selectCount());
			json.put("hits", hits);
			// Cleared by any listed server that is new or failed. A blank status leaves it set and
			// is passed through as-is.
			boolean statusFlg = true;
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					ServerInfo item = list.get(i);
					JSONObject hit = new JSONObject();
					hit.put("id", item.getId());
					hit.put("name", item.getName());
					String status = item.getStatus();
					if (StringUtils.isNotBlank(status)) {
						if (ServerInfo.status_add.equals(status)) {
							status = "新增";
							statusFlg = false;
						} else if (ServerInfo.status_success.equals(status)) {
							status = "已连接";
						} else {
							status = "连接失败";
							statusFlg = false;
						}
					}
					hit.put("status", status);
					hits.add(hit);
					if (i == 4) {
						break;
					}
				}
			}
			
			// The overall status is true only if at least one server exists and every one of the
			// first five is connected.
			if (list != null && list.size() > 0 && statusFlg) {
				json.put("status", true);
			} else {
				json.put("status", false);
			}
			NodeServlet.write(resp,json.toJSONString());
		} else if (method.equals("edit")) {//编辑、新增
			req.getRequestDispatcher("server/edit.jsp").forward(req, resp);
		} else if (method.equals(ServerServlet.existName)) {//判断名称是否存在
			// When an id is given (editing), a name match on that same record still counts as
			// available. For example, id=3 matching record 3 gives ok, while a match on record 5
			// gives an error. Without an id, only the absence of a match counts as available. A
			// blank name writes nothing.
			String name = req.getParameter("name");
			String id = req.getParameter("id");
			ServerInfo info = new ServerInfo();
			logger.info("name=" + name + ",id=" + id);
			info.setName(name);
			if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name)) {
				info = ServerServices.selectExistByName(name);
				if (info != null && info.getId() != Integer.valueOf(id)) {
					resp.getWriter().write("{\"error\":\"名称已存在!\"}");
				} else {
					resp.getWriter().write("{\"ok\":\"名称可用!\"}");
				}
			} else if (StringUtils.isNotBlank(name)) {
				info = ServerServices.selectExistByName(name);
				if (info == null) {
					resp.getWriter().write("{\"ok\":\"名称可用!\"}");
				} else {
					resp.getWriter().write("{\"error\":\"名称已存在!\"}");
				}
			}
		} else if (method.equals(ServerServlet.existHost)) {//判断主机是否添加
			// Same rules as existName, applied to the host column. A blank host writes nothing.
			String host = req.getParameter("host");
			String id = req.getParameter("id");
			ServerInfo info = new ServerInfo();
			logger.info("host=" + host + ",id=" + id);
			info.setName(host);
			if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(host)) {
				info = ServerServices.selectExistByHost(host);
				if (info != null && info.getId() != Integer.valueOf(id)) {
					resp.getWriter().write("{\"error\":\"主机已添加!\"}");
				} else {
					resp.getWriter().write("{\"ok\":\"主机可用!\"}");
				}
			} else if (StringUtils.isNotBlank(host)) {
				info = ServerServices.selectExistByHost(host);
				if (info == null) {
					resp.getWriter().write("{\"ok\":\"主机可用!\"}");
				} else {
					resp.getWriter().write("{\"error\":\"主机已添加!\"}");
				}
			}
		} else if (ServerServlet.saveServer.equals(method)) {//保存服务器或者更新
			// A missing or non-numeric communicatePort throws inside this try, so the client gets
			// the exception message as cause instead of a servlet error.
			JSONObject json = new JSONObject();
			try {
				String id = req.getParameter("id");
				logger.error("saveServer update id is = " + id);
				ServerInfo info = new ServerInfo();
				info.setName(req.getParameter("name"));
				info.setHost(req.getParameter("host"));
				info.setRootPwd(req.getParameter("rootPwd"));
				info.setSshdPort(req.getParameter("sshdPort"));
				info.setCommunicatePort(Integer.valueOf(req.getParameter("communicatePort")));
				// A positive id updates that record. A blank, zero or negative id inserts a new
				// record with status_add.
				if (StringUtils.isNotBlank(id) && Integer.valueOf(id) > 0) {
					info.setId(Integer.valueOf(id));
					JSONObject reJson = ServerServices.update(info, logInfo);
					logger.error("reJson = " + reJson);
					String key = reJson.getString("key");
					// The service returns {key, value}. Key "1" or "2" means failure, and value is
					// shown as the cause. Any other key is treated as success.
					if ("2".equals(key) || "1".equals(key)) {
						json.put("cause", reJson.get("value"));
						json.put("status", false);
						logInfo.setStatus(false);
					} else {
						json.put("cause", "修改成功！");
						json.put("status", true);
						logInfo.setStatus(true);
					}
				} else {
					info.setStatus(ServerInfo.status_add);
					JSONObject reJson = ServerServices.insert(info, logInfo);
					logger.error("reJson = " + reJson);
					String key = reJson.getString("key");
					if ("2".equals(key) || "1".equals(key)) {
						json.put("cause", reJson.get("value"));
						json.put("status", false);
						logInfo.setStatus(false);
					} else {
						json.put("cause", "添加成功！");
						json.put("status", true);
						logInfo.setStatus(true);
					}
				}
				// Echoes the raw id parameter, which is blank or null on insert.
				json.put("id", id);
				logInfo.setHttp_message(json.toJSONString());
				LogUtils.write(logInfo);
				NodeServlet.write(resp,json.toJSONString());
			} catch (Throwable e) {
				e.printStackTrace();
				json.clear();
				json.put("status", false);
				json.put("id", req.getParameter("id"));
				json.put("cause", e.getMessage());
				logInfo.setStatus(false);
				logInfo.setHttp_message(json.toJSONString());
				LogUtils.write(logInfo);
				NodeServlet.write(resp,json.toJSONString());
			}
		} else if (ServerServlet.deleteServerById.equals(method)) {//删除
			JSONObject json = new JSONObject();
			try {
				String id = req.getParameter("id");
				if (StringUtils.isBlank(id)) {
					// Thrown on purpose so the catch below returns "id is null" as the cause.
					throw new NullPointerException("id is null");
				}
				ServerServices.deleteById(Integer.valueOf(id), logInfo);
				json.put("status", true);
				logInfo.setStatus(true);
			} catch (Throwable e) {
				e.printStackTrace();
				json.put("status", false);
				json.put("cause", e.getMessage());
				logInfo.setStatus(false);
				logInfo.setHttp_message(json.toJSONString());
			}
			// Runs for both outcomes. The HTTP message is only set on failure.
			LogUtils.write(logInfo);
			NodeServlet.write(resp,json.toJSONString());
		} else if ("serviceList".equals(method)) {//列表
			// hasMore is always true here. total counts every node record, including types that
			// are listed in neither array.
			JSONObject json = new JSONObject();
			json.put("status", true);
			json.put("hasMore", true);
			JSONArray node = new JSONArray();
			JSONArray esList = new JSONArray();
			json.put("node", node);
			json.put("es", esList);
			
			// The properties are reloaded on each request before the esCheck flag is read.
			SystemProperties.getInstance().load();//esCheck
			String esCheck = SystemProperties.getInstance().get("adminIndex_esCheck");
			json.put("esCheck", esCheck);
			
			List<NodeInfo> nodes = NodeServices.selectList(null);
			if (nodes != null) {
				json.put("total", nodes.size());
				for (int i = 0; i < nodes.size(); i++) {
					NodeInfo nn = nodes.get(i);
					// "node" entries get a started or stoped status from their status field.
					// "elasticsearch" entries pass their start-stop status through unchanged.
					if (nn.getType().equals("node")) {
						JSONObject n = new JSONObject();
						n.put("id", nn.getId());
						n.put("name", nn.getName());
						if (nn.getStatus().equals("success")) {
							n.put("status", "started");
						} else {
							n.put("status", "stoped");
						}
						node.add(n);
					} else if (nn.getType().equals("elasticsearch")) {
						JSONObject n = new JSONObject();
						n.put("id", nn.getId());
						n.put("name", nn.getName());
						n.put("status", nn.getStartStopStatus());
						esList.add(n);
					}
				}
			} else {
				json.put("total", 0);
			}
			NodeServlet.write(resp,json.toJSONString());
		} else if (ServerServlet.saveService.equals(method)) {
			JSONObject json = new JSONObject();
			try {
				NodeServlet.saveNode(req, user, logInfo);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
				json.put("status", false);
				json.put("cause", e.getMessage());
			}
			NodeServlet.write(resp,json.toJSONString());
		} else if (nodeCheckdeList.equals(method)) {
			// The HDFS root comes from the session; when it was never set, the default root is taken and kept there.
			String hdfsRoot = (String)req.getSession().getAttribute("session_defaultHdfsRoot");
			if (hdfsRoot == null) {
				hdfsRoot = ConfigureServlet.getHdfsRoot();
				req.getSession().setAttribute("session_defaultHdfsRoot", hdfsRoot);
			}
			// Lists servers for the "node" type under the HDFS root resolved above.
			List<ServerInfo> list = ServerServices.getNodeList("node", hdfsRoot);
			JSONArray arrys = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				JSONObject json = new JSONObject();
				ServerInfo info = list.get(i);
				// Defaults are filled first, then replaced when a node record is already bound to
				// the server. For example, for an unbound server the name is the prefix plus the
				// server name, the port is 18012, and isCheck is false.
				int id = Integer.valueOf(info.getId());
				NodeInfo nodeInfo = NodeServices.selectByTypeAndSeverId(id, "node");
				json.put("id", info.getId());
				json.put("serverInfo", info.getName() + "[" + info.getHost() + ":" + info.getCommunicatePort() + "]");
				json.put("nodeName", "资源池-" + info.getName());
				json.put("nodePort", 18012);
				json.put("cpuResources", "");
				json.put("memoryResources", "");
				if (nodeInfo != null) {
					json.put("isCheck", true);
					json.put("nodeName", nodeInfo.getName());
					json.put("nodePort", nodeInfo.getPort());
					json.put("cpuResources", nodeInfo.getCpuResources());
					json.put("memoryResources", nodeInfo.getMemoryResources());
				} else {
					json.put("isCheck", false);
				}
				arrys.add(json);
			}
			logger.info("============"+arrys);
			NodeServlet.write(resp,arrys.toJSONString());
		} else if (esCheckList.equals(method)) {
			// Same pattern as nodeCheckdeList, but for elasticsearch: the default port is 19200,
			// and there are no CPU or memory fields.
			List<ServerInfo> list = ServerServices.selectList("elasticsearch");//获取主机信息
			JSONArray arrys = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				JSONObject json = new JSONObject();
				ServerInfo info = list.get(i);
				int id = Integer.valueOf(info.getId());
				NodeInfo nodeInfo = NodeServices.selectByTypeAndSeverId(id, "elasticsearch");//从节点表中获取配置信息
				json.put("id", info.getId());
				json.put("serverInfo", info.getName() + "[" + info.getHost() + ":" + info.getCommunicatePort() + "]");
				json.put("nodeName", "索引服务-" + info.getName());
				json.put("nodePort", 19200);
				
				if (nodeInfo != null) {
					json.put("isCheck", true);
					json.put("nodeName", nodeInfo.getName());
					json.put("nodePort", nodeInfo.getPort());
				} else {
					json.put("isCheck", false);
				}
				arrys.add(json);
			}
			logger.info("============"+arrys);
			NodeServlet.write(resp,arrys.toJSONString());
		} else if (ServerServlet.saveServiceToNode.equals(method)) {
			JSONObject json = new JSONObject();
			try {
				// The message returned by saveNode01 is passed back to the client as cause on
				// success.
				String message = NodeServlet.saveNode01(req, user, logInfo);
				json.put("status", true);
				json.put("cause", message);
				logInfo.setStatus(true);
			} catch (Exception e) {
				e.printStackTrace();
				json.put("status", false);
				json.put("cause", e.getMessage());
				logInfo.setStatus(false);
				logInfo.setHttp_message(e.getMessage());
			}
			LogUtils.write(logInfo);
			NodeServlet.write(resp,json.toJSONString());
		} else if (ServerServlet.saveServiceToEs.equals(method)) {
			JSONObject json = new JSONObject();
			try {
				// saveNode02 plays the same role for the elasticsearch binding that saveNode01
				// plays for nodes.
				String message = NodeServlet.saveNode02(req, user, logInfo);
				json.put("status", true);
				json.put("cause", message);
				logInfo.setStatus(true);
			} catch (Exception e) {
				e.printStackTrace();
				json.put("status", false);
				json.put("cause", e.getMessage());
				logInfo.setStatus(false);
				logInfo.setHttp_message(e.getMessage());
			}
			LogUtils.write(logInfo);
			NodeServlet.write(resp,json.toJSONString());
		} else if (ServerServlet.deleteServiceById.equals(method)) {
			JSONObject json = new JSONObject();
			try {
				// Unlike the other branches, the error text is returned under "msg" rather than
				// "cause".
				NodeServlet.deleteById(req, logInfo);
				json.put("status", true);
				logInfo.setStatus(true);
			} catch (Exception e) {
				e.printStackTrace();
				json.put("status", false);
				json.put("msg", e.getMessage());
				logInfo.setStatus(false);
				logInfo.setHttp_message(e.getMessage());
			}
			LogUtils.write(logInfo);
			NodeServlet.write(resp,json.toJSONString());
		} else if (ServerServlet.checkMemoryResources.equals(method)) {
			// Every parameter whose name starts with memoryResources is parsed, and the last one
			// iterated wins. If none is present, mem stays 0 and an error is reported.
			logger.error("req.getParameterMap.checkMemoryResources()="+req.getParameterMap());
			Map<String, Object> map = req.getParameterMap();
			double mem = 0;
			for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Object> item = it.next();
				logger.error("getParameterMap.item" + item.getKey() + "," + item.getValue().toString());
				if (item.getKey().startsWith("memoryResources")) {
					String v = req.getParameter(item.getKey());
					logger.error("getParameterMap.v" + v);
					mem = Double.valueOf(v);
				}
			}
			int port = SystemProperties.getInstance().getInt("cdh_httpResources_Port");
			String ip = SystemProperties.getInstance().get("cdh_httpResources_ip");
			JSONObject json = new JSONObject();
			try {
				// This call always asks in YARN mode, unlike getMaxResources, which reads
				// cdh_isYarn.
				String r = WebAPI.getClusterRes(ip, port, true);
				JSONObject rr = JSON.parseObject(r);
				logger.error("WebAPI.getClusterRes.rr="+rr.toJSONString());
				double maxMem = rr.getDouble("allocatedMB");//最大内存（M）
				
				if (mem == 0) {
					json.put("error", "没有获取到输入的内存资源！");
				} else if (mem > maxMem) {
					// maxMem is a double, so 1024 prints as "1024.0M". For example, mem 2048
					// against allocatedMB 1024 gives this error.
					json.put("error", "最大可用内存资源:" + maxMem + "M");
				} else {
					json.put("ok", "输入正确!");
				}
				NodeServlet.write(resp,json.toJSONString());
			} catch (Exception e) {
				e.printStackTrace();
				json.put("error", "获取最大可用内存资源出错！");
				json.put("errorMsg", e.getMessage());
				NodeServlet.write(resp,json.toJSONString());
			}
		} else if (ServerServlet.checkCpuResources.equals(method)) {
			logger.error("req.getParameterMap.checkCpuResources()=" + req.getParameterMap());
			int port = SystemProperties.getInstance().getInt("cdh_httpResources_Port");
			String ip = SystemProperties.getInstance().get("cdh_httpResources_ip");
			JSONObject json = new JSONObject();
			try {
				String r = WebAPI.getClusterRes(ip, port, true);
				JSONObject rr = JSON.parseObject(r);
				int maxCpu = rr.getIntValue("allocatedVCores");//最大cpu核数
				// Parsed inside the try, so a missing or non-numeric cpuResources is reported as
				// an error with errorMsg.
				int cpu = Integer.valueOf(req.getParameter("cpuResources"));
				if (cpu > maxCpu) {
					json.put("error", "最大可用CPU资源:" + maxCpu + "核!");
				} else {
					json.put("ok", "输入正确!");
				}
				NodeServlet.write(resp, json.toJSONString());
			} catch (Exception e) {
				e.printStackTrace();
				json.put("error", "获取最大可用CPU资源出错！");
				json.put("errorMsg", e.getMessage());
				NodeServlet.write(resp, json.toJSONString());
			}
		} else if(ServerServlet.getMaxResources.equals(method)) {
			String ip = SystemProperties.getInstance().get("cdh_httpResources_ip");
			int port = SystemProperties.getInstance().getInt("cdh_httpResources_Port");
			// YARN mode defaults to true when the property is blank. Any non-blank value other
			// than "true" (ignoring case) turns it off.
			String isYarnString = SystemProperties.getInstance().get("cdh_isYarn");
			boolean isYarn = true;
			if (StringUtils.isNotBlank(isYarnString)) {
				isYarn = Boolean.valueOf(isYarnString);
			}
			JSONObject json = new JSONObject();
			try {
				String r = WebAPI.getClusterRes(ip, port, isYarn);
				JSONObject rr = JSON.parseObject(r);
				logger.error("WebAPI.getClusterRes rr = " + rr);
				// The cluster totals are returned under the allocatedVCores and allocatedMB keys,
				// as strings.
				String allocatedVCores = rr.getString("totalVCores");
				String allocatedMB = rr.getString("totalMB");
				json.put("status", true);
				json.put("allocatedVCores", allocatedVCores);
				json.put("allocatedMB", allocatedMB);
				NodeServlet.write(resp,json.toJSONString());
			} catch (Exception e) {
				e.printStackTrace();
				json.put("status", false);
				json.put("error", "获取最大可用资源出错！");
				json.put("errorMsg", e.getMessage());
				NodeServlet.write(resp,json.toJSONString());
			}
		} 
		
	}

	
	/**
	 * 修改phoenix jdbc url
	 * @param url
	 */
	public static void saveDbPhoenix(String url) throws Exception {
		// Loads c3p0.properties from the classpath root, replaces druid.phoenix.jdbcUrl, and
		// writes all properties back. Properties.store drops the file's original comments and
		// ordering, and adds the given header plus a timestamp line.
		logger.error("saveDb..."+ServerServlet.class.getResource("/").getFile());
		String file = FileUtils.toFile(ServerServlet.class.getResource("/")).getPath()+"/c3p0.properties";
		Properties prop = new Properties(); 
		// The reader is closed in finally even when load throws.
		FileReader reader = new FileReader(file);
		try {
			prop.load(reader);
		} finally {
			reader.close();
		}
		prop.setProperty("druid.phoenix.jdbcUrl", url);
		// FileWriter truncates the file on open, and the whole property set is then rewritten.
		FileWriter write = new FileWriter(file);
		try {
			prop.store(write, "Copyright (c) Sample Works");
			write.flush();
		} finally {
			write.close();
		}
	}
	
	/**
	 * Deletes the three install pages under the web root when they exist, and logs each
	 * deleteQuietly result.
	 */
	private void delInstall() {
		String index = getWebBasePath() + "install" + File.separator + "index.jsp";
		String p2 = getWebBasePath() + "install" + File.separator + "p2.jsp";
		String p3 = getWebBasePath() + "install" + File.separator + "p3.jsp";
		if(new File(index).exists()){
			logger.error("delInstall " + FileUtils.deleteQuietly(new File(index)));
		}
		if(new File(p2).exists()){
			logger.error("delInstall " + FileUtils.deleteQuietly(new File(p2)));
		}
		if(new File(p3).exists()){
			logger.error("delInstall " + FileUtils.deleteQuietly(new File(p3)));
		}
	}
	
	/**
	 * 获得web项目所在磁盘路径
	 * @return
	 */
	private static String getWebBasePath(){
		// Cuts the classpath root at WEB-INF. For example, /srv/app/WEB-INF/classes gives
		// /srv/app/. A path without WEB-INF makes indexOf return -1, and substring then throws.
		String path = FileUtils.toFile(ServerServlet.class.getResource("/")).getPath();
		System.out.println(path);
		path = path.substring(0, path.indexOf("WEB-INF"));
		System.out.println(path);
		return path;
	}
	
	/**
	 * Runs delInstall outside a container, so the paths are resolved from wherever this class is
	 * loaded.
	 */
	public static void main(String[] args) {
		 new ServerServlet().delInstall();
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Same dispatch as doGet, but failures are only wrapped and rethrown. No log record is
		// written here.
		try {
			do0(req, resp);
		} catch (Throwable e) {
			throw new ServletException(e);
		} finally {
			currentLogInfo.remove();
		}
	}

}
