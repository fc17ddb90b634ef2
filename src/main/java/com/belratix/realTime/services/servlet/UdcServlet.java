/*
 * Manages UDC records for the logged-in user, choosing an action from the "method" request
 * parameter: list, edit form, save, delete, name check and parameter display. doPost hands every
 * request to doGet, which locks the servlet instance, resets the shared logInfo and writes it out
 * when an action throws. doget0 requires a session user and a passed privilege check. Each branch
 * then reads request parameters, calls the service layer, and forwards to a JSP, redirects, or
 * writes text directly. Parameter definitions are saved as a JSON array string, which getPamShow
 * reads back and merges with a flow component's stored values.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.DataCache;
import com.belratix.realTime.services.core.KeyValue;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.FlowCompServices;
import com.belratix.realTime.services.db.FlowServices;
import com.belratix.realTime.services.db.UdcHistoryServices;
import com.belratix.realTime.services.db.UdcServices;
import com.belratix.realTime.services.db.bean.FlowCompInfo;
import com.belratix.realTime.services.db.bean.UdcInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * udc管理控制器
 * */
public class UdcServlet extends BaseServlet implements Container {
	
	private static final long serialVersionUID = 1L;
	
	static Logger logger = Logger.getLogger(UdcServlet.class);
	/**
	 * Values compared against the "method" parameter; exist and getPamShow are privilege-checked
	 * as "select" rather than under their own names.
	 */
	static final String index = "index";
	static final String exist = "exist";
	static final String getPamShow = "getPamShow";
	
	/**
	 * Instance field shared by every request on this servlet, so doGet replaces it inside
	 * synchronized(this) so that two requests never write into the same log record.
	 */
	LogInfo logInfo = new LogInfo();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Holding the instance lock serializes all requests to this servlet object, which keeps
		// logInfo consistent for the whole request.
		synchronized(this){
		logInfo = new LogInfo();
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
	}
	
