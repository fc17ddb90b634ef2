/*
 * Serves flow-instance pages and JSON for one servlet path, choosing a branch by the "method"
 * request parameter: paged instance lists, period history, manual run/kill, period recovery, and
 * component logs. doGet and doPost both enter doget0, which first needs a session user, then maps
 * the method to a "select" or "save" privilege and checks it before any branch runs. Commands and
 * log reads go to a worker node as JSON messages through Bootstrap2.send, which takes a message id
 * from ClientHandler.uuid for the reply. Log reads all go through sendCheckLog, which returns a
 * MsgInfo filled by the reply callback or by a failure status. One LogInfo field is reused by
 * every request this instance handles; branches set its status and messages and then write it with
 * LogUtils.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.FlowCompServices;
import com.belratix.realTime.services.db.FlowServices;
import com.belratix.realTime.services.db.FlowStatusServices;
import com.belratix.realTime.services.db.bean.FlowCompInfo;
import com.belratix.realTime.services.db.bean.FlowInfo;
import com.belratix.realTime.services.db.bean.FlowStatusInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.api.CheckLogInfo;
import com.belratix.realTime.services.db.bean.api.MsgInfo;
import com.belratix.realTime.services.socket.ClientHandler;
import com.belratix.realTime.services.socket.NodeResponse;
import com.belratix.realTime.services.socket.node2.Bootstrap2;
import com.belratix.realTime.services.socket.node2.Callback2;
import com.belratix.realTime.services.socket.node2.Node2;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 流程实例
 * @ClassName: FlowStatusServlet
 */
public class FlowStatusServlet extends BaseServlet implements Container{
	/**
	 * Block size for log reads, 1024*100 = 102400. Every first read sends it as the length with
	 * offset "-1". showLogClick01 also adds it to a later offset to get the length.
	 */
	final static long logBuffSize = 1024*100;

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(FlowStatusServlet.class);
	/**
	 * Request log record held in the servlet instance, not per request. logMark fills it at the
	 * start of doget0, and doGet and the branches then set status, HTTP or socket text, or the
	 * error on it.
	 */
	LogInfo logInfo = new LogInfo();

	/**
	 * Values compared with the method parameter in doget0. The values from history through
	 * flowMonitor are checked as "select" and run, kill and addPeriod as "save". index and the
	 * literal "deleteById" are passed to the privilege check under their own names.
	 */
	final static String index = "index";
	final static String history = "history"; 	//解析历史
	final static String history2 = "history2";
	final static String run = "run"; 	//执行
	final static String kill = "kill"; 	//停止
	final static String showLog = "showLog"; 	//显示所有组件日志
	final static String showLogPeriod = "showLogPeriod"; 	//显示单个周期所有组件的日志
	final static String showLogClick = "showLogClick"; 		//用户点击具体的某个组件的日志
	final static String showLogClick01 = "showLogClick01"; 		//用户点击具体的某个组件的日志---01
	final static String flowMonitor = "flowMonitor"; // 解析实例监控
	final static String addPeriod = "addPeriod"; // 补周期

