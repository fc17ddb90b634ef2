/*
 * Exposes a JSON API, picked by the "method" parameter, for listing a user's flows, starting or
 * stopping a flow, reading flow and component logs, and running a search query. Both doPost and
 * doGet end in doGet, which prefills {status:true, msg:""} and lets dopost0 add to it. doGet then
 * writes that object unless dopost0 returns true to say it wrote the reply itself. A throwable
 * from any branch becomes status false carrying the exception message. Flows are found by id, or
 * by account plus name, through FlowServices, and start/stop hand off to FlowServlet.sendFlow0.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.FlowServices;
import com.belratix.realTime.services.db.bean.FlowInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.sys.UserServices;
import com.belratix.realTime.services.elasticsearch.bean.ResultBean;
import com.belratix.realTime.services.elasticsearch.proxy.EsSearchProxyService;
import com.belratix.realTime.services.socket.NodeResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * 为集成开发包命关，提供的api接口
 *
 */
public class RestApiServlet extends HttpServlet implements Container{

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(RestApiServlet.class);
	LogInfo logInfo = new LogInfo();

	/**
	 * These constants are the accepted values of the "method" parameter; queryEs matches the value
	 * "query".
	 */
	static final String list = "list";//流程列表
	static final String start = "start";
	static final String stop = "stop";
	static final String flowLogs = "flowLogs";//获取流程日志列表
	static final String flowCompLogs = "flowCompLogs";//获取流程组件详细日志
	static final String queryEs = "query";

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * 处理请求；返回true表示已自行写出响应
	 */
	private boolean dopost0(HttpServletRequest req, HttpServletResponse resp,JSONObject response) throws Exception {
		// This LogInfo is filled from the current request on each call and is later passed to
		// sendFlow0.
		LogInfo logInfo = new LogInfo();
		BaseServlet.logMark(req, logInfo);
		int offset = 0;
		// A missing method parameter makes equals throw NullPointerException, which doGet reports
		// as status false with the exception message.
		String method = req.getParameter("method");
		if (method.equals(list)) {
			String account = req.getParameter("account");
			// p is a required 1-based page number, and pageSize defaults to 20. For p=3 and
			// pageSize=20 the offset is (3-1)*20 = 40. Both are parsed before the account check,
			// so a missing p fails first.
			int p = Integer.valueOf(req.getParameter("p"));
			int pageSize = 0;
			if(StringUtils.isBlank(req.getParameter("pageSize"))){
				pageSize = 20;
			}else{
				pageSize = Integer.valueOf(req.getParameter("pageSize"));
			}
			offset = (p-1)*pageSize;
			if (StringUtils.isBlank(account)) {
				response.put("status", false);
				response.put("msg", "param account is not null");
				return false;
			}
			FlowInfo param = new FlowInfo();
			param.setCreateAccount(account);
			// the query filters on the owner's uid (uid 1 sees all); an unknown account owns nothing
			UserInfo owner = UserServices.selectByAccount(account);
			param.setCreateUid(owner == null ? "-1" : String.valueOf(owner.getId()));
			PagerModel pm = new PagerModel();
			pm.setOffset(offset);
			pm.setPageSize(pageSize);  //设置每1页的空间数
			pm = FlowServices.selectPagerList(param,pm);
			// total counts every matching row regardless of paging, while pm holds only the
			// requested page.
			int total = FlowServices.selectPagerListCount(param);//总记录数
			// An empty page returns hits as an empty array and adds no total key.
			if (pm.getList() == null||pm.getList().isEmpty()) {
				response.put("hits", new JSONArray());
				return false;
			}
			JSONArray hits = new JSONArray();
			response.put("total", total);
			response.put("hits", hits);
			for (int i = 0; i < pm.getList().size(); i++) {
				FlowInfo item = (FlowInfo)pm.getList().get(i);
				JSONObject itemJson = new JSONObject();
				itemJson.put("id", item.getId());
				itemJson.put("name", item.getName());
				itemJson.put("createDate", item.getCreateTime());
				itemJson.put("project", item.getProjectId());
				itemJson.put("cron", item.getCron());
				itemJson.put("status", item.getStatus());
				itemJson.put("cronMaxThreads", item.getCronMaxThreads());
				itemJson.put("nodeId", item.getNodeId());
				hits.add(itemJson);
			}
		}else if (method.equals(start) || method.equals(stop)) {
			String flowId = req.getParameter("id");
			String account = req.getParameter("account");
			String name = req.getParameter("name");
			// An account is required, plus either a non-zero id or a name. A blank id becomes "0"
			// and is passed to selectById2 together with account and name.
			if (StringUtils.isBlank(account) || ((StringUtils.isBlank(flowId)||"0".equals(flowId)) && StringUtils.isBlank(name))) {
				response.put("status", false);
				response.put("msg", "参数不能为空！");
				return false;
			}
			if (StringUtils.isBlank(flowId)) flowId="0";
			FlowInfo flow = FlowServices.selectById2(Integer.valueOf(flowId), account, name);
			if(flow == null) {
				response.put("status", false);
				response.put("msg", "查询不到流程！");
				return false;
			}
			// start asks the node for "online" and stop asks for "offline".
			String status = "online";
			if (method.equals(stop)) {
				status = "offline";
			}
		
			NodeResponse nodeResponse = FlowServlet.sendFlow0(flow.getId(), req, resp, status,"true",logInfo);
			// Only a node reply of node_running_success counts as success. A null reply gives
			// status false and statusCode null.
			if (nodeResponse!=null&&nodeResponse.getStatus().equals("node_running_success")) {
				response.put("status", true);
			}else{
				response.put("status", false);
			}
			response.put("statusCode", nodeResponse != null ? nodeResponse.getStatus() : null);
			response.put("msg", "");
		}else if (method.equals(flowLogs)) {
			String flowId = req.getParameter("id");
			String account = req.getParameter("account");
			// The user is looked up before the parameter check, so an unknown account reports
			// UserId_null even when id and name are also missing.
			UserInfo u = UserServices.selectByAccount(account);
			if( u== null || u.getId() < 0){
				response.put("status", false);
				response.put("msg", "用户id为空！");
				response.put("statusCode", "UserId_null");
				return false;
			}
			String name = req.getParameter("name");
			if (StringUtils.isBlank(account) || ((StringUtils.isBlank(flowId)||"0".equals(flowId)) && StringUtils.isBlank(name))) {
				response.put("status", false);
				response.put("msg", "参数不能为空！");
				return false;
			}
			if (StringUtils.isBlank(flowId)) flowId="0";
			FlowInfo flow = FlowServices.selectById2(Integer.valueOf(flowId), account, name);
			if(flow == null) {
				response.put("status", false);
				response.put("msg", "找不到指定的流程！");
				return false;
			}
			// The id comes from the resolved flow, so a lookup by name still passes the real id on
			// to checkLog, which receives both resp and the response object.
			flowId = flow.getId()+"";
			FlowStatusServlet.checkLog(resp,response,flowId,String.valueOf(u.getId()));
		}else if (method.equals(flowCompLogs)) {
			String compId = req.getParameter("compId");
			String account = req.getParameter("account");
			UserInfo u = UserServices.selectByAccount(account);
			if( u== null || u.getId() < 0){
				response.put("status", false);
				response.put("msg", "用户id为空！");
				response.put("statusCode", "UserId_null");
				return false;
			}
			// compId is passed on as received, with no blank check here.
			FlowStatusServlet.checkLogByFlowCompId(req, resp, response,compId,String.valueOf(u.getId()));
		}
		else if (method.equals(queryEs)) {
			ResultBean resultBean = new ResultBean();
			String conf = req.getParameter("conf");
			JSONObject confJson = JSON.parseObject(conf);
			logger.info("Conf is "+conf);
			String sign = req.getParameter("sign");
			// Each failed check below only overwrites the message and code on resultBean and does
			// not return. With several missing fields, the last failing check's message is the one
			// reported, and the "false" status stops the search at the end.
			if (StringUtils.isBlank(sign)) {
				resultBean.setMsg("Token is Null");
				resultBean.setTotal(0L);
				resultBean.setHits(null);
				resultBean.setStatus("false");
				resultBean.setReturnCode(101);

			}
			String index = confJson.getString("index");
			String type = confJson.getString("type");

			String from = confJson.getString("from");
			if (from == null || "".equals(from)) {
				resultBean.setMsg("from size is Null");
				resultBean.setTotal(0L);
				resultBean.setHits(null);
				resultBean.setStatus("false");
				resultBean.setReturnCode(101);

			}

			String size = confJson.getString("size");
			if (size == null || "".equals(size)) {
				resultBean.setMsg("to size is Null");
				resultBean.setTotal(0L);
				resultBean.setHits(null);
				resultBean.setStatus("false");
				resultBean.setReturnCode(101);

			}

			String where = confJson.getString("where");
			String returnField = confJson.getString("rfield");
			if (returnField == null || "".equals(returnField)) {
				resultBean.setMsg("ReturnField is Null");
				resultBean.setTotal(0L);
				resultBean.setHits(null);
				resultBean.setStatus("false");
				resultBean.setReturnCode(101);

			}
			// rfield is a comma-separated list, so "a,b" becomes {"a","b"}.
			String[] returnFields = returnField == null ? null : returnField.split(",");

			String groupby = confJson.getString("groupby");
			String startTime = confJson.getString("startTime");
			if (startTime == null || "".equals(startTime)) {
				resultBean.setMsg("StartTime is Null");
				resultBean.setTotal(0L);
				resultBean.setHits(null);
				resultBean.setStatus("false");
				resultBean.setReturnCode(101);

			}

			String endTime = confJson.getString("endTime");
			if (endTime == null || "".equals(endTime)) {
				resultBean.setMsg("EndTime is Null");
				resultBean.setTotal(0L);
				resultBean.setHits(null);
				resultBean.setStatus("false");
				resultBean.setReturnCode(101);

			}
			String aggfun = confJson.getString("aggfun");
			String[] groupbys = null;
			if (groupby != null && !groupby.equals("")) {
				groupbys = groupby.split(",");

			}

			String[] aggfuns = null;
			if (aggfun != null && !aggfun.equals("")) {
				// Aggregate names are lower-cased before splitting, so "SUM,Avg" becomes
				// {"sum","avg"}.
				aggfun = aggfun.toLowerCase();
				aggfuns = aggfun.split(",");
			}
			
			String sortType = confJson.getString("sortType");
			if(sortType == null || "".equals(sortType) ) {
				sortType ="desc";
			}
			// After defaulting to desc, any value other than exact lowercase asc or desc fails
			// validation.
			if(!"desc".equals(sortType)&&  !"asc".equals(sortType)) {
				resultBean.setMsg("SortType Only Support [asc] or [desc]");
				resultBean.setTotal(0L);
				resultBean.setHits(null);
				resultBean.setStatus("false");
				resultBean.setReturnCode(101);

			}
			
			// The search runs only when no check marked the bean "false". resultBean is handed to
			// the service and is the object serialized below either way.
			if (!"false".equals(resultBean.getStatus())) {
				EsSearchProxyService service = new EsSearchProxyService(sign,index, type, from, size, where, returnFields, groupbys,
						startTime, endTime, aggfuns, resultBean,sortType);
				service.proxy();
			}
			
			// DisableCircularReferenceDetect makes fastjson write repeated objects in full instead
			// of as $ref references. Returning true then stops doGet from writing a second body.
			NodeServlet.write(resp, JSON.toJSONString(resultBean, SerializerFeature.DisableCircularReferenceDetect));
			return true;
		}

		// Returning false, on the error paths as well, tells doGet to serialize and write the
		// response object.
		return false;
		
	}
	@Deprecated
	private void dopost_test(HttpServletRequest req, HttpServletResponse resp,JSONObject response) throws Exception {
		String method = req.getParameter("method");
		if (method.equals(list)) {
			JSONArray hits = new JSONArray();
			response.put("total", 20);
			response.put("hits", hits);
			for (int i = 1; i < 3; i++) {
				JSONObject itemJson = new JSONObject();
				itemJson.put("id", i);
				itemJson.put("name", "name"+i);
				itemJson.put("createDate", "2015-07-07");
				itemJson.put("project", 1);
				itemJson.put("cron", "* * * * 1");
				itemJson.put("status", "started");
				itemJson.put("cronMaxThreads", 1);
				itemJson.put("nodeId", 87);
				hits.add(itemJson);
			}
			return ;
		}else if (method.equals(start)) {
			response.put("status", true);
			response.put("msg", "");
		}else if (method.equals(stop)) {
			response.put("status", true);
			response.put("msg", "");
		}else if (method.equals(flowLogs)) {
			response.put("total", 4);
			response.put("status", "success");
			JSONArray hits = new JSONArray();
			JSONObject hitsItem = new JSONObject();
			hitsItem.put("id", 11);
			hitsItem.put("name", "组件A");
			hitsItem.put("startTime", "2015-07-01 00:28:10");
			hitsItem.put("endTime", "2015-07-01 02:28:10");
			hitsItem.put("time", "1200秒");
			hitsItem.put("state", "success");
			hitsItem.put("detail", "组件A详细日志");
			hits.add(hitsItem);
			response.put("hits", hits);
		}else if (method.equals(flowCompLogs)) {
			response.put("total", 100);
			JSONArray hits = new JSONArray();
			hits.add("组件启动...");
			hits.add("组件running....");
			response.put("hits", hits);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		JSONObject response = new JSONObject();
		// The defaults are set first, so a branch that only adds keys, such as list, still reports
		// status true and an empty msg.
		response.put("status", true);
		response.put("msg", "");
		try {
			boolean f = dopost0(req, resp, response);
			if( f)return ;
		} catch (Throwable e) {
			e.printStackTrace();
			logger.error("Throwable",e);
			response.put("status", false);
			response.put("msg", e.getMessage());
		}
		String s = response.toJSONString();
		// unescapeHtml turns HTML entities inside the serialized text, such as &amp; or &lt;, back
		// into plain characters before the reply is written.
		s = StringEscapeUtils.unescapeHtml(s);
		NodeServlet.write(resp, s);
	}
	
}
