/*
 * Serves the analytics history pages for a logged-in user. doGet checks the session and the
 * privilege for the requested method. It then either lists history records one page at a time or
 * redirects to the analysis edit page to rerun one record. Listing first confirms that the given
 * analysis belongs to the current user, then queries with an offset from the request and the login
 * account, and hands the resulting PagerModel to a JSP. doPost delegates to doGet, so both verbs
 * behave alike.
 */
package com.belratix.realTime.services.servlet;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.AnalyticsHistoryServices;
import com.belratix.realTime.services.db.AnalyticsServices;
import com.belratix.realTime.services.db.bean.AnalyticsHistoryInfo;
import com.belratix.realTime.services.db.bean.AnalyticsInfo;
import com.belratix.realTime.services.db.bean.UserInfo;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 数据分析历史 <br>
 * 
 ******************************* 
 */
public class AnalyticsHistoryServlet extends BaseServlet implements Container{

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(AnalyticsHistoryServlet.class);

	static final String index = "index";
	static final String run = "run";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String method = req.getParameter("method");
		logger.debug("method="+method);
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		if(user==null){
			resp.sendRedirect("/login.jsp");
			return;
		}

		//权限验证
		String parMethod = method;
		// Rerunning a record needs the same privilege as saving, so "run" is checked as "save",
		// while method itself stays "run" for the dispatch below.
		if(run.equals(method)){
			parMethod = "save";
		}
		// privilegeCheck returns true once it has already redirected, so nothing more may be
		// written to the response.
		if(super.privilegeCheck(req, resp, parMethod)){
			return;
		}
		
		if (StringUtils.isBlank(method)) {
			return;
		}
		// 首页
		if (method.equals(index)) {
			String anaId = req.getParameter("anaId");

			// 查询这个分析数据源是否是当前登录账号所拥有，如果不是页面提示无权限访问。
			// anaId=anaId&pager.offset=0 具体地址上会有这个参数的。
			boolean flag = true; // 如果有权限查看为true
			if (StringUtils.isNotBlank(anaId)) {
				AnalyticsInfo anaInfo = AnalyticsServices.selectById(anaId, user.getId());
				// selectById also takes the user id, so a null result means the analysis is
				// missing or not owned by this user; the 403 page is forwarded and flag stops the
				// listing.
				if (anaInfo == null) {
					flag = false;
					req.getRequestDispatcher("/resources/403.jsp").forward(req, resp);
				}
			}
			if (flag) {
				String offset = req.getParameter("pager.offset");
				int offsetValue = 0;
				if (StringUtils.isNotBlank(offset)) {
					// A non-numeric offset throws NumberFormatException; zero and negative values
					// end up as 0, e.g. -10 becomes 0.
					offsetValue = Integer.valueOf(offset);
					if (offsetValue <= 0) {
						offsetValue = 0;
					}
				}

				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);

				AnalyticsHistoryInfo param = new AnalyticsHistoryInfo();
				if (StringUtils.isNotBlank(anaId)) {
					param.setAnaId(Integer.valueOf(anaId));
				}
				param.setCreateAccount(DatasourceServlet.getLoginAccount(req));
				pm = AnalyticsHistoryServices.selectPagerList(param, pm);

				// Replaces the params of the returned pager with a fresh map holding only
				// method=index.
				pm.setParams(new HashMap());
				pm.getParams().put("method", method);

				req.setAttribute("pager", pm);
				req.getRequestDispatcher("analytics/anaHistoryIndex.jsp").forward(req, resp);
			}
		} else if (method.equals(run)) {// 跳转到分析编辑页运行
			String id = req.getParameter("id");
			String anaId = req.getParameter("anaId");
			// A missing parameter is concatenated as the text null, e.g. anaId absent and id 5
			// gives analytics/edit.jsp?id=null&historyId=5.
			resp.sendRedirect("analytics/edit.jsp?id=" + anaId + "&historyId=" + id);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		 this.doGet(req, resp);
	}
	
}
