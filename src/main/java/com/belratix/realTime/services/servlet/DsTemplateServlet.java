/*
 * Serves data source template requests: listing the current user's templates of a given type,
 * fetching one by id, and deleting one. doGet stores a per-request LogInfo on the request and
 * calls do0. do0 requires a logged-in session user, checks the privilege for the method, then
 * dispatches on the method parameter. Replies are JSON strings written through NodeServlet.write.
 * Exceptions are logged through LogUtils and rethrown wrapped in ServletException; doPost
 * delegates to doGet.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.DsTemplateServices;
import com.belratix.realTime.services.db.bean.DsTemplateInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * 数据源模板
 */
public class DsTemplateServlet extends BaseServlet implements Container {
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(DsTemplateServlet.class);
	LogInfo logInfo = new LogInfo();
	
	/**
	 * 查询模板列表
	 */
	static final String selectTemplates = "selectTemplates";
	
	/**
	 * 处理接收到的GET请求 ，包含trycatch，本方法调用do0
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		LogInfo logInfo = new LogInfo();
		// The LogInfo travels with the request under its class name, so concurrent requests on the
		// shared servlet do not mix their logs.
		req.setAttribute(LogInfo.class.getName(), logInfo);
		try {
			do0(req, resp);
		} catch (Exception e) {
			e.printStackTrace();
			
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			// Wrapping and rethrowing leaves the error response to the container after the failure
			// has been logged.
			throw new ServletException(e);
		}
	}

	/**
	 * 对接收到的请求进行处理，包含执行CRUD操作的路由，
	 * 进行相应的CRUD服务调用，并将调用的结果反馈给客户端
	 * 1.拦截客户端传输过来的请求息
	 * 2.对请求做相关的处理
	 * 3.调用相关的CRUD
	 * 4.将结果反馈回去给客户端
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	private void do0(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		LogInfo logInfo = (LogInfo) req.getAttribute(LogInfo.class.getName());
		BaseServlet.logMark(req, logInfo);
		
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		// Login is checked before the method is read, so anonymous requests are only redirected.
		if (user == null) {
			resp.sendRedirect("/login.jsp");
			return;
		}
		
		//路由
		String method = req.getParameter("method");
		logger.info("method=" + method);

		String parMethod = method;
		// Only selectTemplates is mapped, to "select"; selectById and deleteById are checked under
		// their own names.
		if (selectTemplates.equals(method)) {
			parMethod = "select";
		}
		
		if (super.privilegeCheck(req, resp, parMethod)) {
			return;
		}
		
		// A missing method parameter makes method.equals throw, and doGet logs and rethrows it; a
		// name matching no branch writes an empty response.
		if (method.equals(selectTemplates)) {
			String type = req.getParameter("type");
			List<DsTemplateInfo> list = DsTemplateServices.selectList(user.getId(), type);
			JSONArray json = new JSONArray();
			// A null or empty list yields "[]", and each entry exposes only id and name.
			if (CollectionUtils.isNotEmpty(list)) {
				for (DsTemplateInfo temp : list) {
					JSONObject item = new JSONObject();
					item.put("id", temp.getId());
					item.put("name", temp.getName());
					json.add(item);
				}
			}
			logger.error("模板返回的串！== selectTemplates json.toJSONString() = "+json.toJSONString());
			NodeServlet.write(resp, json.toJSONString());
		}
		else if (method.equals("selectById")) {
			// A missing or non-numeric id throws NumberFormatException here.
			int id = Integer.valueOf(req.getParameter("id"));
			DsTemplateInfo dsInfo = DsTemplateServices.selectById(id);
			
			JSONObject json = new JSONObject();
			json.put("status", true);
			// The empty-string default makes "not found" and "not permitted" look identical:
			// status true with an empty dsInfo.
			json.put("dsInfo", "");
			// user 1 may read any template, as in selectTemplates and deleteById; others only their own
			if (dsInfo != null && (user.getId() == 1 || String.valueOf(user.getId()).equals(dsInfo.getCreateUid()))) {
				json.put("dsInfo", dsInfo);
			}
			NodeServlet.write(resp, json.toJSONString());
		}
		/* 根据传入的id来删除数据源模板 */
		else if(method.equals("deleteById")){
			UserInfo userInfo = (UserInfo) req.getSession().getAttribute("session_userInfo");
			DsTemplateInfo info = new DsTemplateInfo();
			info.setId(Integer.valueOf(req.getParameter("id")));
			// The session user's id goes into createUid alongside the template id, so the service
			// receives both values.
			info.setCreateUid(userInfo.getId()+"");
			boolean r = DsTemplateServices.deleteById(info, logInfo);
			// The delete result becomes the log status, and the entry is written here because this
			// path does not pass through doGet's catch.
			logInfo.setStatus(r);
			
			LogUtils.write(logInfo);
			
			JSONObject json = new JSONObject();
			// Status "0" means the delete succeeded and "1" means it did not.
			json.put("status", r ? "0" : "1");
			NodeServlet.write(resp, json.toJSONString());
		}
	}
	
	/**
	 * 用doGet实现doPost
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST is routed exactly like GET.
		doGet(req, resp);
	}
}
