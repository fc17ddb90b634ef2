/*
 * Saves key/value mapping rows tied to a dsId, choosing an action from the "method" parameter; it
 * is marked deprecated. Only the save action needs a session user, and it answers 401 when there
 * is none. Save splits the submitted rows into inserts (id 0) and updates, then redirects to the
 * index page with the dsId. doPost delegates to doGet, and exceptions are not caught here.
 */
package com.belratix.realTime.services.servlet;

import com.belratix.realTime.services.db.KeyValueServices;
import com.belratix.realTime.services.db.bean.KeyValueInfo;
import com.belratix.realTime.services.db.bean.UserInfo;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 数据处理匹配映射
 * 已废弃
 */
@Deprecated
public class KeyValueServlet extends HttpServlet implements Container {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(KeyValueServlet.class);

	final static String index = "index";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String method = req.getParameter("method");

		if(!StringUtils.isBlank(method)) {
			// The index method matches but does nothing, so it returns an empty response.
			if(method.equals(index)) {
			}else if(method.equals("edit")) {
				//页面跳转
				req.getRequestDispatcher("task/edit.jsp").forward(req, resp);
			}else if(method.equals("save")) {
				//页面跳转
				UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
				if(user == null) {
					resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				int dsId = Integer.valueOf(req.getParameter("dsId"));
				String[] ids = req.getParameterValues("id");
				String[] keys = req.getParameterValues("key");
				String[] values = req.getParameterValues("value");
				List<KeyValueInfo> insertList = new LinkedList<KeyValueInfo>();
				List<KeyValueInfo> updateList = new LinkedList<KeyValueInfo>();
				StringBuilder updateIds = new StringBuilder();
				// The id, key and value arrays are read by the same index, so row i is (ids[i],
				// keys[i], values[i]), and each row is stamped with dsId and the current user id.
				for(int i=0; i<ids.length; i++) {
					if(Integer.valueOf(ids[i]) == 0) {
						insertList.add(new KeyValueInfo(Integer.valueOf(ids[i]), keys[i], values[i], dsId, user.getId()));
					}else {
						updateList.add(new KeyValueInfo(Integer.valueOf(ids[i]), keys[i], values[i], dsId, user.getId()));
						updateIds.append(Integer.valueOf(ids[i])).append(",");
					}
				}
				// updateIds is passed as a StringBuilder that still ends in a comma, for example
				// "3,9," for updated ids 3 and 9.
				KeyValueServices.save(updateIds, insertList, updateList);
				resp.sendRedirect("/keyvalue/index.jsp?dsId="+dsId);
			}else {
				// An unknown method propagates to the container, since doGet has no catch.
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