	/**
	 * Any exception from doget0 is logged as a failed request on logInfo and then rethrown as a
	 * ServletException, so the container's error handling takes over.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try{
			doget0(req, resp);

		}catch(Exception e){
			e.printStackTrace();
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			throw new ServletException(e);
		}
	}

	/**
	 * Dispatches on the method parameter. Page branches forward to a JSP with a "pager" attribute,
	 * and action branches write a JSON string through NodeServlet.write. A missing session user is
	 * redirected to the login page before any privilege check.
	 */
	private void doget0(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

			// Runs before the session check, so even redirected requests have their details
			// recorded on the shared logInfo.
			logMark(req, logInfo);

			String method=req.getParameter("method");
			UserInfo userInfo = (UserInfo) req.getSession().getAttribute("session_userInfo");
			if (userInfo == null) {
				resp.sendRedirect("/login.jsp");
			} else {
				// The privilege name comes from the method. For example method=kill is checked as
				// "save", method=showLog as "select", and method=index as "index". A missing
				// method is passed on as null.
				String parMethod = method;
				//暂不控制查看模块 权限，所有的权限都有查看权
				if(history.equals(method) || history2.equals(method)||showLog.equals(method)||showLogPeriod.equals(method)||showLogClick.equals(method)||showLogClick01.equals(method)||flowMonitor.equals(method)) {
					parMethod = "select";
				}
				if(run.equals(method) ||kill.equals(method) || addPeriod.equals(method)){
					parMethod = "save";
				}
				// A true result ends handling here and nothing more is written by this method.
				if (super.privilegeCheck(req, resp, parMethod)) {
					return;
				}
				// A blank method falls through with no response written by this servlet.
				if(StringUtils.isBlank(method)){
					//根据业务情况是否需要跳转默认首页
				}else{
					if(method.equals(index)){
						// index branch: a paged list of instances created by the session user,
						// optionally filtered by flow name and project id.
						String flowName=req.getParameter("flowName");
						String projectId=req.getParameter("projectId");
						//参数处理
						String offset=req.getParameter("pager.offset");
						// A non-blank pager.offset is parsed and negative values are clamped. For
						// example "-10" gives 0 and "30" gives 30. Non-numeric text throws
						// NumberFormatException, which doGet turns into a ServletException.
						int offsetValue = 0;
						if (StringUtils.isNotBlank(offset)) {
							offsetValue = Integer.valueOf(offset);
							if (offsetValue<=0) {
								offsetValue=0;
							}
						}
						//分页查询
						PagerModel pm = new PagerModel();
						pm.setOffset(offsetValue);
						FlowStatusInfo param = new FlowStatusInfo();
						if(userInfo!=null){
							param.setCreateUid(String.valueOf(userInfo.getId()));
						}
						param.setFlowName(flowName);
						if(StringUtils.isNotBlank(projectId)){
							param.setProjectId(Integer.valueOf(projectId));
						}
						// The service returns the pager to use from here on, so the offset set
						// above only acts as input to the query.
						pm = FlowStatusServices.selectPagerList(param, pm);
						//参数传回去
						pm.setParams(new HashMap<String,String>());
						pm.getParams().put("method", method);
						if(StringUtils.isNotBlank(flowName)){
							pm.getParams().put("flowName",flowName);
						}
						if(StringUtils.isNotBlank(projectId)){
							pm.getParams().put("projectId",projectId);
						}
						req.setAttribute("pager", pm);
						req.getRequestDispatcher("flowStatus/index.jsp").forward(req, resp);

					}else if(method.equals(flowMonitor)){
						// flowMonitor is open only to users whose role id is the string "1". All
						// others are redirected to the 403 page.
						if(!"1".equals(userInfo.getRoleId())){
							resp.sendRedirect("/resources/403.jsp");
						}else {
							String flowName = req.getParameter("flowName");
							String projectId = req.getParameter("projectId");
							String offset = req.getParameter("pager.offset");
							// The "id" parameter filters by node. When it is absent no node filter
							// is set; a non-numeric value throws.
							String nodeId = req.getParameter("id");
							int offsetValue = 0;
							if (StringUtils.isNotBlank(offset)) {
								offsetValue = Integer.valueOf(offset);
								if (offsetValue <= 0) {
									offsetValue = 0;
								}
							}
							//分页查询
							PagerModel pm = new PagerModel();
							pm.setOffset(offsetValue);
							FlowStatusInfo param = new FlowStatusInfo();
							if (userInfo != null) {
								param.setCreateUid(String.valueOf(userInfo.getId()));
							}
							if (nodeId != null) {
								param.setNodeId(Integer.parseInt(nodeId));
							}
							param.setFlowName(flowName);
							if (StringUtils.isNotBlank(projectId)) {
								param.setProjectId(Integer.valueOf(projectId));
							}
							pm = FlowStatusServices.selectFlowMonitor(param, pm);
							//参数传回去
							pm.setParams(new HashMap<String, String>());
							pm.getParams().put("method", method);
							// String.valueOf on a null String picks the Object overload, so a
							// missing id is stored as the text "null".
							pm.getParams().put("id", String.valueOf(nodeId));
							if (StringUtils.isNotBlank(flowName)) {
								pm.getParams().put("flowName", flowName);
							}
							if (StringUtils.isNotBlank(projectId)) {
								pm.getParams().put("projectId", projectId);
							}
							req.setAttribute("pager", pm);
							req.getRequestDispatcher("flowStatus/index.jsp").forward(req, resp);
						}

					}else if(method.equals(history)){
						// history branch: flowId is required, and selectById0 with the session
						// user's id returning null sends the 403 page, so only flows visible to
						// that user are shown.
						String flowId=req.getParameter("flowId");
						String periodStatus=req.getParameter("periodStatus");
						String period=req.getParameter("period");
						if(StringUtils.isBlank(flowId)){
							throw new NullPointerException("参数flowId不能为空！");
						}else{
							FlowInfo info=FlowServices.selectById0(Integer.valueOf(flowId), userInfo.getId());
							if(info==null){
								String url="/resources/403.jsp";
								req.getRequestDispatcher(url).forward(req, resp);
							}else{
								//查询流程名称
								String flowName=FlowServices.selectFlowName(Integer.valueOf(flowId));
								PagerModel pm = new PagerModel();
								// With no period, the flow's periods are listed with paging. With
								// a period, the component rows of that one period are read with no
								// offset applied.
								if(StringUtils.isBlank(period)){//展示周期
									String offset=req.getParameter("pager.offset");
									int offsetValue = 0;
									if (StringUtils.isNotBlank(offset)) {
										offsetValue = Integer.valueOf(offset);
										if (offsetValue<=0) {
											offsetValue=0;
										}
									}
									pm.setOffset(offsetValue);
									FlowStatusInfo param = new FlowStatusInfo();
									param.setFlowId(Integer.valueOf(flowId));
									//分页查询（根据flowId）
									pm = FlowStatusServices.selectPagerListByFlowId(param, pm);
								}else{//解析实例的节点信息
									// 根据flowId和 period查询
									FlowStatusInfo param = new FlowStatusInfo();
									param.setFlowId(Integer.valueOf(flowId));
									param.setPeriod(period);
									pm = FlowStatusServices.selectPagerListByPeriod(param, pm);
								}
									//参数传回去
									pm.setParams(new HashMap<String,String>());
									pm.getParams().put("period", period);
									pm.getParams().put("method", method);
									pm.getParams().put("flowName",flowName);
									pm.getParams().put("flowId",flowId);
									pm.getParams().put("periodStatus",periodStatus);
									req.setAttribute("pager", pm);
									String url = "flowStatus/flowStatusHistory.jsp";
									if (StringUtils.isNotBlank(period)) {
										url = "flowStatus/flowStatusPeriod.jsp";
									}
									req.getRequestDispatcher(url).forward(req, resp);
							}
						}
					}else if(method.equals(history2)){

						// history2 branch: shows the current period of a flow and picks the query
						// by the flow's period type.
						String flowId=req.getParameter("flowId");


						if(StringUtils.isBlank(flowId)){
							throw new NullPointerException("参数flowId不能为空！");
						}else{

							try {
								// Blocks the request thread for one second before reading. An
								// interrupt is printed and the request goes on.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							FlowInfo info=FlowServices.selectById0(Integer.valueOf(flowId), userInfo.getId());
							if(info==null){
								String url="/resources/403.jsp";
								req.getRequestDispatcher(url).forward(req, resp);
							}else{
								// Only an "online" flow is queried. For any other status the pager
								// stays empty, and period and periodFlag are sent back as empty
								// strings.
								String status="";
								status=info.getStatus();
								//1、动态分页
								PagerModel pm = new PagerModel();
								FlowStatusInfo param = new FlowStatusInfo();
								int id=Integer.valueOf(flowId);
								param.setFlowId(id);
								String period="";
								String periodFlag="";
								if("online".equals(status)){//2、每一个组件长什么样子，查询记录表
									// 获取周期类型，然后根据不不同的周期类型来根据period来查询flowStatus表中记录是否存在
									////获取周期类型 *1、dict:字典 *2、once:执行一次即可 *3、minute:每分钟执行 *4、hour:每小时执行 *5、day:每天执行 *6、week:每周 *7、month:每月
									String periodType=FlowServices.checkPeriodType(id);
									if("once".equals(periodType)){// 执行一次即可
										periodFlag="0";
										period="once";
										param.setPeriod("once");
										pm = FlowStatusServices.selectPagerListByOnce(param, pm);
									}  else if("rt".equals(periodType)){
										periodFlag="2";
										period="rt";
										param.setPeriod("rt");
										pm = FlowStatusServices.selectPagerListByOnce(param, pm);
									}else if("dict".equals(periodType)){
										periodFlag="1";
										pm = FlowStatusServices.selectPagerListByPeriodNow(param, pm,periodType);
										List<FlowStatusInfo> list = pm.getList();
										if(list.size()>0){
											period=list.get(0).getPeriod();
										}
										pm.getParams().put("periodFlag", "1");
									}else {
										periodFlag="1";
										//非一次执行的
										pm = FlowStatusServices.selectPagerListByPeriodNow(param, pm,periodType);
										//返回的是一个period
										List<FlowStatusInfo> list = pm.getList();//period就是list中的一个元素
										if(list.size()>0){
											period=list.get(0).getPeriod();
										}
										pm.getParams().put("periodFlag", "1");
									}

								}
								//参数传回去
								pm.setParams(new HashMap<String,String>());
								pm.getParams().put("method", method);
								pm.getParams().put("period", period);
								pm.getParams().put("periodFlag", periodFlag);
								pm.getParams().put("flowId",flowId);
								req.setAttribute("pager", pm);
								String url = "flowStatus/flowStatusPeriod2.jsp";
								req.getRequestDispatcher(url).forward(req, resp);
							}
						}
					}else if(method.equals("deleteById")){
						// Deletes the flow by id for the session user with a fresh LogInfo rather
						// than the shared one, then redirects to the flow list.
						String id=req.getParameter("id");
						if(StringUtils.isBlank(id)){
							throw new NullPointerException("参数id不能为空！");
						}        else{
							FlowServices.deleteById(Integer.valueOf(id), userInfo.getId(), new LogInfo());
							resp.sendRedirect("flow?method=index");
						}
						}else if(method.equals(addPeriod)){
							// 获取参数
							String id = req.getParameter("flowId");
							String startTime = req.getParameter("startTime");
							String stopTime = req.getParameter("stopTime");
							logger.info("id  startTime startTime  "+id+startTime+stopTime);
							JSONObject obj = new JSONObject();
							if(StringUtils.isBlank(startTime)&&StringUtils.isBlank(stopTime)){
								obj.put("key", "1");
								obj.put("value", "开始时间和结束时间不能为空！");
								NodeServlet.write(resp, obj.toJSONString());
								return;
							}else if(StringUtils.isBlank(startTime)){
								obj.put("key", "1");
								obj.put("value", "开始时间不能为空！");
								NodeServlet.write(resp, obj.toJSONString());
								return;
							}else if(StringUtils.isBlank(stopTime)) {
								obj.put("key", "1");
								obj.put("value", "结束时间不能为空！");
								NodeServlet.write(resp, obj.toJSONString());
								return;
							}else{
								try{
									//String转date格式
									Date startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startTime);
									Date stopDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stopTime);
									//新的时间格式
									startTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(startDate);
									stopTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(stopDate);
								}catch (ParseException e1){
									e1.printStackTrace();
								}
							}
							// The flow must be visible to the session user and its status must be
							// "online". Otherwise a key "1" reply with flowInfo_null or
							// flowInfo_offline is logged and written.
							FlowInfo flowInfo = FlowServices.selectById0(Integer.valueOf(id), userInfo.getId());
							//查询节点
							int nodeId = 0;
							if (flowInfo == null) {
								obj.put("key", "1");
								obj.put("value", "flowInfo_null");
								logInfo.setStatus(false);
								logInfo.setHttp_message(obj.toJSONString());
								LogUtils.write(logInfo);
								NodeServlet.write(resp, obj.toJSONString());
								return;
							} else {
								String status = flowInfo.getStatus();
								if (!"online".equals(status)) {
									obj.put("key", "1");
									obj.put("value", "flowInfo_offline");
									logInfo.setStatus(false);
									logInfo.setHttp_message(obj.toJSONString());
									LogUtils.write(logInfo);
									NodeServlet.write(resp, obj.toJSONString());
									return;
								}
								nodeId = flowInfo.getNodeId();
							}

							//socket发送
							long msgId = ClientHandler.uuid.incrementAndGet();
							JSONObject msg = new JSONObject();
							Node2 node = null;


							node = Bootstrap2.getNode("node", nodeId);
							if (node == null) {
								obj.put("key", "2");
								obj.put("value", "");
								logInfo.setStatus(false);
								logInfo.setHttp_message("node");
								LogUtils.write(logInfo);
								NodeServlet.write(resp, obj.toJSONString());
								return;
							}
							// params is put into msg before it is filled. msg holds the same map,
							// so the processId and time entries added below are in the serialized
							// message.
							JSONObject params = new JSONObject();
							msg.put("service", "yict");
							msg.put("api", "recover_period");
							msg.put("from_node", 1);
							msg.put("to_node", node.getNodeInfo().getId());
							msg.put("msg_id", msgId);
							msg.put("params", params);
							//参数
							params.put("processId", id);
							params.put("start_time",startTime);
							params.put("end_time",stopTime);

							// Final holder, because the anonymous callback can only capture
							// effectively final locals. It carries period_count from the reply
							// into the message built after the send.
							final JSONObject periodCount = new JSONObject();
							//发送补周期消息
							logger.info("msg.toJSONString()=" + msg.toJSONString());
							NodeResponse nodeResp = Bootstrap2.send(node, msg.toJSONString(), String.valueOf(msgId), new FlowInfo(), new Callback2() {
								@Override
								public void onSuccess(Node2 node, String receiveMsg) {

									// Reads period_count from the node's reply JSON and stores it
									// for the reply text.
									int period_count = JSON.parseObject(receiveMsg).getInteger("period_count");
									periodCount.put("period_count",period_count);
									logger.error("周期总数 period_count = " + period_count);
								}
							});
							// The send's success flag decides both the logged status and the key
							// of the reply. The socket message and the node response are logged
							// together.
							boolean flag = nodeResp.runningSuccess();
							logInfo.setStatus(flag);
							logInfo.setSocket_json(msg.toJSONString());
							logInfo.setSocket_message(nodeResp.toString());
							LogUtils.write(logInfo);
							// One second pause between the send and writing the reply. An
							// interrupt is printed and ignored.
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (flag) {
								//返回
								obj.put("key", "0");
								obj.put("value", "已经发送补周期请求,请稍后查看。补充周期个数=" +periodCount.getInteger("period_count")+"个");
								NodeServlet.write(resp, obj.toJSONString());
							} else {
								//返回
								obj.put("key", "-1");
								obj.put("value", "后台返回值为1，发送失败");
								NodeServlet.write(resp, obj.toJSONString());
							}
						}else if((method.equals(run)||method.equals(kill))){
							// run/kill branch: both id and period are required. The checks match
							// addPeriod, and in addition the node's status must be "success",
							// otherwise a key "1" node_not_used reply is written.
							String id=req.getParameter("id");
							String period=req.getParameter("period");
							logger.info("单个周期执行====="+id+period);
							if(StringUtils.isBlank(id)||StringUtils.isBlank(period)){
								throw new NullPointerException("id,period is null");
							}else{
								FlowStatusInfo flowStatusInfo=new FlowStatusInfo();
								flowStatusInfo.setFlowId(Integer.valueOf(id));
								flowStatusInfo.setPeriod(period);
								//获取节点Id，用于判断是否需要启动停止
								JSONObject obj = new JSONObject();
								FlowInfo flowInfo = FlowServices.selectById0(Integer.valueOf(id), userInfo.getId());
								//查询节点
								int nodeId = 0;
								if (flowInfo == null) {
									obj.put("key", "1");
									obj.put("value", "flowInfo_null");
									logInfo.setStatus(false);
									logInfo.setHttp_message(obj.toJSONString());
									LogUtils.write(logInfo);
									NodeServlet.write(resp, obj.toJSONString());
									return;
								} else {
									String status = flowInfo.getStatus();
									if (!"online".equals(status)) {
										obj.put("key", "1");
										obj.put("value", "flowInfo_offline");
										logInfo.setStatus(false);
										logInfo.setHttp_message(obj.toJSONString());
										LogUtils.write(logInfo);
										NodeServlet.write(resp, obj.toJSONString());
										return;
									}
									nodeId = flowInfo.getNodeId();
								}

								//socket发送
								long msgId = ClientHandler.uuid.incrementAndGet();
								JSONObject msg = new JSONObject();
								Node2 node = null;


								node = Bootstrap2.getNode("node", nodeId);
								if (node == null) {
									obj.put("key", "2");
									obj.put("value", "");
									logInfo.setStatus(false);
									logInfo.setHttp_message("node");
									LogUtils.write(logInfo);
									NodeServlet.write(resp, obj.toJSONString());
									return;
								}

								if (!node.getNodeInfo().getStatus().equals("success")) {
									obj.put("key", "1");
									obj.put("value", "node_not_used");
									logInfo.setStatus(false);
									logInfo.setHttp_message(obj.toJSONString());
									LogUtils.write(logInfo);
									NodeServlet.write(resp, obj.toJSONString());
									return;
								}
								JSONObject params = new JSONObject();
								msg.put("service", "yict");
								msg.put("api", "manual_process");
								msg.put("from_node", 1);
								msg.put("to_node", node.getNodeInfo().getId());
								msg.put("msg_id", msgId);
								msg.put("params", params);
								//参数
								params.put("id", id);
								// The message's type equals the method, so the same manual_process
								// api both starts and stops a period.
								if("run".equals(method)) {
									params.put("type", "run");
								}else{
									params.put("type", "kill");
								}
								params.put("period", period);

								//发送手动执行消息
								logger.info("msg.toJSONString()=" + msg.toJSONString());
								// No FlowInfo and no callback are passed. Only the success flag of
								// the node response is used, never the reply content.
								NodeResponse nodeResp = Bootstrap2.send(node, msg.toJSONString(), String.valueOf(msgId), null, null);
								boolean flag = nodeResp.runningSuccess();
								logInfo.setStatus(flag);
								logInfo.setSocket_json(msg.toJSONString());
								logInfo.setSocket_message(nodeResp.toString());
								LogUtils.write(logInfo);
								try {
									// On success it waits five seconds, then rereads the period's
									// component rows, derives one period status from them and
									// recomputes the run and stop times. The reply is key "0" with
									// those values and a compList of compId/status pairs.
									if (flag) {
										Thread.sleep(5000);
										List<FlowStatusInfo> infoList = FlowStatusServices.selectListByPeriod(Integer.valueOf(id), period);
										//返回
										String periodStatus = FlowStatusServices.getFlowStatusByInfoList(infoList);
										//重新计算流程起始时间
										flowStatusInfo = FlowStatusServices.getMaxMinTime(flowStatusInfo);
										obj.put("key", "0");
										obj.put("value",periodStatus);
										// getMaxMinTime may return null, in which case both times
										// go out as empty strings.
										if (flowStatusInfo != null) {
											obj.put("runTime", flowStatusInfo.getRunTime());
											obj.put("stopTime", flowStatusInfo.getStopTime());
										} else {
											obj.put("runTime", "");
											obj.put("stopTime", "");
										}
										JSONArray array = new JSONArray();
										for (int i = 0; i < infoList.size(); i++) {

											JSONObject objComp = new JSONObject();
											FlowStatusInfo info = infoList.get(i);
											objComp.put("compId", info.getFlowCompId());
											objComp.put("status", info.getStatus());
											array.add(objComp);
										}
										obj.put("compList",array);
									} else {
										//返回
										obj.put("key", "1");
										if ("run".equals(method)) {
											obj.put("value", "执行失败！");
										} else {
											obj.put("value", "停止失败！");
										}
									}
									NodeServlet.write(resp, obj.toJSONString());
								} catch (Exception e) {
									e.printStackTrace();
									//返回
									obj.put("key", "-1");
									obj.put("value", "");
									logInfo.setStatus(false);
									logInfo.setError(e);
									LogUtils.write(logInfo);
									NodeServlet.write(resp, obj.toJSONString());
								}
							}
						}else if(method.equals(showLog)){
							//需要调节一下时间，不然根据时间去查询的话可能查询不到正在执行的任务的日志内容
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// showLog branch: replies with a JSON array, one element per component
							// row. A flow not visible to the user gives an empty array rather than
							// a 403.
							String flowId=req.getParameter("id");
							String periodFlag=req.getParameter("periodFlag");
							if(StringUtils.isBlank(flowId)){
								throw new NullPointerException("id is null");
							}
							JSONArray logsJson = new JSONArray();
							FlowInfo ownedFlow=FlowServices.selectById0(Integer.valueOf(flowId), userInfo.getId());
							if(ownedFlow==null){
								NodeServlet.write(resp, logsJson.toJSONString());
								return;
							}
							// The rows come from selectNowById2 with the periodFlag parameter. The
							// first row's period is then used to fetch the period-wide figures
							// that are copied into every element.
							List<FlowStatusInfo> infolist = FlowStatusServices.selectNowById2(flowId,periodFlag,true);
							//查询flowStatus中的影响日志信息
							int _overSize=0;
							int _progressBar=0;
							int _flowCompListSize=0;
							String stopTimeMax="";
							String runTimeMin="";
							String periodStatus="";
							String period="";
							String _costTime="";
							// With no rows, the period-wide fields keep their defaults: zero
							// counts and empty strings.
							if(infolist.size()>0) {
								period=infolist.get(0).getPeriod();
								FlowStatusInfo flowStatusInfo=new FlowStatusInfo();
								flowStatusInfo.setFlowId(Integer.valueOf(flowId));
								flowStatusInfo.setPeriod(period);
								flowStatusInfo=FlowStatusServices.selectNowPeriodStatus(flowStatusInfo);
								if(flowStatusInfo!=null){
									_overSize=flowStatusInfo.get_overSize();
									_progressBar=flowStatusInfo.get_progressBar();
									_flowCompListSize=flowStatusInfo.get_flowCompListSize();
									stopTimeMax=flowStatusInfo.getStopTimeMax();
									runTimeMin=flowStatusInfo.getRunTimeMin();
									periodStatus=flowStatusInfo.getPeriodStatus();
									_costTime=flowStatusInfo.get_costTime();
								}
							}

							//查询组件的id，状态、日志信息
							for(int i=0;i<infolist.size();i++){
								FlowStatusInfo info=infolist.get(i);
								//查询日志
								String runTime="";
								String stopTime="";
								String costTime="";
								String log="";
								// Null or blank times, cost and log become empty strings, so the
								// JSON never carries null for these fields.
								if(StringUtils.isNotBlank(info.getRunTime())){
									runTime=info.getRunTime();
								}
								if(StringUtils.isNotBlank(info.getStopTime())){
									stopTime=info.getStopTime();
								}
								if(StringUtils.isNotBlank(info.get_costTime())){
									costTime=info.get_costTime();
								}

								if(StringUtils.isNotBlank(info.getLog())){
									log = info.getLog();
									//去除换行、制表符，双引号换成单引号
									log=log.replaceAll("\n", "");
									log=log.replaceAll("\t", "");
									log=log.replaceAll("\"", "'");
								}
								JSONObject logObj = new JSONObject();
								logObj.put("error", "0");
								logObj.put("status", info.getStatus());
								logObj.put("flowCompId", info.getFlowCompId());
								logObj.put("runTime", runTime);
								logObj.put("stopTime", stopTime);
								logObj.put("dblog", log);
								logObj.put("_overSize", _overSize);
								logObj.put("_progressBar", _progressBar);
								logObj.put("_flowCompListSize", _flowCompListSize);
								logObj.put("stopTimeMax", stopTimeMax);
								logObj.put("runTimeMin", runTimeMin);
								logObj.put("periodStatus", periodStatus);
								logObj.put("period", period);
								logObj.put("_costTime", _costTime);
								logObj.put("flowCompCostTime", costTime);

								//日志
								logObj.put("log", "");
								logObj.put("logSize",0);

								logsJson.add(logObj);
							}
							NodeServlet.write(resp, logsJson.toJSONString());
						}else if(method.equals(showLogPeriod)){
							// showLogPeriod branch: both id and period are required and the same
							// missing-parameter error is thrown for either. A flow not visible to
							// the user gives an empty array.
							String flowId=req.getParameter("id");
							String period=req.getParameter("period");
							if(StringUtils.isBlank(flowId)||StringUtils.isBlank(period)){
								throw new NullPointerException("id is null");
							}else{
								FlowInfo flowInfo=FlowServices.selectById0(Integer.valueOf(flowId), userInfo.getId());
								if(flowInfo==null){
									NodeServlet.write(resp, new JSONArray().toJSONString());
									return;
								}
								int _overSize=0;
								int _progressBar=0;
								int _flowCompListSize=0;
								String stopTimeMax="";
								String periodStatus="";
								String _costTime="";
								FlowStatusInfo flowStatusInfo=new FlowStatusInfo();
								flowStatusInfo.setFlowId(Integer.valueOf(flowId));
								flowStatusInfo.setPeriod(period);
								flowStatusInfo=FlowStatusServices.selectNowPeriodStatus(flowStatusInfo);
								if(flowStatusInfo!=null){
									_overSize=flowStatusInfo.get_overSize();
									_progressBar=flowStatusInfo.get_progressBar();
									_flowCompListSize=flowStatusInfo.get_flowCompListSize();
									stopTimeMax=flowStatusInfo.getStopTimeMax();
									periodStatus=flowStatusInfo.getPeriodStatus();
									_costTime=flowStatusInfo.get_costTime();
								}

								int nodeId=flowInfo.getNodeId();
								//重新查询组件的状态和日志信息
								List<FlowStatusInfo> infolist = FlowStatusServices.selectNowByPeriod(flowId,period);
								JSONArray logsJson = new JSONArray();
								for(int i=0;i<infolist.size();i++){
									FlowStatusInfo info=infolist.get(i);
									JSONObject logObj = new JSONObject();
									//查询日志
									String runTime="";
									String stopTime="";
									String costTime="";

									logObj.put("flowCompId", info.getFlowCompId());
									logObj.put("status", info.getStatus());
									if(StringUtils.isNotBlank(info.getRunTime())){
										runTime=info.getRunTime();
									}
									if(StringUtils.isNotBlank(info.getStopTime())){
										stopTime=info.getStopTime();
									}
									if(StringUtils.isNotBlank(info.get_costTime())){
										costTime=info.get_costTime();
									}
									logObj.put("runTime",runTime);
									logObj.put("stopTime",stopTime);
									logObj.put("_overSize",_overSize);
									logObj.put("_progressBar", _progressBar);
									logObj.put("_flowCompListSize", _flowCompListSize);
									logObj.put("stopTimeMax",stopTimeMax);
									logObj.put("periodStatus",periodStatus);
									logObj.put("_costTime",_costTime);
									logObj.put("flowCompCostTime",costTime);
									//日志
									CheckLogInfo checkLogInfo=new CheckLogInfo();
									checkLogInfo.setApi(true);
									checkLogInfo.setNodeId(nodeId);
									checkLogInfo.setFlowId(flowId);
									checkLogInfo.setFlowCompId(String.valueOf(info.getFlowCompId()));
									checkLogInfo.setPeriod(info.getPeriod());
									checkLogInfo.setOffset("-1");
									checkLogInfo.setLength(String.valueOf(logBuffSize));
									MsgInfo msgInfo=sendCheckLog(checkLogInfo,resp);
									String nodeStatus = msgInfo.getNodeStatus(); //MSG节点返回状态
									String detail = msgInfo.getDetail(); //节点返回的日志内容
									// logSize is the length of the returned log only when the node
									// call succeeded. On failure log holds the error text and
									// logSize stays 0.
									int logSize=0;
									if("node_running_success".equals(nodeStatus)){
										logSize=detail.length();
									}
									logObj.put("log", detail);
									logObj.put("logSize",logSize);

									logsJson.add(logObj);
								}
								NodeServlet.write(resp, logsJson.toJSONString());
							}
						}else if(method.equals(showLogClick)){//专门用来显示弹框中详细信息的
							// showLogClick branch: fetches the first block of one component's log
							// and forwards it to detail.jsp. Newlines are turned into <br> on the
							// unescaped text.
							try{
								String flowId=req.getParameter("id");
								String flowCompId=req.getParameter("flowCompId");
								String period=req.getParameter("period");
								if(StringUtils.isBlank(flowId)){
									throw new NullPointerException("id is null");
								}else{
									FlowInfo flowInfo=FlowServices.selectById0(Integer.valueOf(flowId), userInfo.getId());
									if(flowInfo==null){
										String url="/resources/403.jsp";
										req.getRequestDispatcher(url).forward(req, resp);
									}else{
										//查询节点
										int nodeId=0;
										nodeId=flowInfo.getNodeId();
										//根据flowCompId查询节点返回的日志信息
										CheckLogInfo checkLogInfo=new CheckLogInfo();
										checkLogInfo.setApi(true);
										checkLogInfo.setNodeId(nodeId);
										checkLogInfo.setFlowId(flowId);
										checkLogInfo.setFlowCompId(flowCompId);
										checkLogInfo.setPeriod(period);
										checkLogInfo.setOffset("-1");
										checkLogInfo.setLength(String.valueOf(logBuffSize));
										MsgInfo msgInfo=sendCheckLog(checkLogInfo,resp);
										String detail=msgInfo.getDetailNoEscapeHtml().replace("\n", "<br>");
										req.setAttribute("detail", detail);
										String url="flowStatus/detail.jsp";
										logger.debug("detail = "+detail);
										req.getRequestDispatcher(url).forward(req, resp);

									}
								}
							}catch(Throwable e){
								e.printStackTrace();
								NodeServlet.write(resp, "异常："+e.getMessage());
							}
						}else if(method.equals(showLogClick01)){//专门用来显示弹框中详细信息的
							try{

								JSONObject mesJsonObject = new JSONObject();
								String flowId=req.getParameter("id");
								String flowCompId=req.getParameter("flowCompId");
								String period=req.getParameter("period");
								// showLogClick01 branch: pages through one component's log as
								// JSON. The offset is required, and "-1" means the first block.
								String offset=req.getParameter("offset");
								logger.debug("period======"+flowId+flowCompId+period);
								if(StringUtils.isBlank(flowId)){
									throw new NullPointerException("id is null");
								}
								if(StringUtils.isBlank(offset)){
									throw new NullPointerException("offset is null");
								}
								// Parsed before the offset checks. Non-numeric text throws and is
								// answered by the catch below with key "1" and the stack trace.
								long offsetLong=Long.valueOf(offset)+logBuffSize;

								{
									FlowInfo flowInfo = FlowServices.selectById0(Integer.valueOf(flowId), userInfo.getId());
									if (flowInfo == null) {
										String url = "/resources/403.jsp";
										req.getRequestDispatcher(url).forward(req, resp);
									} else {
										//查询节点
										int nodeId = 0;
										nodeId = flowInfo.getNodeId();
										//根据flowCompId查询节点返回的日志信息
										CheckLogInfo checkLogInfo = new CheckLogInfo();
										checkLogInfo.setApi(true);
										checkLogInfo.setNodeId(nodeId);
										checkLogInfo.setFlowId(flowId);
										checkLogInfo.setFlowCompId(flowCompId);
										checkLogInfo.setPeriod(period);
										// For a later page the length sent is the offset plus the
										// block size. For example offset "204800" sends length
										// "307200"; "-1" sends length 102400.
										if ("-1".equals(offset)) {
											checkLogInfo.setOffset("-1");
											checkLogInfo.setLength(String.valueOf(logBuffSize));
										} else {
											checkLogInfo.setOffset(offset);
											checkLogInfo.setLength(String.valueOf(offsetLong));
										}
										MsgInfo msgInfo = sendCheckLog(checkLogInfo, resp);
										String nodeStatus = msgInfo.getNodeStatus(); //MSG节点返回状态
										String detail = msgInfo.getDetail(); //节点返回的日志内容
										mesJsonObject.put("log", detail);
										// key "1" marks a failed node call with the error text in
										// log. key "0" adds logSize, the length of the escaped
										// text.
										if (!("node_running_success".equals(nodeStatus))) {
											//请求失败
											mesJsonObject.put("key", "1");
										} else {
											mesJsonObject.put("key", "0");
											mesJsonObject.put("logSize", detail.length());
										}
										NodeServlet.write(resp, mesJsonObject.toJSONString());
									}
								}
							}catch(Throwable e){
								e.printStackTrace();
								logger.error("异常", e);
								String error = getStackTrace(e);
								JSONObject mesJsonObject = new JSONObject();
								mesJsonObject.put("key","1");
								mesJsonObject.put("log", "对不起，请求详细日志失败 ！出异常啦："+error);
								NodeServlet.write(resp, mesJsonObject.toJSONString());
							}
						}
					}
				}
		}

	/**
	 * Fills the caller's response object with the current component rows of a flow and each
	 * component's log read from the flow's node. Nothing is written to resp here. Every path sets
	 * status and msg, and failures also set statusCode.
	 */
	public static void checkLog(HttpServletResponse resp,JSONObject response,String flowId,String uid){
		try{
			FlowInfo flowInfo=FlowServices.selectById0(Integer.valueOf(flowId), Integer.valueOf(uid));
			Node2 node=null;
			if(flowInfo==null){
				response.put("status", false);
				response.put("msg", "流程不存在！");
				response.put("statusCode", "flowId_null");
				return;
			}else{
				logger.info("flowInfo.getNodeId()="+flowInfo.getNodeId());
				node = Bootstrap2.getNode("node", flowInfo.getNodeId());
				// The flow's node must exist and report "success". The same node is then reused
				// for every component's log read below.
				if (node == null || !node.getNodeInfo().getStatus().equals("success")) {
					response.put("status", false);
					response.put("msg", "无可用节点！");
					response.put("statusCode", "not_any_node");
					return;
				} else {
					//查询
					List<FlowStatusInfo> infolist = FlowStatusServices.selectNowById2(flowId, "0",false);
					JSONArray hits = new JSONArray();
					for(int i=0;i<infolist.size();i++){
						//返回
						FlowStatusInfo info=infolist.get(i);
						JSONObject logObj = new JSONObject();
						logObj.put("compId", info.getFlowCompId());
						logObj.put("startTime", info.getRunTime());
						logObj.put("endTime", info.getStopTime());
						logObj.put("time", info.get_costTime());
						logObj.put("status", info.getStatus());
						logObj.put("detailDb", info.getLog());
						//查询具体的日志信息
						CheckLogInfo checkLogInfo=new CheckLogInfo();
						// With api false, sendCheckLog uses the node set here instead of looking
						// one up by the run node id.
						checkLogInfo.setApi(false);
						checkLogInfo.setNode(node);
						checkLogInfo.setFlowId(flowId);
						checkLogInfo.setFlowCompId(String.valueOf(info.getFlowCompId()));
						checkLogInfo.setPeriod("once");
						checkLogInfo.setOffset("-1");
						checkLogInfo.setLength(String.valueOf(logBuffSize));
						MsgInfo msgInfo=sendCheckLog(checkLogInfo,resp);
						String nodeStatus = msgInfo.getNodeStatus(); //MSG节点返回状态
						String detail = msgInfo.getDetailNoEscapeHtml(); //节点返回的日志内容
						logObj.put("detail", detail);
						logObj.put("statusCode", nodeStatus);
						//返回
						hits.add(logObj);
					}
					// Both outcomes report status true. An empty row list only changes msg, sets
					// total to 0 and sends an empty flowStatus.
					if(infolist.size()>0){
						response.put("status", true);
						response.put("msg", "");
						response.put("total", infolist.size());
						response.put("flowStatus",FlowStatusServices.getFlowStatusByInfoList(infolist));
						response.put("hits", hits);
						return;
					}else{
						response.put("status", true);
						response.put("msg", "流程内没有任何组件！");
						response.put("total", 0);
						response.put("flowStatus","");
						response.put("hits", hits);
						return;
					}
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
			// 创建一个可返回字符串的 Writer 实例
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			response.put("status", false);
			response.put("msg", sw.toString());
			response.put("statusCode", "unknown_exception");
			return;
		}
	}

	/**
	 * Reads one component's log for the response object. The flow id, from and size come from the
	 * request, and the component id and uid come from the arguments. from and size are passed
	 * through unchanged as offset and length.
	 */
	public static void checkLogByFlowCompId(HttpServletRequest req,HttpServletResponse resp,JSONObject response,String compId,String uid){
		try{
			String id=req.getParameter("id");
			String flowCompId=compId;
			String from=req.getParameter("from");
			String size=req.getParameter("size");
			//判断是否有 id参数
			if(StringUtils.isBlank(id)){
				response.put("status", false);
				response.put("msg", "流程id为空！");
				response.put("statusCode", "flowId_null");
				return;
			}
			//判断是否有 flowCompId参数
			if(StringUtils.isBlank(flowCompId)){
				response.put("status", false);
				response.put("msg", "组件id为空！");
				response.put("statusCode", "flowCompId_null");
				return;
			}
			//判断id是否存在
			FlowInfo flowInfo=FlowServices.selectById0(Integer.valueOf(id), Integer.valueOf(uid));
			//判断flowCompId是否存在
			FlowCompInfo flowCompInfo=FlowCompServices.selectById(Integer.valueOf(flowCompId),Integer.valueOf(uid));
			Node2 node=null;
			if(flowInfo==null || flowCompInfo==null){
				response.put("status", false);
				response.put("msg", "流程或组件不存在！");
				response.put("statusCode", "flowId_null");
				return;
			}else{
				logger.info("flowInfo.getNodeId()="+flowInfo.getNodeId());
				node = Bootstrap2.getNode("node", flowInfo.getNodeId());
				if (node == null || !node.getNodeInfo().getStatus().equals("success")) {
					response.put("status", false);
					response.put("msg", "没有可用节点！");
					response.put("statusCode", "not_any_node");
					return;
				} else {
					CheckLogInfo checkLogInfo=new CheckLogInfo();
					checkLogInfo.setApi(false);
					checkLogInfo.setNode(node);
					checkLogInfo.setFlowId(id);
					checkLogInfo.setFlowCompId(flowCompId);
					checkLogInfo.setPeriod("once");
					checkLogInfo.setOffset(from);
					checkLogInfo.setLength(size);
					MsgInfo msgInfo=sendCheckLog(checkLogInfo,resp);
					String nodeStatus = msgInfo.getNodeStatus(); //MSG节点返回状态
					String detail = msgInfo.getDetailNoEscapeHtml(); //节点返回的日志内容
					JSONObject logObj = new JSONObject();
					JSONArray hits = new JSONArray();
					logObj.put("detail", detail);
					logObj.put("statusCode", nodeStatus);
					hits.add(logObj);
					int total=0;
					boolean statusCode=false;
					// status and total report the node call's result. total is the length of the
					// unescaped log on success and 0 otherwise, and hits always holds one entry.
					if("node_running_success".equals(nodeStatus)){
						total=detail.length();
						statusCode=true;
					}
					response.put("status", statusCode);
					response.put("total", total);
					response.put("msg", "");
					response.put("hits", hits);
					return;
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
			// 创建一个可返回字符串的 Writer 实例
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			response.put("status", false);
			response.put("msg", sw.toString());
			response.put("statusCode", "unknown_exception");
			return;
		}
	}


	/**
	 * Sends one check_log request and returns a MsgInfo with a status string and text. The text is
	 * the escaped log plus the raw log on success, or an error message on failure. Only
	 * IOException is caught here; other exceptions reach the caller.
	 */
	public static MsgInfo sendCheckLog(CheckLogInfo info,HttpServletResponse resp){
		MsgInfo msgInfo=new MsgInfo();
		try{
			//根据id period podId查询具体是那个节点执行任务，对应的节点id是什么
			String flowId=info.getFlowId();
			String flowCompId=info.getFlowCompId();
			String period=info.getPeriod();
			// The node recorded as having run this component and period comes first. getRunNodeId
			// returning -1 falls back to the node id in info.
			int runNode=FlowStatusServices.getRunNodeId(flowId, flowCompId, period);
			if(runNode==-1){
				runNode=info.getNodeId();
			}
			Node2 node=null;
			// API callers get the node looked up here and must find it with status "success",
			// otherwise not_any_node or node_closed is returned without sending. Other callers
			// supply the node in info.
			if(info.isApi()){
				node= Bootstrap2.getNode("node", runNode);
				if (node == null) {
					msgInfo.setNodeStatus("not_any_node");
					msgInfo.setDetail("对不起，请求详细日志失败 ！无可用节点！ooooo.>_<.ooooo");
					return msgInfo;
				}else{
					if(!node.getNodeInfo().getStatus().equals("success")){
						msgInfo.setNodeStatus("node_closed");
						msgInfo.setDetail("对不起，请求详细日志失败 ！节点已失联！ooooo.>_<.ooooo");
						return msgInfo;
					}
				}
			}else{
				node=info.getNode();
			}

			// Same envelope as the other node commands. params is added to msg first and filled
			// afterwards, which is enough because msg holds the same map.
			long msgId =  ClientHandler.uuid.incrementAndGet();
			JSONObject msg = new JSONObject();
			JSONObject params = new JSONObject();
			msg.put("service", "yict");
			msg.put("api", "check_log");
			msg.put("from_node",1);
			msg.put("to_node", node.getNodeInfo().getId());
			msg.put("msg_id", msgId);
			msg.put("params", params);
			//参数
			params.put("processId", flowId);
			params.put("id", flowCompId);
			params.put("period", period);
			params.put("offset", info.getOffset());
			params.put("length", info.getLength());
			logger.debug("获取实时日志入口="+msg.toJSONString());
			NodeResponse nodeResp = Bootstrap2.send(node,msg.toJSONString(), String.valueOf(msgId), new FlowInfo(), new Callback2() {
				@Override
				public void onSuccess(Node2 node, String receiveMsg) {
					// Runs only when the node replies. Tabs are removed and the text is
					// HTML-escaped for detail, while detailNoEscapeHtml keeps the log as received.
					String log = JSON.parseObject(receiveMsg).getString("log");
					msgInfo.setDetail(StringEscapeUtils.escapeHtml(log.replaceAll("\t","")));
					msgInfo.setDetailNoEscapeHtml(log);

				}
			});
			if (nodeResp.runningSuccess()) {
				msgInfo.setNodeStatus("node_running_success");
			} else {
				String nodeStatus = nodeResp.getStatus();
				String error="";
				// Known failure statuses get a matching error text. Any other status keeps its
				// code, but the text is empty.
				if ("node_running_faild".equals(nodeStatus)) {
					//返回给前端 NodeResponse 的信息
					error = "对不起，请求详细日志失败 ！ooooo.>_<.ooooo";
				} else if ("not_any_node".equals(nodeStatus)) {
					error = "对不起，请求详细日志失败 ！无可用节点！ooooo.+_+.ooooo";
				} else if ("node_closed".equals(nodeStatus)) {
					error = "对不起，请求详细日志失败 ！节点已失联！ooooo.=_=.ooooo";
				} else if("node_resp_timeout".equals(nodeStatus)){
					error = "对不起，请求详细日志失败 ！节点响应超时！ooooo.@_@.ooooo";
				}
				msgInfo.setNodeStatus(nodeStatus);
				msgInfo.setDetail(error);
			}
		}catch(IOException e){
			e.printStackTrace();
			msgInfo.setNodeStatus("IOException");
			msgInfo.setDetail(getStackTrace(e));
		}
		return msgInfo;
	}
	//获取异常的堆栈信息
	public static String getStackTrace(Throwable aThrowable) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		return result.toString();
	}

	/**
	 * POST requests are handled exactly like GET, so every method branch accepts either verb.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}
}
