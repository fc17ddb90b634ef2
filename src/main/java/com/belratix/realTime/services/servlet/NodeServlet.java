/*
 * Node management for the web console: a servlet whose dispatch method routes on the "method"
 * request parameter to node listing, editing, saving, deleting, name checks, status queries and
 * start/stop commands. Saves and deletes go to NodeServices. Starting and stopping build a JSON
 * agent message and send it over the socket link to the host's server node (Bootstrap2/Node2).
 * Only a success reply moves the stored start/stop status. Static helpers (saveNode01, saveNode02,
 * startNode, updateEsConfig) take the request or node data and a LogInfo. They write through the
 * same services, then push the first Elasticsearch node's host and port into the properties files.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.FlowServices;
import com.belratix.realTime.services.db.NodeServices;
import com.belratix.realTime.services.db.ServerServices;
import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.db.bean.ServerInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.listener.impl.ApiServerBiz;
import com.belratix.realTime.services.socket.ClientHandler;
import com.belratix.realTime.services.socket.NodeResponse;
import com.belratix.realTime.services.socket.node2.Bootstrap2;
import com.belratix.realTime.services.socket.node2.Callback2;
import com.belratix.realTime.services.socket.node2.Node2;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class	NodeServlet	extends	BaseServlet	implements	Container {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(NodeServlet.class);
	
	/**
	 * Values of the "method" request parameter that dispatch compares against; startNode and
	 * stopNode are also compared inside startStop to choose the status to store.
	 */
	static	final	String	index = "index";
	public	static	final	String	startNode = "startNode";
	
	static	final	String	exist = "exist";
	static	final	String	existPort = "existPort";
	
	static	final	String	nodes = "nodes";			//http-node status
	static	final	String	nodeDetail = "nodeDetail";
	static	final	String	stopNode = "stopNode";
	static	final	String	checkNodeStartStopStatus = "checkNodeStartStopStatus";	//节点开启停止页面
	
	/**
	 * This LogInfo belongs to the servlet instance. Each request logs into its own LogInfo,
	 * kept as a request attribute, and the static helpers write into the one they are given.
	 */
	LogInfo logInfo = new LogInfo();
	
	/**
	 * GET failures are written to the request's LogInfo, marked as failed, before being rethrown
	 * as a ServletException carrying only the message text.
	 */
	@Override
	protected	void	doGet(HttpServletRequest req,	HttpServletResponse resp) throws ServletException,	IOException {
		try {
			dispatch(req,	resp);
		}	catch	(Throwable	e) {
			e.printStackTrace();
			// dispatch stores a new LogInfo under this class name as its first step, so any
			// failure after that point finds it here.
			LogInfo logInfo = (LogInfo) req.getAttribute(LogInfo.class.getName());
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			throw new ServletException(e.getMessage());
		}
	}

	private void dispatch(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// The LogInfo is created per request and stored as a request attribute, so the catch
		// blocks in doGet can mark it failed.
		LogInfo logInfo = new LogInfo();
		req.setAttribute(LogInfo.class.getName(), logInfo);
		BaseServlet.logMark(req, logInfo); //日志标记
		
		String method = req.getParameter("method");
		logger.info("method="+method);
		//---------------权限验证
		UserInfo user = (UserInfo)req.getSession().getAttribute("session_userInfo");
		if(user == null){
			resp.sendRedirect("/login.jsp");
			return ;
		}
		// Listing, detail and status queries are checked as the "select" privilege, start and stop
		// as "save"; every other method is checked under its own name.
		String parMethod = method;
		if(nodes.equals(method) || nodeDetail.equals(method) || checkNodeStartStopStatus.equals(method)){
			parMethod = "select";
		}
		if(stopNode.equals(method) || startNode.equals(method)){
			parMethod = "save";
		}
		
		// If privilegeCheck returns true, this method stops here and writes nothing further.
		if(super.privilegeCheck(req, resp, parMethod)){
			return ;
		}
		//---------------权限验证  end
		
		if(StringUtils.isBlank(method)){
			return ;
		}
		if(method.equals(index)){
			String name = req.getParameter("name");
			String onLine = req.getParameter("onLine");
			String type = req.getParameter("type");
			String offset = req.getParameter("pager.offset");
			
			// Offset defaults to 0 and negatives are clamped, e.g. "-10" becomes 0; a non-numeric
			// value throws NumberFormatException, which reaches doGet's catch.
			int offsetValue = 0;
			if(StringUtils.isNotBlank(offset)){
				offsetValue = Integer.valueOf(offset);
				if(offsetValue <= 0){
					offsetValue = 0;
				}
			}
			
			PagerModel pm = new PagerModel();
			pm.setOffset(offsetValue);
			NodeInfo info = new NodeInfo();
			info.setName(name);
			info.setType(type);
			info.setCreateAccount(DatasourceServlet.getLoginAccount(req));
			pm = NodeServices.selectPagerList(info, pm);
			// Params carry the current filters into the pager so page links keep them; onLine is
			// only carried along here and is not set on the query NodeInfo.
			pm.setParams(new HashMap<String, Object>());
			pm.getParams().put("method", method);
			if(StringUtils.isNotBlank(name))
			pm.getParams().put("name",name);
			if(StringUtils.isNotBlank(type))
			pm.getParams().put("type",type);
			if(StringUtils.isNotBlank(onLine))
			pm.getParams().put("onLine", onLine);
			req.setAttribute("pager", pm);
			req.getRequestDispatcher("node/index.jsp").forward(req, resp);
		} else if(method.equals("edit")){
			req.getRequestDispatcher("node/edit.jsp").forward(req, resp);
		} else if(method.equals("save")){
			// saveNode handles a single node, then the browser is redirected back to the list.
			saveNode(req, user, logInfo);
			resp.sendRedirect("node?method=index");
		} else if(method.equals("deleteById")){
			// re is -1 or -2 when the delete is refused, otherwise the node's server id; an ajax
			// caller receives that number as plain text.
			int re = deleteById(req, logInfo);
			String ajaxReq = req.getParameter("ajaxReq");
			if(StringUtils.isNotBlank(ajaxReq) && Boolean.parseBoolean(ajaxReq)){
				write(resp, String.valueOf(re));
			} else {
				resp.sendRedirect("node?method=index");
			}
		} else if(method.equals(startNode)){
			
			String nodeId = req.getParameter("nodeId");
			// startNode sends the start command and returns the agent's reply, which is turned
			// into JSON with a boolean status, the raw code and its message.
			NodeResponse nodeResponse = startNode(nodeId, method);
			JSONObject response = new JSONObject();
			response.put("status", nodeResponse.runningSuccess());
			response.put("statusCode", nodeResponse.getStatus());
			response.put("nodeId", nodeId);
			response.put("msg", nodeResponse.getMsgByCode(nodeResponse.getStatus()));
			
			write(resp, response.toJSONString());
			
		} else if(method.equals(stopNode)){
			
			String id = req.getParameter("nodeId");
			stopNode(id,resp, method);
			
		} else if(method.equals(exist)){
			String name = req.getParameter("name");
			String id = req.getParameter("id");
			
			NodeInfo info = new NodeInfo();
			info.setName(name);
			
			// With an id the check is for editing: the name counts as free if no node has it or
			// the node that has it is this same id, e.g. renaming node 5 to its own name answers
			// "ok".
			if(StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name) ){
				info = NodeServices.selectExistByName(name);
				resp.getWriter().write((info == null || info.getId() == Integer.valueOf(id))? "{\"ok\":\"名称可用!\"}": "{\"error\":\"名称已存在!\"}");
			} else if(StringUtils.isNotBlank(name)){
				info = NodeServices.selectExistByName(name);
				resp.getWriter().write((info == null)? "{\"ok\":\"名称可用!\"}": "{\"error\":\"名称已存在!\"}");
			}
				
		} else if(method.equals(nodes)){
			// Passing null lists nodes of every type; each entry gets its flow count from
			// FlowServices for the node's id and current status.
			List<NodeInfo> nodeList = NodeServices.selectList(null);
			JSONObject json = new JSONObject();
			JSONArray nodesArray = new JSONArray();

			int count = 0;
			NodeInfo nodeInfo = null;
			for (int	i	=	0;	i	<	nodeList.size(); i++) {
				NodeInfo node1 = nodeList.get(i);
				count = FlowServices.getCountByNodeId(node1.getId(), node1.getStatus());
				nodeInfo = nodeList.get(i);
				
				JSONObject item =	new JSONObject();
				item.put("id", nodeInfo.getId());
				// The ip field is host and port joined by a colon, e.g. "h1:9200".
				item.put("ip", nodeInfo.getIp()+":"+nodeInfo.getPort());
				item.put("name", nodeInfo.getName());
				item.put("type", nodeInfo.getType());
				item.put("status", nodeInfo.getStatus());
				item.put("flowCount", count);
				item.put("faildCount", nodeInfo.getFaildTotal());
				item.put("successCount", nodeInfo.getSuccessTotal());
				item.put("runningTime", "1小时2分");
				nodesArray.add(item);
			}
			json.put("nodes", nodesArray);
			write(resp, json.toJSONString());
		} else if(method.equals(nodeDetail)){
			// A missing nodeId makes Integer.valueOf throw before any lookup.
			int nodeId = Integer.valueOf(req.getParameter("nodeId"));
			
			NodeInfo node = NodeServices.selectById(nodeId);
			
			JSONObject item =	new JSONObject();
			item.put("id", node.getId());
			item.put("ip", node.getIp()+":"+node.getPort());
			item.put("name", node.getName());
			item.put("type", node.getType());
			item.put("status", node.getStatus());
			item.put("flowCount", node.getFlowNum());
			item.put("faildCount", 5);
			item.put("successCount", 10);
			item.put("runningTime", "1小时2分");
			item.put("fs", new JSONObject());
			item.put("jvm", new JSONObject());
			item.put("network", new JSONObject());
			item.put("os", new JSONObject());
			item.put("process", new JSONObject());
			write(resp, item.toJSONString());
		} else if(method.equals(checkNodeStartStopStatus)){	//节点启动停止页面
			String id = req.getParameter("id");
			
			if(StringUtils.isBlank(id)){
				throw new NullPointerException("id is null");
			}
			
			NodeInfo node = NodeServices.selectById(Integer.valueOf(id));
			if(node == null){
				throw new NullPointerException("node is null ,query id = "+id);
			}
			// Writes the stored status string itself, such as "started" or "stoped", not a JSON
			// object.
			write(resp, node.getStartStopStatus());
			
		}
		else if(method.equals(existPort)){
			String port = req.getParameter("port");
			String serverID = req.getParameter("serverID");
			logger.info("exist port="+port);
			logger.info("exist serverID="+serverID);
			
			if(StringUtils.isNotBlank(port) ){
				
			}
		}
		else {
			// An unrecognised method name fails the request, which doGet logs as an error.
			throw new ServletException("servlet_method_not_found");
		}
	}
	


	/**
	 * Returns -1 or -2 from NodeServices.deleteById unchanged without touching configuration; on
	 * any other result the Elasticsearch settings are refreshed and the deleted node's server id
	 * is returned.
	 */
	public static int deleteById(HttpServletRequest req, LogInfo logInfo)
			throws ServletException {
		String id = req.getParameter("id");
		if(StringUtils.isBlank(id)){
			throw new NullPointerException("id is null");
		}
		
		// The node is read before the delete so its server id is still available for the return
		// value.
		NodeInfo info = NodeServices.selectById(Integer.valueOf(id));
		info.setType("node");
		
		int flg = NodeServices.deleteById(Integer.valueOf(id), Integer.valueOf(DatasourceServlet.getUid(req)), logInfo);
		
		if(flg == -1 || flg == -2){
			return flg;
		}
		
		updateEsConfig(logInfo);
		
		return info.getServerID();
	}
	/**
	 * Creates a node when id is blank or not positive, otherwise updates that id, then refreshes
	 * the Elasticsearch settings whatever the node type is.
	 */
	public static void saveNode(HttpServletRequest req, UserInfo user, LogInfo logInfo) throws ServletException {
		String id = req.getParameter("id");
		String serverID = req.getParameter("serverID");
		String type = req.getParameter("type");
		
		NodeInfo info = new NodeInfo();
		info.setType(type);
		info.setName(req.getParameter("name"));
		info.setIp(req.getParameter("ip"));
		// port and serverID must be numeric; a missing value throws NumberFormatException.
		info.setPort(Integer.valueOf(req.getParameter("port")));
		info.setServerID(Integer.valueOf(serverID));
		
		ServerInfo server = ServerServices.selectById(Integer.valueOf(serverID));
		if(server == null){
			throw new NullPointerException("server is null ,query by serverID = "+serverID);
		}
		// The submitted ip is replaced by the host of the chosen server, so a node's ip always
		// follows its server.
		info.setIp(server.getHost());
		info.setCreateAccount(user.getUsername());
		
		if(StringUtils.isNotBlank(id) && Integer.valueOf(id) > 0){
			info.setId(Integer.valueOf(id));
			
			NodeServices.update(info, logInfo);
		} else {
			NodeServices.insert(info,logInfo);
		}
		
		updateEsConfig(logInfo);
	}

	/**
	 * Saves one node per selected server, then deletes "node"-type records for servers no longer
	 * selected. Returns an empty string on success, or the first validation message, which stops
	 * the save loop. Each server's fields come from parameters suffixed with its id, e.g. server 3
	 * reads name3, port3, cpuResources3 and memoryResources3.
	 */
	public static String saveNode01(HttpServletRequest req, UserInfo user, LogInfo logInfo) throws ServletException {
		String[] serverIDs = req.getParameterValues("serverID");
		String[] serverIDHiddens = req.getParameterValues("serverIDHidden");
		String type = req.getParameter("type");
		String message = "";
		logger.info("serverIDs ="+serverIDs);
		logger.info("serverIDHiddens ="+serverIDHiddens);
		// Both selected ids (serverID) and hidden ids (serverIDHidden) are accepted; if only one
		// is present it is used alone, if both they are concatenated.
		if(serverIDs == null && serverIDHiddens == null){
			message = "请至少勾选一个主机！";
			return message;
		} else if(serverIDs == null){
			serverIDs = serverIDHiddens;
		} else if(serverIDs != null && serverIDHiddens != null){
			// Example: serverID [3,4] and serverIDHidden [7] give [3,4,7]; a repeated id is saved
			// twice but does not affect the pruning check below.
			String[] all = new String[serverIDHiddens.length + serverIDs.length];
			if(all.length > 0){
				for (int j = 0; j < serverIDs.length; j++) {
					all[j] = serverIDs[j];
				}
				for (int k = 0; k < serverIDHiddens.length; k++) {
					all[serverIDs.length+k] = serverIDHiddens[k];
				}
			}
			serverIDs = all;
		}
		logger.info("serverIDs.length ="+serverIDs.length);
		//save
		for (int i = 0; i < serverIDs.length; i++) {
			String serverID = serverIDs[i];
			String name = req.getParameter("name" + serverIDs[i]);
			String port = req.getParameter("port" + serverIDs[i]);
			logger.info("port="+port+","+"serverIDs[i]"+serverIDs[i]);
			String cpuResources = req.getParameter("cpuResources" + serverIDs[i]);
			// CPU defaults to 1, while memory has no default and ends the save with a message.
			if(StringUtils.isBlank(cpuResources)){
				cpuResources = "1";
			}
			String memoryResources = req.getParameter("memoryResources" + serverIDs[i]);
			logger.info("port="+port);
			logger.error("memoryResources="+memoryResources);
			if(StringUtils.isBlank(memoryResources) ){
				message = name+"的内存资源不能为空！编辑失败";
				break;
			}
			
			// An unknown server id throws instead of returning a message, so servers earlier in
			// the list stay saved.
			ServerInfo server = ServerServices.selectById(Integer.valueOf(serverID));
			if(server == null){
				throw new NullPointerException("server is null ,query by serverID = "+serverID);
			}
			
			NodeInfo info = new NodeInfo();
			info.setType(type);
			info.setName(name);
			info.setIp(server.getHost());
			info.setPort(Integer.valueOf(port));
			info.setServerID(Integer.valueOf(serverID));
			info.setCreateAccount(user.getUsername());
			info.setCpuResources(Integer.valueOf(cpuResources));
			info.setMemoryResources(memoryResources);
			
			// At most one "node"-type record per server is looked up; if found, the submitted
			// values update it, otherwise a new record is inserted.
			NodeInfo nodeInfo = NodeServices.selectByTypeAndSeverId(Integer.valueOf(serverID), "node");
			if(nodeInfo != null){
				info.setId(nodeInfo.getId());
				logger.info("name="+name+",id="+nodeInfo.getId());
				
				NodeInfo checkInfo = NodeServices.selectExistByName(name);
				// The name may be kept by the same node but not taken from another one.
				if(checkInfo != null && checkInfo.getId() != nodeInfo.getId()){
					message = "服务名称请不要重名，请检查输入！";
					break;
				}
				
				// A port is rejected if the server already reports it in use or another node on
				// the same server holds it.
				message = "";
				ServerInfo serverInfo = NodeServices.selectExistByPort(nodeInfo.getServerID(), port);
				
				checkInfo = NodeServices.selectExistByNodePort(nodeInfo.getServerID(),port);
				if(serverInfo != null || (checkInfo != null && checkInfo.getId() != nodeInfo.getId() )){
					message = "IP【"+server.getHost() +"】,端口【"+port+"】已被占用，请检查输入！";
					break;
				}
				
				
				
				logger.error("update.memoryResources="+memoryResources);
				
				// After the update the node is removed and offered again to Bootstrap2, so the
				// socket layer holds the new ip and port.
				NodeServices.update(info, logInfo);
				Bootstrap2.removeNode(info);
				Bootstrap2.offerNode(info);
			} else {
				
				NodeInfo checkInfo = NodeServices.selectExistByName(name);
				if(checkInfo != null){
					message = "服务名称请不要重名，请检查输入！";
					break;
				}
				
				ServerInfo serverInfo = NodeServices.selectExistByPort(Integer.valueOf(serverID), port);
				checkInfo = NodeServices.selectExistByNodePort(Integer.valueOf(serverID),port);
				if(serverInfo != null || checkInfo != null ){
					message = "IP【"+server.getHost() +"】,端口【"+port+"】已被占用，请检查输入！";
					break;
				}
				
				// New nodes are registered with Bootstrap2 right after the insert.
				NodeServices.insert(info,logInfo);
				Bootstrap2.offerNode(info);
			}
		} // end for
		
		// Any validation message returns before pruning, so nothing is deleted when the save
		// stopped early.
		if(StringUtils.isNotBlank(message)){
			return message;
		}
		// Each stored "node"-type record whose server id is not among the submitted ids is
		// deleted; the ids are compared as strings.
		List<NodeInfo> nodeList = NodeServices.selectList("node");
		for (int i = 0; i < nodeList.size(); i++) {
			NodeInfo nodeInfo = nodeList.get(i);
			int id = nodeInfo.getId();
			String name = nodeInfo.getName();
			String serverIdDb = String.valueOf(nodeInfo.getServerID());
			boolean flg = true;
			for (int j = 0; j < serverIDs.length; j++) {
				String serverID = serverIDs[j];
				if(serverIdDb.equals(serverID)){
					flg = false;
					break;
				}
			}
			if(flg){
				// A -1 result sets the message but the loop goes on, so only the last failed
				// delete is reported.
				int count = deleteNodeInfoById(id, user.getId(), logInfo);
				if(count == -1){
					message = "删除服务【"+name+"】失败！请先取消部署在此服务上的流程！";
				}
			}
		}
		// Elasticsearch settings are refreshed only when the submitted type is "elasticsearch".
		if("elasticsearch".equals(type)){
			updateEsConfig(logInfo);
		}
		
		return message;
	}
	
	/**
	 * Elasticsearch counterpart of saveNode01, reading esServerID, esServerIDHidden, estype and
	 * per-server esname/esport parameters. Each server may list several ports separated by commas.
	 * Each port is saved as a NodeInfo with the server's name. After the loop, ES records for
	 * unselected servers are deleted and the ES settings are refreshed.
	 */
	public static String saveNode02(HttpServletRequest req, UserInfo user, LogInfo logInfo) throws ServletException {
		String[] serverIDs = req.getParameterValues("esServerID");
		String[] serverIDHiddens = req.getParameterValues("esServerIDHidden");
		String type = req.getParameter("estype");
		String message = "";
		logger.info("serverIDs ="+serverIDs);
		logger.info("serverIDHiddens ="+serverIDHiddens);
		if(serverIDs == null && serverIDHiddens == null){
			message = "请至少勾选一个主机！";
			return message;
		} else if(serverIDs == null){
			serverIDs = serverIDHiddens;
		} else if(serverIDs != null && serverIDHiddens != null){
			String[] all = new String[serverIDHiddens.length + serverIDs.length];
			if(all.length > 0){
				for (int j = 0; j < serverIDs.length; j++) {
					all[j] = serverIDs[j];
				}
				for (int k = 0; k < serverIDHiddens.length; k++) {
					all[serverIDs.length+k] = serverIDHiddens[k];
				}
			}
			serverIDs = all;
		}
		logger.info("serverIDs.length ="+serverIDs.length);
		//save
		for (int i = 0; i < serverIDs.length; i++) {
			String serverID = serverIDs[i];
			String name = req.getParameter("esname" + serverIDs[i]);
			ServerInfo server = ServerServices.selectById(Integer.valueOf(serverID));
			
			if(server == null){
				throw new NullPointerException("server is null ,query by serverID = "+serverID);
			}
			
			String ports = req.getParameter("esport" + serverIDs[i]);
			logger.info("ports========"+ports);
			// Example: esport5 = "9200,9201" runs the inner loop twice for server 5, both times
			// with name esname5.
			String[] portArr = ports.split(",");
			for (int k = 0; k < portArr.length; k++) {
				String port = portArr[k];
			
			NodeInfo info = new NodeInfo();
			info.setType(type);
			info.setName(name);
			info.setIp(server.getHost());
			info.setPort(Integer.valueOf(port));
			info.setServerID(Integer.valueOf(serverID));
			info.setCreateAccount(user.getUsername());
			
			// The existing record is looked up per server, not per port, so every port of one
			// server is checked against that same record.
			NodeInfo nodeInfo = NodeServices.selectByTypeAndSeverId(Integer.valueOf(serverID), "elasticsearch");
			if(nodeInfo != null){
				info.setId(nodeInfo.getId());
				String startStopStatus = nodeInfo.getStartStopStatus();
				String oldport = String.valueOf(nodeInfo.getPort());
				// A node whose stored status is "started" cannot change port; the same port is
				// still accepted while running.
				if("started".equals(startStopStatus) && !port.equals(oldport)){
					logger.info("startStopStatus = "+startStopStatus+",port="+port+",nodeInfo.getPort()="+nodeInfo.getPort());
					message = "IP【"+server.getHost()+"】对应的ES服务正在使用，请先停止再修改端口!";
					// Each break here ends only the port loop for this server; the next server is
					// still processed, and pruning below runs even when a message has been set.
					break;
				}
				
				NodeInfo checkInfo = NodeServices.selectExistByName(name);
				if(checkInfo != null && checkInfo.getId() != nodeInfo.getId()){
					message = "服务名称请不要重名，请检查输入！";
					break;
				}
				
				ServerInfo serverInfo = NodeServices.selectExistByPort(nodeInfo.getServerID(), port);
				checkInfo = NodeServices.selectExistByNodePort(nodeInfo.getServerID(),port);
				if(serverInfo != null || (checkInfo != null && checkInfo.getId() != nodeInfo.getId() )){
					message = "IP【"+server.getHost() +"】,端口【"+port+"】已被占用，请检查输入！";
					break;
				}
				
				NodeServices.update(info, logInfo);
				Bootstrap2.removeNode(info);
				Bootstrap2.offerNode(info);
				
			} else {
				
				NodeInfo checkInfo = NodeServices.selectExistByName(name);
				if(checkInfo != null){
					message = "服务名称请不要重名，请检查输入！";
					break;
				}
				
				ServerInfo serverInfo = NodeServices.selectExistByPort(Integer.valueOf(serverID), port);
				checkInfo = NodeServices.selectExistByNodePort(Integer.valueOf(serverID),port);
				if(serverInfo != null || checkInfo != null ){
					message = "IP【"+server.getHost() +"】,端口【"+port+"】已被占用，请检查输入！";
					break;
				}
				
				// A new ES node is inserted and registered, then after a one-second pause its
				// agent is sent the cluster name and HTTP port from the properties; send failures
				// are only printed.
				NodeServices.insert(info,logInfo);
				Bootstrap2.offerNode(info);
				
				try {
					Thread.sleep(1000);
					updateEsConfigWhenNew(info,logInfo);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			}
		} // end for
		
		// Same pruning as saveNode01, applied to "elasticsearch" records.
		List<NodeInfo> nodeList = NodeServices.selectList("elasticsearch");
		for (int i = 0; i < nodeList.size(); i++) {
			NodeInfo nodeInfo = nodeList.get(i);
			int id = nodeInfo.getId();
			String name = nodeInfo.getName();
			String serverIdDb = String.valueOf(nodeInfo.getServerID());
			boolean flg = true;
			for (int j = 0; j < serverIDs.length; j++) {
				String serverID = serverIDs[j];
				if(serverIdDb.equals(serverID)){
					flg = false;
					break;
				}
			}
			if(flg){
				int count = deleteNodeInfoById(id, user.getId(), logInfo);
				if(count == -1){
					message = "删除服务【"+name+"】失败！请先取消部署在此服务上的流程！";
				}
			}
		}
		if("elasticsearch".equals(type)){
			updateEsConfig(logInfo);
		}
		return message;
	}

	/**
	 * Returns NodeServices.deleteById's result as is; the save helpers report -1 as a node that
	 * still has flows deployed on it.
	 */
	public static int deleteNodeInfoById(int id, int uid, LogInfo logInfo) throws ServletException {
		NodeInfo info = NodeServices.selectById(id);
		info.setType("node");
		
		int count = NodeServices.deleteById(id, uid, logInfo);
		
		return count;
	}

	/**
	 * Builds a start_service message for the agent on the node's server and sends it through
	 * startStop. The params always carry the node id and a resource block from the node's memory
	 * (with an "m" suffix) and CPU settings, plus this host's web address. They also carry one of
	 * three service lists, filled by node type. An unknown type throws IllegalAccessException
	 * before anything is sent.
	 */
	public	static NodeResponse startNode(String nodeId,String method) throws Exception {
		// Each message gets a new id from the shared counter in ClientHandler, used to match the
		// reply.
		String msg_id = String.valueOf(ClientHandler.uuid.incrementAndGet());
		NodeInfo node = NodeServices.selectById(Integer.valueOf(nodeId));
		if(node == null){
			throw new NullPointerException("node is null,query by nodeId = "+nodeId);
		}
		
		ServerInfo server = ServerServices.selectById(node.getServerID());
		if(server == null){
			throw new NullPointerException("server is null,query by serverID = "+node.getServerID());
		}
		
		logger.info("node.getType() = "+node.getType());
		
		JSONObject json = new JSONObject();
		JSONObject params = new JSONObject();
		
		JSONObject	api_list =	new JSONObject();
		JSONObject	yict_list =	new	JSONObject();
		JSONObject	elasticsearch_list =	new JSONObject();
		JSONObject	web_url	=	new	JSONObject();
		JSONObject resource = new JSONObject();
		//获取apiID
		JSONObject	rejson	=	ApiServerBiz.getApiListAndSelfIdx();
		String selfIndx =	"1";	//本机ID
		if	(rejson	!=	null) {
			api_list = rejson.getJSONObject("api_list");
			selfIndx = rejson.getString("id");
		}
		
		json.put("service", "agent");
		json.put("api", "start_service");
		json.put("from_node", 0);
		json.put("to_node", 2);
		json.put("msg_id", msg_id);
		json.put("params", params);
		
		params.put("id", nodeId);
		params.put("resource", resource);
		params.put("api_list", api_list);
		params.put("yict_list", yict_list);
		params.put("elasticsearch_list", elasticsearch_list);
		params.put("web_url", web_url);
		
		// Example: memoryResources "2048" and cpuResources 2 give spark.executor.memory "2048m"
		// and spark.cores.max 2.
		resource.put("spark.executor.memory", node.getMemoryResources()+"m");
		resource.put("spark.cores.max", node.getCpuResources());
		
		// The web_url sent to the agent is this machine's local address plus a port from the
		// properties, "8000" when the key is blank.
		web_url.put("ip", InetAddress.getLocalHost().getHostAddress());
		SystemProperties.getInstance().load();
		String web_url_port = SystemProperties.getInstance().get("startService_web_url_port");
		if(StringUtils.isBlank(web_url_port)){
			web_url_port = "8000";
		}
		web_url.put("port", web_url_port);
		
		// Only the entry for the node's own type is filled; the other lists are sent empty.
		if(node.getType().equals("node")){
			params.put("service_name", "yict");
			
			yict_list.put(String.valueOf(node.getId()), node.getIp()+":"+node.getPort());
		} else if(node.getType().equals("elasticsearch")){
			String eshostsList = "";
			List<NodeInfo> esList = NodeServices.selectList("elasticsearch");
			for (int i = 0; i < esList.size(); i++) {
				NodeInfo info = esList.get(i);
				if(StringUtils.isNotBlank(eshostsList)){
					eshostsList += ",";
				}
				// Every ES node is quoted and comma-joined, e.g. nodes h1:9200 and h2:9201 give
				// ["h1:9200","h2:9201"] as a string value.
				eshostsList = eshostsList + "\""+info.getIp()+":"+info.getPort()+"\"";
				
			}
			params.put("discovery.zen.ping.unicast.hosts", "["+ eshostsList +"]");
			params.put("service_name", "elasticsearch");
			elasticsearch_list.put(String.valueOf(node.getId()), node.getIp()+":"+node.getPort());
		} else if(node.getType().equals("api")){
			// For the api type, the id param is replaced by the index from ApiServerBiz instead of
			// the node id.
			params.put("id", selfIndx);	//当前机器ID
			params.put("service_name", "api");
		} else {
			throw new IllegalAccessException("node.type not found!node.type="+node.getType());
		}
		
		String msg = json.toJSONString();
		logger.error("msg = "+msg);
		
		// startStop sends the message and stores "started" only if the agent reports success.
		NodeResponse nodeResponse = startStop(method,nodeId,msg_id,server,msg);
		
		return nodeResponse;
	}

	/**
	 * Sends stop_service to the agent on the node's server and writes the reply as JSON to the
	 * response. When the node's server record no longer exists, it reports success without sending
	 * anything.
	 */
	private void stopNode(String id,HttpServletResponse	resp, String method) throws ServletException, IOException {
		String msg_id = String.valueOf(ClientHandler.uuid.incrementAndGet());
		NodeInfo node = NodeServices.selectById(Integer.valueOf(id));
		
		if(node == null){
			throw new NullPointerException("node is null,query by nodeId = "+id);
		}
		ServerInfo server = ServerServices.selectById(node.getServerID());
		if(server == null){
			JSONObject response = new JSONObject();
			response.put("status", true);
			write(resp, response.toJSONString());
			
			return;
		}
		
		JSONObject json = new JSONObject();
		JSONObject params = new JSONObject();
		
		json.put("service", "agent");
		json.put("api", "stop_service");
		json.put("from_node", 0);
		// Unlike startNode, to_node carries the node id string here.
		json.put("to_node", id);
		json.put("msg_id", msg_id);
		json.put("params", params);
		
		if(node.getType().equals("node")){
			params.put("service_name", "yict");
		} else if(node.getType().equals("elasticsearch")){
			params.put("service_name", "elasticsearch");
			// Elasticsearch stops also name the port, since one server may host several ES ports.
			params.put("service_port", node.getPort());
		} else if(node.getType().equals("api")){
			params.put("service_name", "api");
		}
		
		String msg = json.toJSONString();
		// method is stopNode here, so a successful reply stores "stoped".
		NodeResponse nodeResponse = startStop(method,id, msg_id, server, msg);
		logger.error("msg = "+msg);
		JSONObject response = new JSONObject();
		response.put("status", nodeResponse.runningSuccess());
		response.put("statusCode", nodeResponse.getStatus());
		response.put("nodeId", id);
		response.put("msg", nodeResponse.getMsgByCode(nodeResponse.getStatus()));
		
		write(resp, response.toJSONString());
	}

	/**
	 * Sends msg on the socket link of the server (looked up by server id) and returns its reply.
	 * The callback does nothing, so the caller works only from the returned NodeResponse. The
	 * node's start/stop status is written only when runningSuccess() is true, using a NodeInfo
	 * holding just the id and the new status.
	 */
	private static NodeResponse startStop(String method, String nodeId, String msg_id, ServerInfo server, String msg) {
		// Bootstrap2 is asked for the "server" entry keyed by the server's id, not by the node's
		// id.
		Node2	node	=	Bootstrap2.getNode("server", server.getId());
		NodeResponse nodeResponse = node.write(msg, msg_id,null, new Callback2() {
			@Override
			public void onSuccess(Node2 node, String receiveMsg) {
			}
		});
		logger.error("nodeResponse = "+nodeResponse.toString());
		
		NodeInfo nn = new NodeInfo();
		nn.setId(Integer.valueOf(nodeId));

		if(nodeResponse.runningSuccess()){	//只有成功后才改状态
			if(method.equals(startNode)){
				nn.setStartStopStatus("started");
			} else if(method.equals(stopNode)){
				nn.setStartStopStatus("stoped");
			}
			
			NodeServices.updateStartStopStatus(nn);
		}
		
		return nodeResponse;
	}
	/**
	 * Unlike doGet, POST failures are wrapped whole without marking the request's LogInfo as
	 * failed.
	 */
	@Override
	protected	void	doPost(HttpServletRequest req,	HttpServletResponse	resp)	throws ServletException, IOException {
		try {
			dispatch(req,	resp);
		}	catch	(Throwable	e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}
	
	/**
	 * Sets JSON content type and UTF-8 before writing, then flushes so the body is sent even when
	 * nothing more is written.
	 */
	public static void write(HttpServletResponse resp, String jsonStr)	throws	IOException {
		resp.setContentType("application/json; charset=utf-8");
		resp.setCharacterEncoding("utf-8");
		resp.getWriter().write(jsonStr);
		resp.getWriter().flush();
	}

	//更新alert_biz.properties文件
	public static void updateEsConfig(LogInfo logInfo) {
		//TODO 失败日志没有记录
		List<NodeInfo> esList = NodeServices.selectList("elasticsearch");
		// Only the first ES record in the list supplies es_host and es_port; with no ES nodes,
		// nothing is written. The same pair goes to the system properties file and to
		// ALERT_BIZ.properties, and any exception is printed and swallowed.
		if(esList.size()>0){
			JSONArray	arrays =	new JSONArray();
			JSONObject updateObject = new JSONObject();
			
			NodeInfo nodeInfo = esList.get(0);
			String ip = nodeInfo.getIp();
			int port = nodeInfo.getPort();
			
			JSONObject obj0 = new JSONObject();
			obj0.put("key", "es_host");
			obj0.put("value", ip);
			arrays.add(obj0);
			
			JSONObject obj1 = new JSONObject();
			obj1.put("key", "es_port");
			obj1.put("value", port);
			arrays.add(obj1);
			
			updateObject.put("es_host", ip);
			updateObject.put("es_port", port);
			
			try {
				SystemProperties.getInstance().updateFile(arrays);
				ConfigureServlet.updateConfigSingle("ALERT_BIZ.properties", updateObject, arrays, logInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads es_clusterName and es_port freshly from the properties, then sends them as
	 * cluster.name and http.port in an update_config message to the agent on the new node's
	 * server.
	 */
	public static void updateEsConfigWhenNew(NodeInfo nodeInfo,LogInfo logInfo) throws IOException  {
		//做es的扩展时，修改配置文件中的集群名称和端口
		SystemProperties.getInstance().load();
		String esClusterName = SystemProperties.getInstance().get("es_clusterName");
		String esPort = SystemProperties.getInstance().get("es_port");
		
		JSONObject updateObject = new JSONObject();
		updateObject.put("cluster.name", esClusterName);
		updateObject.put("http.port", esPort);
		
		JSONObject configure = new JSONObject();
		configure.put("conf", updateObject);
		// The target is the socket node of the node's server; to_node is then that socket node's
		// own NodeInfo id.
		Node2	node	=	Bootstrap2.getNode("server", nodeInfo.getServerID());
		String	msgId	=	String.valueOf(ClientHandler.uuid.incrementAndGet());
		JSONObject msg = new JSONObject();
		JSONObject params = new JSONObject();
		msg.put("service", "agent");
		msg.put("api", "update_config");
		msg.put("from_node", 0);
		msg.put("to_node", node.getNodeInfo().getId());
		msg.put("msg_id", msgId);
		msg.put("params", params);
		params.put("type", "elasticsearch");
		params.put("is_update", "1");
		params.put("configure", configure);
		
		logger.error("添加es的时候更新服务配置="+msg.toJSONString());
		
		// The callback does nothing; the result comes from the NodeResponse returned by write.
		NodeResponse	nodeResp	=	node.write(msg.toJSONString(), msgId,null,new	Callback2() {
			@Override
			public void	onSuccess(Node2	node,	String receiveMsg) {
				
			}
		});
		// The agent's reply is recorded in the given logInfo and written out whether it succeeded
		// or not.
		logInfo.setStatus(nodeResp.runningSuccess());
		logInfo.setSocket_json(msg.toJSONString());
		logInfo.setSocket_message(nodeResp.toString());
		LogUtils.write(logInfo);
	}

}
