/*
 * Manages data-cleanup rules that belong to the logged-in user, dispatching on "method": paged
 * listing, edit page, create-or-update by resource, delete, status change, day-count update and
 * lookup. Each request first needs a session user, otherwise it is redirected to login, and then
 * passes a privilege check in which cancel and saveClearRule are checked as "save". doGet wraps
 * all the work, and on any exception it marks the request's LogInfo failed, writes it and rethrows
 * the exception as a ServletException. The static deleteShareAndClearRule removes the shares and
 * cleanup rules tied to an es or hdfs path that is being deleted.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.ClearRuleServices;
import com.belratix.realTime.services.db.ShareServices;
import com.belratix.realTime.services.db.bean.ClearRuleInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** 数据清理 */
public class ClearRuleServlet extends BaseServlet implements Container {
	private static final long serialVersionUID = 1L;
	
	//日志
	static Logger logger = Logger.getLogger(ClearRuleServlet.class);

	static final String saveClearRule = "saveClearRule";
	static final String cancel = "cancel";
	
	LogInfo logInfo = new LogInfo();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException,IOException {
		// A new LogInfo is made for each request because one servlet instance serves concurrent
		// requests.
		LogInfo logInfo = new LogInfo();
		try {
			do0(req, resp, logInfo);
		} catch (Exception e) {
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			e.printStackTrace();
			throw new ServletException(e);
		} 
	}
	
	private void do0(HttpServletRequest req, HttpServletResponse resp, LogInfo logInfo)throws Exception{
		BaseServlet.logMark(req, logInfo);
		String method = req.getParameter("method");
		logger.info("method="+method);
		// 验证是否登录
		UserInfo user = (UserInfo)req.getSession().getAttribute("session_userInfo");
		if(user==null){
			//未登录的，直接进入登录页
			resp.sendRedirect("/login.jsp");
			return;
		}
		//是否有权限访问
		String parMethod = method;
		// cancel and saveClearRule have no privilege of their own and are checked as "save"; every
		// other method is checked under its own name.
		if(cancel.equals(method) || saveClearRule.equals(method)){
			parMethod = "save";
		}
		// A true result ends the request here, and this method writes nothing more.
		if(super.privilegeCheck(req, resp,parMethod)){
			return;
		}
		
		if (!StringUtils.isBlank(method)) {
			if (method.equals("index")) {
				//获取参数
				//查询名称
				String name = req.getParameter("name");
				//查询类型
				String type = req.getParameter("searchType");
				//分页
				String offset = req.getParameter("pager.offset");
				//分页好排序
				int offsetValue = 0;
				if(StringUtils.isNotBlank(offset)){
					// A non-numeric offset throws NumberFormatException, and a negative one is
					// clamped to 0.
					offsetValue = Integer.valueOf(offset);
					if(offsetValue<=0){
						offsetValue = 0;
					}
				}
				ClearRuleInfo info = new ClearRuleInfo();
				// The list holds only the current user's rules; the name filter is matched against
				// dir and searchType against type.
				info.setCreateUid(user.getId());
				//查询类型
				info.setType(type);
				//资源名称
				info.setDir(name);
				PagerModel pm = new PagerModel();
				//分页信息
				pm.setOffset(offsetValue);
				//分页查询数据
				pm = ClearRuleServices.selectPagerList(info, pm);
				//设置查询参数
				pm.setParams(new HashMap<>());
				pm.getParams().put("method", method);
				if(StringUtils.isNotBlank(name)){
					pm.getParams().put("name", name);
				}
				if(StringUtils.isNotBlank(type)){
					pm.getParams().put("searchType", type);
				}
				req.setAttribute("pager", pm);
				req.getRequestDispatcher("/clearRule/index.jsp").forward(req,resp);
			}
			else if (method.equals("edit")) {
				req.getRequestDispatcher("/clearRule/edit.jsp").forward(req,resp);
			}
			else if (method.equals("save")) {
			}
			else if (method.equals(ClearRuleServlet.saveClearRule)) {
				// 数据清理类型,es
				String type = req.getParameter("type");
				//保留天数
				String days = req.getParameter("days");
				//资源
				String dir = req.getParameter("clearDir");
				//正则表达式
				String resources = req.getParameter("resources");
				
				logger.info("saveClearRule=type="+type);
				logger.info("saveClearRule=days="+days);
				logger.info("saveClearRule=clearDir="+dir);
				logger.info("saveClearRule=resources="+resources);
				
				int day = 0;
				if(StringUtils.isNotBlank(days)){
					// A blank days value means 0, and a non-numeric one throws
					// NumberFormatException.
					day = Integer.valueOf(days);
				}
				
				ClearRuleInfo info = new ClearRuleInfo();
				info.setType(type);
				info.setDays(day);
				info.setCreateUid(user.getId());
				info.setStatus("y");
				// The rule's dir holds the resources value, not clearDir, and the lookup below
				// uses the same value.
				info.setDir(resources);
				
				JSONObject json = new JSONObject();
				boolean status = false;
				//查询数据库是否存在此记录
				ClearRuleInfo clearRuleInfo = ClearRuleServices.selectByName(resources,user.getId());
				// An existing rule for this resources value and user only gets its days changed;
				// its type and status stay as they were.
				if(clearRuleInfo != null){
					clearRuleInfo.setDays(day);
					status = ClearRuleServices.update(clearRuleInfo,logInfo);
				}
				else{
					status = ClearRuleServices.insert(info,logInfo);
				}
				
				json.put("status", status);
				// The caller gets {"status":true} or {"status":false} from the insert or update
				// result.
				NodeServlet.write(resp, json.toJSONString());
			}
			else if (method.equals("deleteById")) {
				// Deletion is limited to the current user's rule, and its result is logged here
				// because no exception is involved.
				int id = Integer.valueOf(req.getParameter("id"));
				int createUid = user.getId();
				boolean re = ClearRuleServices.deleteById(id, createUid,logInfo);
				logInfo.setStatus(re);
				LogUtils.write(logInfo);
				resp.sendRedirect("/clearRule?method=index");
			}
			else if (method.equals("cancel")) {
				try{
					ClearRuleInfo info = new ClearRuleInfo();
					int id = Integer.valueOf(req.getParameter("id"));
					// The status value is stored exactly as sent.
					String status = req.getParameter("status");
					info.setId(id);
					info.setStatus(status);
					info.setCreateUid(user.getId());
					ClearRuleServices.updateStatus(info);
					
					resp.sendRedirect("/clearRule?method=index");
				}catch(Throwable e){
					e.printStackTrace();
					// The wrapped exception is wrapped again by doGet's handler.
					throw new ServletException(e);
				}
				
			}
			else if (method.equals("update")) { 
				String id = req.getParameter("id");String days = req.getParameter("days");
				
				int day = 0;
				if(StringUtils.isNotBlank(days)){
					day = Integer.valueOf(days);
				}
				
				ClearRuleInfo info = new ClearRuleInfo();
				info.setId(Integer.valueOf(id));
				info.setDays(day);
				info.setCreateUid(user.getId());
				
				// The reply is "0" on success and "1" on failure, the inverse of the boolean.
				NodeServlet.write(resp, ClearRuleServices.update(info,logInfo) ? "0" : "1");
			}
			//根据资源查询ClearRule信息
			else if(method.equals("select")){
				String dir = req.getParameter("dir");
				logger.info("dir = "+dir);
				ClearRuleInfo info = ClearRuleServices.selectByName(dir, user.getId());
				JSONObject json = new JSONObject();
				if(info != null){
					json.put("status", true);
					json.put("days", info.getDays());
				}
				else{
					json.put("status", false);
					// When no rule exists, status is false and days defaults to 1 so the form has
					// a starting value.
					json.put("days", 1);
				}
				logger.info("json = "+json);
				NodeServlet.write(resp, json.toString());
			}
			else {
				throw new ServletException("servlet_method_not_found");
			}
		}
	}
	
