/*
 * Handles script records chosen by "method": a paged list of the current user's scripts, the edit
 * page, save, delete and a name check. doGet puts a fresh LogInfo in a request attribute, and
 * doget0 reads it back, so both log to the same object. A session user is required, and
 * privilegeCheck runs on the raw method name. Update and delete first look the script up by id and
 * the current user's id, and redirect to a 403 page when nothing is found.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.DataCache;
import com.belratix.realTime.services.core.KeyValue;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.ScriptServices;
import com.belratix.realTime.services.db.bean.ScriptInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScriptServlet extends BaseServlet implements Container{

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(ScriptServlet.class);
	
	final static String index="index";
	final static String exist="exist";
	LogInfo logInfo=new LogInfo();
	
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException {
		// Any failure in doget0 is recorded in logInfo with status false and the error, and
		// rethrown to the container.
		LogInfo logInfo=new LogInfo();
		req.setAttribute("logInfo", logInfo);
		try {
			doget0(req, resp);
		}catch(Exception e){
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			e.printStackTrace();
			throw new ServletException(e);
		}
	}
	
	
	private void doget0(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Depends on doGet having set the "logInfo" attribute before this call.
		LogInfo logInfo=(LogInfo)req.getAttribute("logInfo");
		BaseServlet.logMark(req, logInfo);
		
		String method=req.getParameter("method");
		
		logger.debug("method="+method);
		
		UserInfo user=(UserInfo)req.getSession().getAttribute("session_userInfo");
		
		if(user==null){
			resp.sendRedirect("/login.jsp");
			return;
		}

		if(super.privilegeCheck(req, resp, method)){
			return;
		}
		
		if(StringUtils.isBlank(method)){
			return ;
		}
		if(method.equals(index)){
			String name=req.getParameter("name");
			String status=req.getParameter("status");
			String offset=req.getParameter("pager.offset");
			logger.info(name+"     "+status+"     "+offset);
			int offsetValue=0;
			if (StringUtils.isNotBlank(offset)) {
				offsetValue=Integer.valueOf(offset);
				if (offsetValue<=0) {
					offsetValue=0;
				}
			}
			PagerModel pm =new PagerModel();
			pm.setOffset(offsetValue);
			ScriptInfo param=new ScriptInfo();
			if (StringUtils.isNotBlank(status)) {
				param.setStatus(status);
			}
			// user cannot be null past the login check, so the list is always limited to scripts
			// created by the current user.
			if(user!=null){
				param.setCreateUid(user.getId()+"");
			}
			param.setName(name);
			pm=ScriptServices.selectPagerList(param, pm);
			pm.setParams(new HashMap<String, String>());
			pm.getParams().put("method", method);
			if (StringUtils.isNotBlank(name)) {
				pm.getParams().put("name", name);
			}
			if (StringUtils.isNotBlank(status)) {
				pm.getParams().put("status", status);
			}
			
			req.setAttribute("pager", pm);
			req.getRequestDispatcher("script/index.jsp").forward(req, resp);
			
		}else if(method.equals("edit")){
			
			
			req.getRequestDispatcher("script/edit.jsp").forward(req, resp);
			
		}else if(method.equals("save")){
			String id=req.getParameter("id");
			String name=req.getParameter("name");
			String version=req.getParameter("version");
			String type=req.getParameter("type");
			String scriptClassName=req.getParameter("scriptClassName");
			String status=req.getParameter("status");
			String remark=req.getParameter("remark");
			String filepath=req.getParameter("files");
			String mainFile = req.getParameter("mainFile");
			ScriptInfo info=new ScriptInfo();
			// The submitted type key becomes its display value from udcTypeList, and the first
			// match decides which field is stored. "单机shell" keeps mainFile, and any other type
			// keeps scriptClassName. If no key matches, type stays the raw key and neither field
			// is set.
			if(StringUtils.isNotBlank(type)){
				List<KeyValue > typeList = DataCache.udcTypeList;
				for (KeyValue keyValue : typeList) {
					if (keyValue.getKey().equals(type)) {
						type = keyValue.getValue();
						if ("单机shell".equals(type)) {
							info.setMainFile(mainFile);
						}else{
							info.setScriptClassName(scriptClassName);
						}
						break;
					}
				}
			}
			// Status is translated the same way but without a break, so the last matching key
			// wins. An unmatched status stays as sent.
			if (StringUtils.isNotBlank(status)) {
				List<KeyValue> typeList = DataCache.udcStatusList;
				for (KeyValue keyValue : typeList) {
					if (keyValue.getKey().equals(status)) {
						status=keyValue.getValue();
					}
				}
			}
			
			
			
			info.setName(name);
			info.setType(type);
			info.setRemark(remark);
			info.setVersion(version);
			info.setStatus(status);
			info.setFilePath(filepath);
			info.setCreateUid(String.valueOf(user.getId()));
			info.setCreateAccount(user.getUsername());
			// Builds {"inputinfo":[{"no":1,"type":...,"value":...},...]} numbered from 1. pamValue
			// is read at each pamType index, so it needs at least as many entries. Without pamType
			// the params field stays unset.
			String[] pamType = req.getParameterValues("pamType");
			String[] pamValue = req.getParameterValues("pamValue");
			JSONObject paramJson = new JSONObject();
			if(pamType != null){
				JSONArray inputJson = new JSONArray();
				paramJson.put("inputinfo", inputJson);
				for (int i = 0; i < pamType.length; i++) {
					JSONObject item = new JSONObject();
					item.put("no", i+1);
					item.put("type", pamType[i]);
					item.put("value", pamValue[i]);
					inputJson.add(item);
				}
				info.setParams(paramJson.toJSONString());
			}
			
			// A blank id or "0" inserts a new script. Any other id updates the script only if the
			// current user owns it. A non-numeric id throws.
			if(StringUtils.isBlank(id) || Integer.valueOf(id)==0){
				ScriptServices.insert(info, logInfo);
			}else{
				info.setId(Integer.valueOf(id));
				ScriptInfo scriptInfo = ScriptServices.selectById0(id, user.getId());
				if(scriptInfo == null){
					resp.sendRedirect("/resources/403.jsp");
					return;
				}else{
					ScriptServices.update(info, logInfo);
				}
			}
			resp.sendRedirect("script?method=index");
			
		}else if(method.equals("deleteById")){
			String id = req.getParameter("id");
			if(StringUtils.isBlank(id)){
				// The thrown exception reaches doGet, which logs it as a failure and rethrows it
				// wrapped.
				throw new NullPointerException("参数id不能为空！");
			}
			ScriptInfo scriptInfo = ScriptServices.selectById0(id, user.getId());
			if(scriptInfo != null){
				boolean re = ScriptServices.deleteById(Integer.valueOf(id),user.getUsername(),logInfo);
				logInfo.setStatus(re);
				LogUtils.write(logInfo);
				
				resp.sendRedirect("script?method=index");
			}else{
				resp.sendRedirect("/resources/403.jsp");
			}
			
			
		}else if(method.equals(exist)){
			String createUid=String.valueOf(user.getId());
			String name=req.getParameter("name");
			String id=req.getParameter("id");
			ScriptInfo udc = new ScriptInfo();
			logger.info("name="+name+",id="+id);
			udc.setName(name);
			// Name checks cover only the current user's scripts. With an id, a match with another
			// id is a conflict. A blank name gets an empty response.
			if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name)) {
				udc = ScriptServices.selectExistByName(name,createUid);
				
				resp.getWriter().write(udc!=null&&udc.getId()!=Integer.valueOf(id).intValue() ? "{\"error\":\"名称已存在!\"}": "{\"ok\":\"名称可用!\"}");
			}else if(StringUtils.isNotBlank(name)){
				
				udc = ScriptServices.selectExistByName(name,createUid);
				resp.getWriter().write(udc==null? "{\"ok\":\"名称可用!\"}" : "{\"error\":\"名称已存在!\"}");
				
			}
				
		}else{
			// Unknown methods throw; doGet logs the exception and rethrows it as a
			// ServletException.
			throw new ServletException("servlet_method_not_found");
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		doGet(req,resp);
		
	}

}
