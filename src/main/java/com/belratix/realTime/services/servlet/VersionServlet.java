/*
 * Serves a paged list of version records to logged-in users. doGet gives each request a fresh
 * LogInfo held in a thread-local. process checks the session user and dispatches on the method
 * parameter. Any exception is written to the log record through LogUtils and then rethrown. Only
 * the index method produces output, forwarding a PagerModel to the history page, and doPost reuses
 * doGet.
 */
package com.belratix.realTime.services.servlet;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.VersionServices;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.VersionInfo;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VersionServlet extends BaseServlet implements Container{
	
	
	private static final long serialVersionUID = 1L;
	
	static Logger logger = Logger.getLogger(VersionServlet.class);
	
	static final String show="show";

	 //日志请求的服务Bean,初始化日志记录器所用
	LogInfo logInfo = new LogInfo();

	/**
	 * One servlet instance serves concurrent requests, so each request thread gets its own LogInfo
	 * here. doGet sets it before process and removes it in finally, so a pooled thread never
	 * carries it into the next request.
	 */
	private static final ThreadLocal<LogInfo> requestLogInfo = new ThreadLocal<LogInfo>();
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		LogInfo logInfo = new LogInfo();
		requestLogInfo.set(logInfo);
		try {
			process(req, resp);
		} catch (Exception e) {	
			logInfo.setStatus(false);
			logInfo.setError(e);			
			LogUtils.write(logInfo);
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			requestLogInfo.remove();
		}
	}

	private void process(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		logMark(req, requestLogInfo.get());
		String method = req.getParameter("method");
		logger.info("method=" + method);
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		// Without a session_userInfo attribute the request is redirected to the login page and
		// nothing else runs.
		if(user==null){
			resp.sendRedirect("/login.jsp");
			return ;
		}
		if (StringUtils.isBlank(method)) {

		} else if (method.equals("index")) {
			String name = req.getParameter("name");
			String type = req.getParameter("searchType");
			String offset = req.getParameter("pager.offset");
			int offsetValue = 0;
			if (StringUtils.isNotBlank(offset)) {
				// Offsets at or below zero clamp to 0: pager.offset=-10 gives 0, and 15 stays 15.
				// A non-numeric value throws from Integer.valueOf and is logged by doGet.
				offsetValue = Integer.valueOf(offset);
				if (offsetValue <= 0) {
					offsetValue = 0;
				}
			}
			// The query uses an empty VersionInfo, so name and searchType do not filter the list.
			// They only travel back to the page in the pager params.
			VersionInfo info = new VersionInfo();
			PagerModel pm = new PagerModel();
			pm.setOffset(offsetValue);
			pm.setPageSize(5);
			pm = VersionServices.selectPagerList(info, pm);
			pm.setParams(new HashMap<String, Object>());
			pm.getParams().put("method", method);
			if (StringUtils.isNotBlank(name)) {
				pm.getParams().put("name", name);
			}
			if (StringUtils.isNotBlank(type)) {
				pm.getParams().put("searchType", type);
			}
			req.setAttribute("pager", pm);		
			req.getRequestDispatcher("/help/history.jsp").forward(req, resp);
		} else if (method.equals("edit")) {
			
		} 
		else {
			throw new ServletException("servlet_method_not_found");
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

}