	/**
	 * 删除es或者hdfs时，判断是否有数据清理和共享，如果有就删除对应的数据清理和共享。
	 * @param type
	 * @param path
	 * @param createUid
	 * @param logInfo
	 */
	public static void deleteShareAndClearRule(String type,String path,int createUid,LogInfo logInfo) {
		logger.info("type="+type+",path="+path+",uid"+createUid);
		
		//查询所有的删除项
		List<String> clearList = ClearRuleServices.selectListAll(type);
		//封装成Map，最后进行处理
		Map<String,String> clearMap = new HashMap<>();
		// Each map uses the same string as key and value, so it serves only as a membership
		// lookup.
		if(CollectionUtils.isNotEmpty(clearList)){
			for(String s : clearList){
				clearMap.put(s, s);
			}
		}
		
		//查询所有的共享项
		List<String> shareList = ShareServices.selectListAll(type);
		//封装成Map，最后进行处理
		Map<String,String> shareMap = new HashMap<>();
		if(CollectionUtils.isNotEmpty(shareList)){
			for(String s : shareList){
				shareMap.put(s, s);
			}
		}
		
		//如果当前的数据为ES，ES共享值为index而不是 $#address#$/index
		String esSharePath = path;
		// Shares of es data are keyed by the last path segment, for example "host/logs" gives
		// "logs"; String.split drops trailing empty parts, so "host/logs/" also gives "logs".
		if("es".equals(type)){
			String[] paths = path.split("/");
			//截取最后的index值
			esSharePath = paths[paths.length-1];
		}
		//是否进行共享项删除
		if(shareMap.containsKey(esSharePath)){
			// A failed share deletion is printed and swallowed so that cleanup rules are still
			// removed.
			try {
				//如果储存在共享项目，就立即删除
				ShareServices.deleteByResources(esSharePath, createUid,logInfo);
			} catch (ServletException e) {
				e.printStackTrace();
			}
		}
		
		//判断是否存在数据清理项
		for(String s : clearList){
			//如果删除的内容开始与删除数据清理项
			if(s.startsWith(path)){
				// Cleanup rules are matched by the full path as a prefix, so deleting "/data" also
				// removes the rule for "/data/x"; each failure is printed and the loop goes on.
				try {
					//删除数据清理项
					ClearRuleServices.deleteByDir(s, createUid,logInfo);
				} catch (ServletException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST uses the same handling as GET, including its logging of failures.
		doGet(req, resp);
	}
}
