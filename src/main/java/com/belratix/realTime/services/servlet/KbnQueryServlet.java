/*
 * Serves a signed-in user's saved query records, choosing an action from the "method" request
 * parameter after a session check and a privilege check. The actions are a paged JSON list, a
 * forward to an edit page, an insert, a delete by id and a fetch by id. doPost hands every request
 * to doGet, which creates one LogInfo per request and stores it on the request so that
 * handleRequest and the service calls fill in the same record. Any exception marks that record
 * failed, writes it through LogUtils and is rethrown as a ServletException.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.KbnQueryServices;
import com.belratix.realTime.services.db.bean.KbnQueryInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class KbnQueryServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(KbnQueryServlet.class);

	LogInfo logInfo = new LogInfo();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {		
		// A fresh record is stored under the class-name key here, and handleRequest reads it back
		// under the same key.
		LogInfo logInfo = new LogInfo();
		req.setAttribute(LogInfo.class.getName(), logInfo);
		try {
			handleRequest(req, resp);
		} catch (Exception e) {
			//写日志
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		LogInfo logInfo = (LogInfo) req.getAttribute(LogInfo.class.getName());
		// The shared log record is handed to BaseServlet's logMark before the session check, so
		// even requests that are redirected to login reach it.
		logMark(req, logInfo);
		String method = req.getParameter("method");
		logger.info("method="+method);

		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		if(user == null) {
			//页面跳转
			resp.sendRedirect("/login.jsp");
			return;
		}
		String parMethod = method;
		// A true result ends the request here, and privilegeCheck is given resp so that it can
		// form any reply itself.
		if(super.privilegeCheck(req, resp, parMethod)){
			return;
		}

		// A blank or missing method matches no branch and returns with an empty response body.
		if(!StringUtils.isBlank(method)) {
			if(method.equals("index")) {
				String name = req.getParameter("name");
				String offset = req.getParameter("offset");
				int offsetValue = 0;
				if(StringUtils.isNotBlank(offset)) {
					// A non-numeric offset throws NumberFormatException, which doGet logs and
					// rethrows; a negative value such as "-5" is clamped to 0.
					offsetValue = Integer.valueOf(offset);
					if(offsetValue<=0) {
						offsetValue = 0;
					}
				}
				KbnQueryInfo info = new KbnQueryInfo();
				info.setCreateUid(user.getId());
				info.setName(name);
			
				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);
				// Pages hold five rows, and selectPagerList returns the pager that the rest of
				// this branch reads.
				pm.setPageSize(5);
				pm = KbnQueryServices.selectPagerList(info, pm);
				// The params map carries method and name, but only the four fields put at 87–91
				// reach the client.
				pm.setParams(new HashMap<String, Object>());
				pm.getParams().put("method", method);
				if(StringUtils.isNotBlank(name)) {
					pm.getParams().put("name", name);
				}
				logger.info("仪表盘知识库==="+pm.toString());
				JSONObject json = new JSONObject();
				json.put("total", pm.getTotal());
				json.put("offset", pm.getOffset());
				json.put("pagerSize", pm.getPageSize());
				json.put("list", pm.getList());
				NodeServlet.write(resp, json.toString());
			} else if(method.equals("edit")) {
				//页面跳转
				req.getRequestDispatcher("/kbnQuery/edit.jsp").forward(req, resp);
			}else if(method.equals("save")) {			
				String name = req.getParameter("query_name");
				String query = req.getParameter("query");				
				KbnQueryInfo info = new KbnQueryInfo();
				info.setName(name);
				info.setQuery(query);
				info.setCreateUid(user.getId());
				JSONObject json = new JSONObject();
				// The insert receives the shared log record, and its boolean result is sent as
				// {"status":...}.
				boolean status = KbnQueryServices.insert(info, logInfo);			
				json.put("status", status);
				NodeServlet.write(resp, json.toJSONString());
			}else if(method.equals("deleteById")) {
				// The owner id is passed along with the record id, so the delete is scoped to the
				// current user; the result marks the log record, which is written before the
				// reply.
				int id = Integer.valueOf(req.getParameter("id"));
				int createUid = user.getId();
				boolean re = KbnQueryServices.deleteById(id,createUid, logInfo);
				//写日志
				logInfo.setStatus(re);
				LogUtils.write(logInfo);
				JSONObject json = new JSONObject();
				json.put("status", re);
				NodeServlet.write(resp, json.toJSONString());
			}else if(method.equals("select")) {
				String id = req.getParameter("id");
				logger.info("id = "+id);
				if(StringUtils.isBlank(id)) {
					
				}
				// A missing or blank id still reaches Integer.valueOf and throws
				// NumberFormatException, which doGet logs and rethrows; the lookup is also scoped
				// by user id.
				KbnQueryInfo info = KbnQueryServices.selectById(Integer.valueOf(id), user.getId());
				JSONObject json = new JSONObject();
				if(info!=null){
					json.put("status", true);
					json.put("query", info.getQuery());
				}else{
					json.put("status", false);
					// When nothing is found, the reply is status false with query set to 1 rather
					// than to text.
					json.put("query", 1);
				}
				logger.info("json = "+json);
				NodeServlet.write(resp, json.toString());
			}else {
				// Unknown methods fail through doGet's catch, which logs the failure and rethrows
				// it.
				throw new ServletException("servlet_method_not_found");
			}
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}
	

}