	private void doget0(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logMark(req,logInfo);
		String method = req.getParameter("method");
		logger.debug("method="+method);
		// A missing session user means not logged in; the redirect happens before the privilege
		// check, so user is non-null in every branch below.
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		
		if(user == null){
			resp.sendRedirect("/login.jsp");
			return;
		}
		
		// Read-only lookups need only the "select" privilege; every other method name, even a
		// blank one, is checked as given.
		String parMethod = method;
		if(exist.equals(method) || getPamShow.equals(method)){
			parMethod = "select";
		}
		// A true result ends the request here, with no further output from this method.
		if(super.privilegeCheck(req, resp,parMethod)){
			return;
		}
		
		// A blank method writes nothing; a non-blank unknown method reaches the exception at the
		// end.
		if (!StringUtils.isBlank(method)) {
			if (method.equals(index)) {
				String name = req.getParameter("name");
				String status = req.getParameter("status");
				// A non-numeric offset throws NumberFormatException, which doGet logs; a negative
				// value is clamped, so "-10" becomes 0 and "20" stays 20.
				String offset = req.getParameter("pager.offset");
				int offsetValue = 0;
				if(StringUtils.isNotBlank(offset)){
					offsetValue = Integer.valueOf(offset);
					if(offsetValue <= 0)
						offsetValue = 0;
				}
				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);
				UdcInfo param = new UdcInfo();
				if(StringUtils.isNotBlank(status)){
					param.setStatus(status);
				}
				if(user != null){
					// Limits the listing to records created by the current user.
					param.setCreateUid(""+user.getId());
				}
				param.setName(name);
				pm = UdcServices.selectPagerList(param, pm);
				
				// Attaches the active filters to the pager given to the JSP; a blank name or
				// status is left out.
				pm.setParams(new HashMap<>());
				pm.getParams().put("method", method);
				if(StringUtils.isNotBlank(name)){
					pm.getParams().put("name", name);
				}
				if(StringUtils.isNotBlank(status)){
					pm.getParams().put("status", status);
				}
				
				//将查询结果，放入请求request对象中
				req.setAttribute("pager", pm);
				
				req.getRequestDispatcher("udc/index.jsp").forward(req, resp);
			} else if (method.equals("edit")) {
				
				req.getRequestDispatcher("udc/edit.jsp").forward(req, resp);
			} else if (method.equals("save")) {
				
				// A blank id or id 0 means a new record; any other id must belong to this user
				// through selectById0, or the request goes to the 403 page.
				String id = req.getParameter("id");
				UdcInfo info = null;
				if(StringUtils.isBlank(id) || Integer.valueOf(id) == 0){
				}else{
					//根据id查询udcInfo
					info = UdcServices.selectById0(id,user.getId());
				}
				if(StringUtils.isBlank(id) || Integer.valueOf(id) == 0 || info != null){
					// The loaded record is replaced, so every saved field comes from the request,
					// not from the database row.
					info = new UdcInfo();
					String name = req.getParameter("name");
					String version = req.getParameter("version");
					String versionOld = req.getParameter("versionOld");
					String type = req.getParameter("type");
					String udcClassName = req.getParameter("udcClassName");
					String status = req.getParameter("status");
					String remark = req.getParameter("remark");
					String filepath = req.getParameter("files");
					String mainFile = req.getParameter("mainFile");
					
					// 如果已使用不能被禁用
					boolean flag = false;
					// Compares the raw status value with "offline" before key mapping, then scans
					// each flow component's config JSON for a udcComp equal to this id; a match
					// blocks the save and sends the browser back to the edit page.
					if("offline".equals(status)){
						List<FlowCompInfo> list = FlowCompServices.selectUdcUsedList();
						FlowCompInfo info01;
						String config;
						JSONObject compments;
						for (int i = 0; i < list.size(); i++) {
							info01 = list.get(i);
							config = info01.getConfig();
							if(StringUtils.isNotBlank(config)){
								compments = JSON.parseObject(config);
								String udcComp = compments.getString("udcComp");
								if(StringUtils.isNotBlank(id) && id.equals(udcComp)){
									flag = true;
									break;
								}
							}
						}
					}
					if(flag){
						resp.setContentType("text/html;charset=utf-8");
						resp.getWriter().write("<script>alert('该组件已使用,不能被禁用！');" +
								"location.href='udc?method=edit&id="+id+"';</script>");
						return;
					}
					 
					// 添加升级记录
					if(StringUtils.isNotBlank(versionOld) && 
							!versionOld.equals(version)){
						logger.info("版本有变化！="+versionOld);
						
						//根据id查询udcInfo
						UdcInfo udcInfo = UdcServices.selectById0(id,user.getId());
						
						UdcHistoryServices.insert(udcInfo, logInfo);
					}
					
					// Maps the submitted type key to its display value; "单机shell" keeps mainFile,
					// any other match keeps the class name, and an unknown key is stored raw with
					// neither set.
					if(StringUtils.isNotBlank(type)){
						List<KeyValue> typeList = DataCache.udcTypeList;
						for(KeyValue keyValue : typeList){
							if(keyValue.getKey().equals(type)){
								type = keyValue.getValue();
								// 主文件
								if("单机shell".equals(type)){
									info.setMainFile(mainFile);
								}else{
									info.setUdcClassName(udcClassName);
								}
								break;
							}
						}
					}
					
					// Maps the status key the same way; an unmatched key is stored unchanged.
					if(StringUtils.isNotBlank(status)){
						List<KeyValue> typeList = DataCache.udcStatusList;
						for(KeyValue keyValue : typeList){
							if(keyValue.getKey().equals(status)){
								status = keyValue.getValue();
								break;
							}
						}
					}
					
					info.setName(name);
					info.setType(type);
					info.setRemark(remark);
					info.setVersion(version);
					info.setStatus(status);
					info.setFilePath(filepath);
					info.setCreateUid(String.valueOf(user.getId()));
					info.setCreateAccount(user.getUsername());
					//设置参数
					String[] pamType = req.getParameterValues("pamType");
					String[] pamName = req.getParameterValues("pamName");
					String[] pamRemark = req.getParameterValues("pamRemark");
					JSONArray paramJson = new JSONArray();
					if(pamType != null){
						String pamTypeString;
						String selectKeyString;
						String selectValueString;
						String[] selectKey;
						String[] selectValue;
						JSONArray selectJson;
						JSONObject itemSelect;
						JSONObject item;
						String remark2;
						for (int i = 0; i < pamType.length; i++) {
							item = new JSONObject();
							item.put("no", i+1);
							pamTypeString = pamType[i];
							item.put("type", pamTypeString);
							if("select".equals(pamTypeString)){
								// Option fields use the 1-based row number, so a select in the
								// second row reads selectKey2 and selectValue2; selectValue must
								// be at least as long as selectKey.
								selectKeyString = "selectKey"+(i+1);
								selectValueString = "selectValue"+(i+1);
								//select选项
								selectKey = req.getParameterValues(selectKeyString);
								selectValue = req.getParameterValues(selectValueString);
								selectJson = new JSONArray();
								if(selectKey != null){
									for (int k = 0; k < selectKey.length; k++) {
										itemSelect = new JSONObject();
										itemSelect.put("no", k+1);
										itemSelect.put("key", selectKey[k]);
										itemSelect.put("value", selectValue[k]);
										selectJson.add(itemSelect);
									}
								}
								item.put("select", selectJson);
							}
							item.put("name", pamName[i]);
							// Starts empty; getPamShow later fills it from a flow component's
							// config.
							item.put("value", "");
							remark2 = "";
							if(StringUtils.isNotBlank(pamRemark[i])){
								remark2 = pamRemark[i];
							}
							item.put("remark", remark2);
							paramJson.add(item);
						}
						// Left unset when no pamType values are sent.
						info.setParams(paramJson.toJSONString());
					}
					
					if(StringUtils.isBlank(id) || Integer.valueOf(id) == 0){
						
						//新增
						UdcServices.insert(info, logInfo);
					}else{
	
						//更新
						info.setId(Integer.valueOf(id));
						UdcServices.update(info, logInfo);
					}
					
					resp.sendRedirect("udc?method=index");
				}else{
					resp.sendRedirect("/resources/403.jsp");
				}
			} else if (method.equals("deleteById")) {
				// A blank id throws, and doGet logs and rethrows it; deletion runs only when the
				// record belongs to this user.
				String id = req.getParameter("id");
				if(StringUtils.isBlank(id)){
					throw new NullPointerException("参数id不能为空！");
				}
				UdcInfo udcInfo = UdcServices.selectById0(id, user.getId());
				if(udcInfo != null){
					boolean re = UdcServices.deleteById(Integer.valueOf(id),user.getUsername(),logInfo);
					// The delete result becomes the log status.
					logInfo.setStatus(re);
			        LogUtils.write(logInfo);
					
					resp.sendRedirect("udc?method=index");
				}else{
					resp.sendRedirect("/resources/403.jsp");
				}
				
			}else if(method.equals(getPamShow)){
				String flowCompId = req.getParameter("flowCompId");
				String udcComp = req.getParameter("udcComp");
				String version = req.getParameter("compVersion");
				logger.info("ppp===" + udcComp + version + flowCompId);
				
				UdcInfo udc = new UdcInfo();
				if(StringUtils.isNotBlank(version)){
					// With a version, that version is loaded only if the user owns the current
					// record; otherwise the current record is used.
					udc = UdcServices.selectById0(udcComp,user.getId()) == null ? null : UdcServices.selectByIdVersion(udcComp,version);
				}else{
					udc = UdcServices.selectById0(udcComp,user.getId());
				}
				JSONArray params = new JSONArray();
				if(udc != null && StringUtils.isNotBlank(udc.getParams())){
					 params = JSON.parseArray(udc.getParams());
				}
				logger.info("udc参数="+params);
				
				FlowCompInfo flow = new FlowCompInfo();
				if(StringUtils.isNotBlank(flowCompId)){
					flow = FlowCompServices.selectById(Integer.valueOf(flowCompId),user.getId());
					// Each parameter gets the status of the flow that holds the component,
					// defaulting to "offline" when the component is not found.
					String status = "offline";
					if(flow != null)
						status = FlowServices.selectStatus(Integer.valueOf(flow.getFlowId()));
					JSONObject item;
					for (int j = 0; j < params.size(); j++) {
						item = params.getJSONObject(j);
						item.put("status", status);
						params.set(j, item);
					}
					//参数保留,有同名的参数沿用组件中已设置的值
					JSONObject configObj = flow == null ? null : JSON.parseObject(flow.getConfig());
					if(configObj != null && configObj.containsKey("params")){
						JSONArray paramsComp = JSON.parseArray(configObj.getString("params"));
						JSONObject itemComp;
						String name;
						String type;
						String value;
						String udcNname;
						for (int i = 0; i < paramsComp.size(); i++) {
							itemComp = paramsComp.getJSONObject(i);
							name = itemComp.getString("name");
							type = itemComp.getString("type");
							value = itemComp.getString("value");
							for (int j = 0; j < params.size(); j++) {
								item = params.getJSONObject(j);
								// Spaces are stripped only from the UDC parameter name, so a
								// definition "batch size" takes the value of a stored parameter
								// "batchsize", e.g. "10".
								udcNname = item.getString("name").replace(" ", "");
								if(name.equals(udcNname)){
									item.put("value", value);
									params.set(j, item);
								}
							}
						}
					}
				}
				
				logger.debug("udc参数params后后="+params);
				if(params == null){
					resp.getWriter().write("");
				}else{
					// Writes the merged array as JSON text.
					resp.getWriter().write(""+params);
				}
			} else if(method.equals(exist)) {
				
				String createUid = String.valueOf(user.getId());
				String name = req.getParameter("name");
				String id = req.getParameter("id");
				UdcInfo udc = new UdcInfo();
				logger.info("name="+name+",id="+id);
				udc.setName(name);
				// With an id, the name is free when no record has it or the match is the record
				// being edited; with only a name, it is free only when none is found; without a
				// name nothing is written.
				if(StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name)){
					udc = UdcServices.selectExistByName(name,createUid);
					if(udc != null && udc.getId() != Integer.valueOf(id)){
						resp.getWriter().write("{\"error\":\"名称已存在!\"}");
					}else{
						resp.getWriter().write("{\"ok\":\"名称可用!\"}");
					}
				}else if(StringUtils.isNotBlank(name)){
					udc = UdcServices.selectExistByName(name,createUid);
					if(udc == null){
						resp.getWriter().write("{\"ok\":\"名称可用!\"}");
					}else{
						resp.getWriter().write("{\"error\":\"名称已存在!\"}");
					}
				}
			} else {
				
				// doGet logs this exception before rethrowing it.
				throw new ServletException("servlet_method_not_found");
			}
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST requests are handled exactly like GET.
		doGet(req, resp);
	}
}
