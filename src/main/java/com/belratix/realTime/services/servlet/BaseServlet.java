/*
 * Provides the login and button-privilege check shared by servlets, plus a helper that fills an
 * operation log record from a request. privilegeCheck maps the request method onto a privilege
 * name and some servlet paths onto others. It then looks the result up in the per-path button
 * lists stored in the session. It returns true only after redirecting to the login or 403 page, so
 * callers must stop when it does. logMark copies the URL, the parameters with password values
 * masked, the session IP and the user into a LogInfo, with defaults elsewhere.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.sys.RoleInfo;
import com.belratix.realTime.utils.ArrayUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 权限验证前置servlet <br>
 * 
 ******************************* 
 */
public class BaseServlet extends HttpServlet implements Container{

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(BaseServlet.class);

	public  boolean privilegeCheck(HttpServletRequest req, HttpServletResponse resp, String method) throws ServletException, IOException {
		//登录验证
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		if(user==null){
			resp.sendRedirect("/login.jsp");
			return true;
		}

		//权限验证
		String uri = req.getRequestURI();
		StringBuffer url = req.getRequestURL();
		String servletPath = req.getServletPath();

		// Admin users skip every button check and leave session_pagePrivilegeBtns unchanged.
		if(user.getRoleId().equals(RoleInfo.adminRole)){
			return false;
		}
		
		if(method==null){
			method = "";
		}
		// menuTree, and any method containing exist such as existName, pass for any logged-in
		// user.
		if("menuTree".equals(method)||method.contains("exist")){
			return false;
		}
		
		// The method is folded into select, save or delete in this order, and contains is used.
		// For example, batchdelete becomes delete and saveAll becomes save. A name holding both
		// index and save becomes select, which then no longer matches save.
		if(method.contains("index")||"templates".equals(method)||"edit".equals(method)
				||"getHdfsStatus".equals(method)||"getPamShow".equals(method)
				||"testLink".equals(method)
				||"getMenus".equals(method)||"hdfsList".equals(method)){
			method = "select";
		}
		
		if(method.contains("save")||"update".equals(method)||"insertNew".equals(method)||"ajaxSave".equals(method)
				||"sendFlow".equals(method)||"useThissTemplate".equals(method)||"activa".equals(method)){
			method = "save";
		}

		if(method.contains("delete")){
			method = "delete";
		}
		//es服务接口jsp格式文件，若当前servlet是/es接口，则method为以下几个的转为selec校验
		if(
				"/es".equals(uri)
				&&(
						"esColumnsByTableName".equals(method) 
						|| "esTableByIndex".equals(method)
						|| "esTemplateChange".equals(method)
						|| "esTemplateList".equals(method)
						|| "esIndexSearchList".equals(method)
						|| "indexTree".equals(method)
						)
				){
			// uri is the full request URI, so these names become select only when it equals /es
			// exactly.
			method = "select";
		}
		
		//触发历史页按触发器页的权限校验
		if(servletPath.contains("triggerHistory")){
			servletPath = "/user/trigger";
		}
		
		if(servletPath.contains("ajaxServer")){
			servletPath = "/server";
		}
		if(servletPath.contains("/manage/user")){
			servletPath="/org";
		}
		
		// The session maps each servlet path to the privilege names allowed on it; without this
		// map the user is sent to 403.
		Map<String, List<String>> pageBtns = (Map<String, List<String>>) req.getSession().getAttribute("session_userPrivilegeBtns");

		// <Path, Button_key> 按钮对应个服务器上的 权限contextRoot
		logger.debug("uri="+ uri + ",url="+url+ ",servletPath="+servletPath+ ",method="+method+",pageBtns="+pageBtns);
		if(MapUtils.isEmpty(pageBtns)){
			logger.error("ERROR_PAGE_403!");
			req.getSession().setAttribute("session_pagePrivilegeBtns", "");//用于前台页面控制显示
			resp.sendRedirect("/resources/403.jsp");
			return true;
		}

		List<String> btns = pageBtns.get(servletPath);

		// 页面没有在权限表中配置按钮时跳过权限校验
		if (CollectionUtils.isEmpty(btns)) {
			// A path absent from the map, or mapped to an empty list, is not restricted and leaves
			// session_pagePrivilegeBtns as it was.
			return false;
		}

		boolean find = false;
		if (btns != null) {
			for (String s : btns) {
				if (s.equals(method)) {
					find = true;
					break;
				}
			}
		}

		if (!find) {
			req.getSession().setAttribute("session_pagePrivilegeBtns", "");//用于前台页面控制显示
			logger.error("ERROR_PAGE_403!");
			resp.sendRedirect("/resources/403.jsp");
			return true;
		}

		// On success the page's full button list, as a string from ArrayUtils.toString, is kept in
		// the session so the page can show or hide buttons.
		String btnStr = ArrayUtils.toString(btns);
		req.getSession().setAttribute("session_pagePrivilegeBtns", btnStr);//用于前台页面控制显示
		
		return false;
	}

	/**
	 * 记录日志
	 * @param req
	 * @param logInfo
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void logMark(HttpServletRequest req, LogInfo logInfo) throws ServletException, IOException {

		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		String method = req.getParameter("method");
		StringBuffer url = req.getRequestURL();
		String qs = req.getQueryString();

		String paramJson = "";
		String urlQs = url.toString() + (qs == null ? "" : "?" + qs);
		Map<String, Object> params =  req.getParameterMap();
		JSONObject obj = new JSONObject();
		Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,Object> item = it.next();
			String key = item.getKey();
			// getParameter yields only the first value of a repeated parameter, so the logged JSON
			// holds one value per key.
			String v = req.getParameter(key);

			//密码类参数不记录原值
			if("password".equals(key)||"password2".equals(key) || "oldPwd".equals(key)  || "rootPwd".equals(key) ){//record logInfo message
				v="******";
			}

			obj.put(key, v);
		}
		paramJson = obj.toJSONString();


		//去除不需要的log
		if (StringUtils.isNotBlank(urlQs)){
			// Trigger save requests are logged without their parameters.
			if (urlQs.contains("/user/trigger?method=save")) {
				paramJson = "";
			}
		}


		// The IP comes from the session attribute session_userIp, not from the request.
		logInfo.setIp((String) req.getSession().getAttribute("session_userIp"));
		if(user!=null){//未登录时不记录操作人
			logInfo.setUid(user.getId());
			logInfo.setUsername(user.getUsername());
		}
		logInfo.setUrl(urlQs);
		logInfo.setTag(req.getMethod());
		logInfo.setOp_name(method);
		logInfo.setParam_json(paramJson);

		//默认值
		logInfo.setSocket_json("无");
		logInfo.setSocket_message("无");
		logInfo.setStatus(true);
		logInfo.setHttp_message("无");
		logInfo.setError(null);


		logInfo.setSql("无");


		// URLs containing /upgradeApi or properties never mark the entry failed; elsewhere a
		// missing user marks it failed unless the method is doLogin.
		if(StringUtils.isNotBlank(urlQs) && (urlQs.contains("/upgradeApi") || urlQs.contains("properties"))){
			//远程升级接口不检测session合法性
			//查看properties也不检测session合法性
		}else{
			if(user==null&&!"doLogin".equals(method)){//登录操作本身不算失效
				logInfo.setStatus(false);
				logInfo.setHttp_message("登录已经失效！");
			}
		}
	}

}
