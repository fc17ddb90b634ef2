/*
 * Shows the history of one trigger a page at a time, but only to a logged-in user who passes the
 * privilege check and owns that trigger. Each failed check ends the request early, and POST
 * follows the same path as GET.
 */
package com.belratix.realTime.services.servlet;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.TriggerHistoryServices;
import com.belratix.realTime.services.db.TriggerServices;
import com.belratix.realTime.services.db.bean.TriggerHistoryInfo;
import com.belratix.realTime.services.db.bean.TriggerInfo;
import com.belratix.realTime.services.db.bean.UserInfo;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TriggerHistoryServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;
	
	static Logger logger = Logger.getLogger(TriggerHistoryServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String method = req.getParameter("method");
		logger.info("method="+method);
		// Without a session user, the request is redirected to the login page before the privilege
		// check or the method is looked at.
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		if(user == null) {
			resp.sendRedirect("/login.jsp");
			return ;
		}
		if (super.privilegeCheck(req, resp, method)) {
			return;// 终止往下执行， 无权限！
		}
		if (StringUtils.isBlank(method)) {
			return ;
		}
		
		if (method.equals("index")) {
			String triggerId = req.getParameter("triggerId");
			if(StringUtils.isBlank(triggerId)) {
				NodeServlet.write(resp, "triggerId is null！");
				return ;
			}else {
				// Looking the trigger up together with the user's id acts as the ownership check:
				// a null result sends the user to the 403 page.
				TriggerInfo triggerInfo = TriggerServices.selectById(Integer.valueOf(triggerId), user.getId());
				if(triggerInfo == null) {
					resp.sendRedirect("/resources/403.jsp");
					return ;
				}
			}
			
			String offset = req.getParameter("pager.offset");
			int offsetValue = 0;
			// A negative offset such as -5 is clamped to 0, and a non-numeric one throws
			// NumberFormatException.
			if (StringUtils.isNotBlank(offset)) {
				offsetValue = Integer.valueOf(offset);
				if (offsetValue <= 0) {
					offsetValue = 0;
				}
			}
	   	// 分页
			PagerModel pm = new PagerModel();
			pm.setOffset(offsetValue);
			// 检索条件
			TriggerHistoryInfo info = new TriggerHistoryInfo();
			info.setTriggerId(Integer.valueOf(triggerId));
			pm = TriggerHistoryServices.selectPagerList(info, pm);
			// triggerId is kept in the pager params alongside method, after the query has replaced
			// pm.
			pm.setParams(new HashMap<String, String>());
			pm.getParams().put("method", method);
			pm.getParams().put("triggerId", triggerId);
			
			req.setAttribute("pager", pm);
			req.getRequestDispatcher("triggerHistory/index.jsp").forward(req, resp);
		} else {
			throw new ServletException("servlet_method_not_found");
		}
	}
	
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.doGet(req, resp);
	}

}
