/*
 * Serves a logged-in user's share records, choosing an action from the "method" request parameter.
 * doPost hands off to doGet, which creates a LogInfo for this request and stores it as a request
 * attribute; do0 reads it back and passes it to each ShareServices call. do0 first requires a
 * session user, then a privilege check under a mapped method name, and then runs one branch. Those
 * branches forward to JSPs, redirect, or write JSON or a "0"/"1" string. Any exception reaching
 * doGet is recorded in that LogInfo with status false, written, and rethrown as a
 * ServletException.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.ShareServices;
import com.belratix.realTime.services.db.bean.ShareInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ShareServlet extends BaseServlet implements Container{
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(ShareServlet.class);
	/**
	 * Compared with the method parameter so that a cancel request is checked against the "save"
	 * privilege.
	 */
	static final String cancel = "cancel";
	LogInfo logInfo = new LogInfo();
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// A new LogInfo for each request, stored under a key built from the class name so do0 can
		// read the same object back.
		LogInfo logInfo = new LogInfo();
		req.setAttribute(ShareServlet.class.getName() + ".logInfo", logInfo);
		try {
			do0(req,resp);
		}catch (Exception e) {
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			e.printStackTrace();
			throw new ServletException(e);
		}
	}
	
	private void do0(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Works only when called through doGet, which stored this attribute.
		LogInfo logInfo = (LogInfo) req.getAttribute(ShareServlet.class.getName() + ".logInfo");
		logMark(req,logInfo);
		String method = req.getParameter("method");
		logger.info("method="+method);
		UserInfo user = (UserInfo)req.getSession().getAttribute("session_userInfo"); 
		// A missing session user is redirected to the login page before any privilege check or
		// branch runs.
		if(user == null){
			resp.sendRedirect("/login.jsp");
			return;
		}
		// Privilege name: "selectById" is checked as "select" and "cancel" as "save"; every other
		// method is checked under its own name.
		String parMethod = method;
		if("selectById".equals(method)){
			parMethod = "select";
		}
		if(cancel.equals(method)){
			parMethod = "save";
		}
		
		// A true result ends the request here, with no branch run.
		if(super.privilegeCheck(req, resp, parMethod))return;
		
		// A blank method runs no branch and writes nothing.
		if(!StringUtils.isBlank(method)){
			if(method.equals("index")){//列表页
				String name = req.getParameter("name");
				String type = req.getParameter("searchType");
				String offset = req.getParameter("pager.offset");
				int offsetValue = 0;
				// Offsets of zero or below become 0, so "-5" gives 0; a non-numeric offset throws
				// NumberFormatException, which doGet logs.
				if(StringUtils.isNotBlank(offset)){
					offsetValue = Integer.valueOf(offset);
					if(offsetValue<=0){
						offsetValue = 0;
					}
				}
				ShareInfo info = new ShareInfo();
				// The list is limited to records created by the current user, and the name filter
				// is matched against resources.
				info.setCreateUid(user.getId()+"");
				info.setType(type);
				info.setResources(name);
				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);
				pm = ShareServices.selectPagerList(info,pm);
				// The filters are put back into the pager so its page links keep method, name and
				// searchType.
				pm.setParams(new HashMap<>());
				pm.getParams().put("method", method);
				if(StringUtils.isNotBlank(name)){
					pm.getParams().put("name", name);
				}
				if(StringUtils.isNotBlank(type)){
					pm.getParams().put("searchType", type);
				}
				req.setAttribute("pager", pm);
				req.getRequestDispatcher("/share/index.jsp").forward(req, resp);	
			}else if(method.equals("edit")){//编辑、添加页
				req.getRequestDispatcher("/share/edit.jsp").forward(req, resp);	
			}else if (method.equals("save")) {//添加 保存
				
				String type = req.getParameter("type");
				String resources = req.getParameter("resources");
				String shareType = req.getParameter("shareType");
				String shareUsers = req.getParameter("shareUsers");
				// A missing or non-numeric orgId throws NumberFormatException before anything is
				// saved.
				int orgId = Integer.valueOf(req.getParameter("orgId"));
				
				ShareInfo info = new ShareInfo();
				info.setType(type);
				info.setResources(resources);
				info.setShareType(shareType);
				info.setShareUsers(shareUsers);
				info.setCreateUid(user.getId()+"");
				info.setOrgId(orgId);
				
				// A sharedId of 0 leads to an insert; any other value is the id of the matching
				// share, which gets updated.
				int sharedId = ShareServices.selectAlreadyShared(info);
				JSONObject json = new JSONObject();
				if(sharedId==0){

					// On insert only, an "es" resource written as "index.type" is split in two;
					// for example "logs.app" gives resources "logs" and esType "app".
					if (info.getType().equals("es") && info.getResources().contains(".") ) {
						String[] arr =info.getResources().split("\\.");
						info.setResources(arr[0]);
						info.setEsType(arr[1]);
					}
					
					boolean status = ShareServices.insert(info, logInfo);
					
					json.put("status", status);
				}
				else{//已分享 修改
					logger.info("同类已分享，此次变更分析内容。");
					info.setId(sharedId);
					boolean status = ShareServices.update(info, logInfo);
					
					json.put("status", status);
				}
				
				NodeServlet.write(resp, json.toJSONString());
				
			}else if(method.equals("deleteById")){
				int id = Integer.valueOf(req.getParameter("id"));
				int createUid = user.getId();
				// The current user's id is passed along with the record id; the result is logged,
				// then the browser is sent back to the list.
				boolean re = ShareServices.deleteById(id,createUid, logInfo);
				logInfo.setStatus(re);
				LogUtils.write(logInfo );
				resp.sendRedirect("/share?method=index");
			}else if (method.equals("cancel")) {
				try{
					ShareInfo info = new ShareInfo();
					info.setId(Integer.valueOf(req.getParameter("id")));
					// The status value comes straight from the request; any Throwable is wrapped
					// so doGet logs it.
					info.setStatus(req.getParameter("status"));
					ShareServices.updateStatus(info,logInfo);
					resp.sendRedirect("/share?method=index");		
				}catch (Throwable e) {
					e.printStackTrace();
					throw new ServletException(e);
				}
			}else if (method.equals("update")) {//更新
				
				String id = req.getParameter("id");
				String shareType = req.getParameter("shareType");
				String shareUsers = req.getParameter("shareUsers");
				int orgId = Integer.valueOf(req.getParameter("orgId"));
				
				ShareInfo share = new ShareInfo();
				share.setId(Integer.valueOf(id));
				
				share.setShareType(shareType);
				share.setShareUsers(shareUsers);
				share.setOrgId(orgId);
				
				boolean flag = ShareServices.update(share,logInfo);
				// Writes "0" when the update succeeds and "1" when it fails.
				NodeServlet.write(resp, flag?"0":"1");
				
			}else if(method.equals("selectById")){
				String id = req.getParameter("id");
				ShareInfo shareInfo = ShareServices.selectById(Integer.valueOf(id), user.getId());
				
				JSONObject json = new JSONObject();
				json.put("status", true);
				json.put("shareInfo", shareInfo);
				
				NodeServlet.write(resp, json.toJSONString());
			}
			else{
				// Unknown methods throw; doGet records the error and wraps it again.
				throw new ServletException("servlet_method_not_found");
			}
			
		}
	}
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST is handled exactly as GET.
		doGet(req, resp);
	}
}
