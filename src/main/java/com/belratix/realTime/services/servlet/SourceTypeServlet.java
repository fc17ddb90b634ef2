/*
 * Serves a user's source-type definitions, choosing an action from the "method" request parameter.
 * doPost hands off to doGet, which calls do0 and, on any exception, marks the servlet's LogInfo
 * field failed, writes it and rethrows. do0 marks that same field, checks the privilege named by
 * the method itself, and then runs one branch. The save, list and deleteById branches answer with
 * JSON; checkUsed answers with "0" or "1".
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.SourceTypeServices;
import com.belratix.realTime.services.db.bean.SourceTypeInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SourceTypeServlet extends BaseServlet implements Container{
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(SourceTypeServlet.class);
	LogInfo logInfo = new LogInfo();
	/**
	 * Method-name constants matched against the request parameter.
	 */
	static final String checkUsed = "checkUsed";
	static final String list = "list";
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			do0(req,resp);
		}catch (Exception e) {
			e.printStackTrace();
			
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			throw new ServletException(e);
		}
	}
	
	private void do0(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		logMark(req,logInfo);
		String method = req.getParameter("method");
		logger.info("method="+method);
		UserInfo user1 = (UserInfo)req.getSession().getAttribute("session_userInfo"); 
		// The raw method name is used as the privilege key; a true result ends the request.
		if(super.privilegeCheck(req, resp, method)){
			return;
		}
		
		if(!StringUtils.isBlank(method)){
			if (method.equals(checkUsed)) {
				String id = req.getParameter("compId");
				String sourceType = req.getParameter("name");
				boolean r = SourceTypeServices.getFlowCompIds(sourceType, id);
				// "0" when getFlowCompIds returns true, otherwise "1".
				NodeServlet.write(resp, r?"0":"1");
			}else if(method.equals("save")){
				String id = req.getParameter("id");
				String sourceType = req.getParameter("sourceType");
				logger.info("sourceType = "+sourceType);
				
				// Parsed only to read "name" on insert, while the raw string is what gets stored;
				// invalid JSON throws here, outside the inner try, and reaches doGet.
				JSONObject sourceTypeJson = JSON.parseObject(sourceType);
				
				SourceTypeInfo s = new SourceTypeInfo();
				s.setSourceType(sourceType);
				s.setCreateUid(user1.getId());
				
				JSONObject json = new JSONObject();
				try {
					boolean r = false;
					// A blank id or "0" (after trimming) means insert; for example "12" updates
					// record 12, and " 0 " inserts.
					if(!StringUtils.isBlank(id) && !id.trim().equals("0") ){
						s.setId(Integer.valueOf(id));
						r = SourceTypeServices.updateSourceType(s, logInfo);
					}else{
						// The name comes from the JSON "name" key, or is empty when that key is
						// absent.
						if (sourceTypeJson.containsKey("name")) {
							s.setName(sourceTypeJson.getString("name"));
						}else{
							s.setName("");
						}
						r = SourceTypeServices.insert(s, logInfo);			
						
					}
					json.put("status", r);
				} catch (Exception e) {
					e.printStackTrace();
					json.put("status", false);
				}
				NodeServlet.write(resp, json.toJSONString());
			}else if(method.equals(list)){
				SourceTypeInfo info = new SourceTypeInfo();
				// The list is limited to definitions created by the current user.
				info.setCreateUid(user1.getId());
				
				List<SourceTypeInfo> list0 = SourceTypeServices.selectList(info);
				
				JSONObject json = new JSONObject();
				json.put("status", true);
				json.put("list", list0);
				
				NodeServlet.write(resp, json.toJSONString());
			}
			else if(method.equals("update") || method.equals("selectById")){
				// accepted but nothing is done and no response is written
			}
			else if(method.equals("deleteById")){
				// A bad id throws here, outside the try, so doGet handles it rather than the JSON
				// reply.
				int id = Integer.valueOf(req.getParameter("id"));
				int createUid = user1.getId();
				JSONObject json = new JSONObject();
				try {
					boolean r = SourceTypeServices.deleteById(id,createUid, logInfo);
					json.put("status", r);
				} catch (Exception e) {
					e.printStackTrace();
					json.put("status", false);
				}
				NodeServlet.write(resp, json.toJSONString());
			}
			else {
				// Unknown methods throw and are logged by doGet.
				throw new ServletException("servlet_method_not_found");
			}
			
		}
	}
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST is handled exactly as GET.
		doGet(req, resp);
	}
}
