/*
 * Manages a user's projects: a paged list, a check that a name is free, saving, and a guarded
 * delete. Each request needs a session user and passes privilegeCheck using the raw method name.
 * Listing and the name check are limited to projects created by the current user id. A LogInfo
 * made for each request is passed to the service calls, but it is written out only by the delete
 * branch.
 */
package com.belratix.realTime.services.servlet;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.AnalyticsServices;
import com.belratix.realTime.services.db.FlowServices;
import com.belratix.realTime.services.db.ProjectServices;
import com.belratix.realTime.services.db.bean.ProjectInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProjectServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;
	/*        method        */
	static final String exist = "exist";
	static Logger logger = Logger.getLogger(ProjectServlet.class);
	LogInfo	logInfo = new LogInfo();
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		LogInfo logInfo = new LogInfo();
		logMark(req, logInfo);//打印入参
		
		String method = req.getParameter("method");
		logger.debug("method="+method);
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		if(user==null){
			resp.sendRedirect("/login.jsp");
			return;
		}
		
		boolean flag = super.privilegeCheck(req, resp, method);
		if(flag){
			return;
		}
		
		
		if(!StringUtils.isBlank(method)){
			if(method.equals("index")){	//	分页列表
				String name = req.getParameter("name");
				String status = req.getParameter("status");
				String offset = req.getParameter("pager.offset");
				// An offset that is not a number throws. Zero or negative offsets are clamped to
				// 0.
				int offsetValue = 0;
				if(StringUtils.isNotBlank(offset)){
					offsetValue = Integer.valueOf(offset);
					if(offsetValue<=0){
						offsetValue = 0;
					}
				}

				String createUid = String.valueOf(user.getId());

				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);
				pm = ProjectServices.selectPagerList(name, createUid, pm);
				
				// The params map keeps the method and filters so the list page can rebuild its
				// paging links. Status is only put in this map and is not passed to the query.
				pm.setParams(new HashMap<String,String>());
				pm.getParams().put("method", method);
				pm.getParams().put("createUid", createUid);
				if(StringUtils.isNotBlank(name)){
					pm.getParams().put("name", name);
				}
				if(StringUtils.isNotBlank(status)){
					pm.getParams().put("status", status);
				}
				req.setAttribute("pager", pm);
				req.getRequestDispatcher("/user/project/index.jsp").forward(req, resp);
			}else if(method.equals("edit")){		//	编辑
				req.getRequestDispatcher("/user/project/edit.jsp").forward(req, resp);
			}else if(method.equals(exist)){	//	名称是否存在
				String createUid = String.valueOf(user.getId());
				String name = req.getParameter("name");
				String id = req.getParameter("id");
				ProjectInfo info = new ProjectInfo();
				logger.info("name="+name+",id="+id);
				info.setName(name);
				// When an id is given, the name counts as taken only if it belongs to a different
				// project. So editing project 5 and finding project 5 under that name replies
				// "ok". If no name is sent, nothing is written.
				if(StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name)){
					info = ProjectServices.selectExistByName(name,createUid);
					resp.getWriter().write(
					(info != null && info.getId() != Integer.parseInt(id))
					? "{\"error\":\"名称已存在!\"}" : "{\"ok\":\"名称可用!\"}");
				}else if(StringUtils.isNotBlank(name)){
					info = ProjectServices.selectExistByName(name,createUid);
					resp.getWriter().write((info == null) ? "{\"ok\":\"名称可用!\"}" : "{\"error\":\"名称已存在!\"}");
				}
			}else if(method.equals("save")){		//	保存
				String id = req.getParameter("id");
				String name = req.getParameter("name");
				String flowId = req.getParameter("flowId");
				ProjectInfo pro = new ProjectInfo();
				pro.setName(name);
				pro.setCreateUid(String.valueOf(user.getId()));
				pro.setCreateUsername(user.getUsername());
				// A non-blank id means update. Otherwise a new project is inserted, and either way
				// the browser is sent back to the list.
				if(StringUtils.isNotBlank(id)){
					pro.setId(Integer.valueOf(id));
					logger.error(pro);
					boolean r = ProjectServices.update(pro, logInfo);
					logger.error("r="+r);
				}else{
					logger.error(pro);
					int autoId = ProjectServices.insert(pro, logInfo);
					id = String.valueOf(autoId);
				}
				// A flowId, if present, is carried into the redirect.
				if(StringUtils.isNotBlank(flowId)){
					resp.sendRedirect("project?method=index&flowId="+flowId);
				}else{
					resp.sendRedirect("project?method=index");
				}
			}else if(method.equals("deleteById")){//根据项目ID删除项目信息
				// A missing id parameter fails here with a NullPointerException.
				int id = Integer.valueOf(req.getParameter("id").toString());
				//判断项目是否与流程挂钩
				boolean usedByFlow = FlowServices.selectByProjectId(id);
				if(usedByFlow){
					resp.setContentType("text/html;charset=utf-8");
					//关联了其他流程
					resp.getWriter().write("<script>alert('该项目关联了其他流程,不能删除');location.href='project?method=index';</script>");
					return;
				}else{
					//判断项目是否关联了Hbase分析
					boolean usedByAnalytics = AnalyticsServices.selectByProjectId(id);
					if(usedByAnalytics){
						resp.setContentType("text/html;charset=utf-8");
						//关联了Hbase分析
						resp.getWriter().write("<script>alert('该项目关联了Hbase分析,不能删除');location.href='project?method=index';</script>");
						return;
					}else{
						//执行删除
						boolean re = ProjectServices.deleteById(id, user.getId(), logInfo);
						// Only a delete that gets past both checks records its result in the log.
						logInfo.setStatus(re);
						LogUtils.write(logInfo);
						resp.sendRedirect("project?method=index");
						return;
					}
				}
			}else{
				// An unknown method that is not blank fails. A blank method gives an empty
				// response.
				throw new ServletException("servlet_method_not_found");
			}
		}
		
		
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(req, resp);
	}

}
