/*
 * Lists, edits, saves and deletes task groups according to the method parameter. index pages
 * TaskGroupServices results filtered by name and forwards them to the list page, while edit only
 * forwards to the edit page. save and deleteById change the database and redirect back to index. A
 * blank method does nothing and an unknown one throws.
 */
package com.belratix.realTime.services.servlet.deprecated;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.TaskGroupServices;
import com.belratix.realTime.services.db.bean.TaskGroupInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.servlet.Container;
import com.belratix.realTime.services.servlet.DatasourceServlet;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * 描述: 任务组接口
 * 
 */
@Deprecated
public class TaskGroupServlet extends HttpServlet implements Container {

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(TaskGroupServlet.class);

	static final String index = "index";

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String method = req.getParameter("method");
		logger.info("method=" + method);
		if (StringUtils.isBlank(method)) {

		}else if(method.equals(index)){
			String name = req.getParameter("name");
			String status = req.getParameter("status");
			String offset = req.getParameter("pager.offset");
			int offsetValue = 0;
			if (StringUtils.isNotBlank(offset)) {
				// Offsets at or below zero become 0. No page size is set here, so whatever
				// PagerModel holds by default applies.
				offsetValue = Integer.valueOf(offset);
				if (offsetValue <= 0) {
					offsetValue = 0;
				}
			}
		
			PagerModel pm = new PagerModel();
			pm.setOffset(offsetValue);
			
			TaskGroupInfo info=new TaskGroupInfo();
			// Only name filters the query. status is just copied into the pager params, along with
			// name and method, so the list page receives them back.
			info.setName(name);
			pm = TaskGroupServices.selectPagerList(info, pm);
			pm.setParams(new HashMap<String, Object>());
			pm.getParams().put("method", method);
			if (StringUtils.isNotBlank(name))
				pm.getParams().put("name", name);
			if (StringUtils.isNotBlank(status))
				pm.getParams().put("status", status);

			req.setAttribute("pager", pm);		
			req.getRequestDispatcher("/user/taskGroup/index.jsp").forward(req, resp);
		}else if(method.equals("edit")){
			req.getRequestDispatcher("/user/taskGroup/edit.jsp").forward(req, resp);
			
		}
		else if (method.equals("save")) {
			String id = req.getParameter("id");
			String name = req.getParameter("name");
			// The session user becomes the creator, so this branch relies on a logged-in user
			// being present in session_userInfo.
			UserInfo user=(UserInfo)req.getSession().getAttribute("session_userInfo");
			TaskGroupInfo info=new TaskGroupInfo();
			info.setName(name);
			info.setCreateUid(user.getId());
			info.setCreateUsername(user.getUsername());
			logger.info(info);
			// A positive id updates that group, for example id=7. A blank, zero or negative id
			// inserts a new group instead.
			if(StringUtils.isNotBlank(id) && Integer.valueOf(id)>0){
				info.setId(Integer.valueOf(id));
				TaskGroupServices.update(info);
			}else{
				TaskGroupServices.insert(info);
			}
			resp.sendRedirect("taskGroup?method=index");	
		} 	else if (method.equals("deleteById")) {
			String id = req.getParameter("id");
			if (StringUtils.isBlank(id)) {
				throw new NullPointerException("id is null");
			}
			// The current user's uid comes from DatasourceServlet.getUid and is passed along with
			// the group id.
			TaskGroupServices.deleteById(Integer.valueOf(id), DatasourceServlet.getUid(req));
			resp.sendRedirect("taskGroup?method=index");
		}else {
			throw new ServletException("servlet_method_not_found");
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

}
