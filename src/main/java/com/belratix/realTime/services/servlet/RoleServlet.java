/*
 * Handles role administration requests chosen by the "method" parameter: a paged role list, two
 * name checks, saving a role with its privilege ids, deleting, enabling or disabling a role,
 * listing a role's users and taking a user off a role. Every request needs a user in the session,
 * or it is redirected to the login page. It then has to pass a privilege check on an action name
 * derived from the method. Results go out as a forwarded JSP with a "pager" attribute, a JSON or
 * plain-text body, or a redirect. Any exception is logged and becomes a 500 if the response is not
 * yet committed.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.sys.RoleInfo;
import com.belratix.realTime.services.db.sys.PrivilegeServices;
import com.belratix.realTime.services.db.sys.RoleServices;
import com.belratix.realTime.services.db.sys.UserServices;
import com.belratix.realTime.services.servlet.bean.Unit;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RoleServlet extends BaseServlet implements Container{

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(RoleServlet.class);
	LogInfo logInfo = new LogInfo();
	
	static final String onlineRole = "onlineRole";
	static final String offlineRole = "offlineRole";
	static final String userList = "userList";
	static final String cancelRole = "cancelRole";
	static final String exist = "exist";
	static final String exist01="exist01";
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// A new LogInfo for each request; it shadows the field of the same name, so every branch
		// below writes to this local object.
		LogInfo logInfo = new LogInfo();
		BaseServlet.logMark(req, logInfo);
		try{
			String method=req.getParameter("method");
			logger.info ("method="+method);
			UserInfo user=(UserInfo)req.getSession().getAttribute("session_userInfo");
			if(user==null){
				resp.sendRedirect("/login.jsp");
				return;
			}
			// The privilege check uses an action name, not always the raw method: userList is
			// checked as select, and onlineRole, offlineRole and cancelRole as save. A true result
			// from privilegeCheck ends the request here.
			String priMethod = method;
			if(userList.equals(method)) priMethod="select";
			if(onlineRole.equals(method) || offlineRole.equals(method) || cancelRole.equals(method)) priMethod="save";
			if(super.privilegeCheck(req, resp, priMethod)){
				return;
			}
			// A blank method gets an empty response, but only after the privilege check has run.
			if(StringUtils.isBlank(method)){
				return ;
			}else if(method.equals("index")){
				String name=req.getParameter("name");
				String status=req.getParameter("status");
				String offset=req.getParameter("pager.offset");
				// A negative offset becomes 0. A non-numeric offset throws NumberFormatException,
				// which the outer catch reports as a server error.
				int offsetValue=0;
				if (StringUtils.isNotBlank(offset)) {
					offsetValue=Integer.valueOf(offset);
					if (offsetValue<=0) {
						offsetValue=0;
					}
				}
				PagerModel pm =new PagerModel();
				RoleInfo roleInfo=new RoleInfo();
				roleInfo.setName(name);
				pm.setOffset(offsetValue);
				pm=RoleServices.selectPagerList(roleInfo, pm);
				// The params map is replaced after the query, so it carries only the method and
				// the non-blank filters back to the view with the page.
				pm.setParams(new HashMap<String, String>());
				pm.getParams().put("method", method);
				if (StringUtils.isNotBlank(name)) {
					pm.getParams().put("name", name);
				}
				if (StringUtils.isNotBlank(status)) {
					pm.getParams().put("status", status);
				}
				
				req.setAttribute("pager", pm);
				req.getRequestDispatcher("/sys/role/index.jsp").forward(req, resp);
			}else if(method.equals("edit")){
				req.getRequestDispatcher("/sys/role/edit.jsp").forward(req, resp);
			}else if(method.equals(exist)){
				
				String id=req.getParameter("id");
				String name=req.getParameter("name");
				// A null name makes Pattern.matcher throw, so the outer catch reports it as a
				// server error.
				if(checkReg(name)){
					RoleInfo role;
					// With an id, a name found on a different role is a conflict, while the same
					// role keeping its name is accepted. For example, id "5" with a match whose id
					// is 7 writes the error, and a match whose id is 5 writes ok. A non-numeric id
					// throws and becomes a 500.
					if (id != null && id.length()>0 && name!=null) {
						
						role = RoleServices.decideExist(name);
						resp.getWriter().write(role!=null&&role.getId()!=Integer.parseInt(id) ? "{\"error\":\"名称已存在!\"}": "{\"ok\":\"名称使用!\"}");
						return;
					}else{
						role=RoleServices.decideExist(name);
						resp.getWriter().write(role==null? "{\"ok\":\"名称可用!\"}" : "{\"error\":\"名称已存在!\"}");
						return;
					}
				}else{
					resp.getWriter().write("{\"error\":\"只允许输入中英文字符，数字，特殊符号(_, -)!\"}");
					return;
				}
				
			}else if(method.equals(exist01)){
				/* ajax异步提交数据校验 */
				String name=req.getParameter("name");
				logger.info("name = "+name);
				if (StringUtils.isNotBlank(name)) {
					name = URLDecoder.decode(name, "utf-8");
				}
				logger.info("decode name = "+name);
				String id=req.getParameter("id");
				logger.info("ajjaja=="+name+id);
				if(checkReg(name)){
					RoleInfo role;
					role = RoleServices.decideExist(name);
					// Writes "1" when no role has the name and "0" when one does and no id is
					// given. With an id, the answer depends on whether the match is that same
					// role. A name that fails checkReg also gets "0".
					if (role==null) {
						resp.getWriter().write("1");
						return;
					}else if (role!=null && StringUtils.isBlank(id)) {
						resp.getWriter().write("0");
						return;
					}else if(StringUtils.isNotBlank(id)){
						// The ids are compared as strings, so id "05" against a role with id 5
						// writes "0".
						if (String.valueOf(role.getId()).equals(id)) {
							resp.getWriter().write("1");
							return;
						}else {
							resp.getWriter().write("0");
						}
					}
				}else{
					resp.getWriter().write("0");
					return;
				}
			}else if(method.equals("save")){
				String name=req.getParameter("name");
				if (StringUtils.isNotBlank(name)) {
					name = URLDecoder.decode(name, "utf-8");
				}
				String roleId=req.getParameter("roleId");
				String ids=req.getParameter("ids");
				RoleInfo role=new RoleInfo();
				role.setName(name);
				// A saved role always gets status "y". Without a roleId it is inserted with org
				// "1"; otherwise the role with that id is updated.
				role.setStatus("y");
				if(StringUtils.isBlank(roleId)){
					role.setOrgId("1");
					RoleServices.insert(role, logInfo);
				}else{
					role.setId(Integer.valueOf(roleId));
					RoleServices.update(role, logInfo);
				}
				// Privileges are written only for a non-blank ids list. For roleId "1", a fixed
				// list is appended to the submitted ids, so "3,4" becomes "3,4,48,54,...,163".
				if (StringUtils.isNotBlank(ids)) {
					if("1".equals(roleId)){
						ids=ids+",48,54,57,136,155,156,157,158,159,160,161,162,163";
					}
					PrivilegeServices.insert(role.getId() + "", ids, logInfo);
				}
				// The response body is the role id as plain text.
				resp.getWriter().write(String.valueOf(role.getId()));
			}else if(method.equals("deleteById")){
				resp.setContentType("text/html;charset=utf-8");
				// A missing id throws at toString and a non-numeric one at valueOf; both end in
				// the 500 handler.
				int id=Integer.valueOf(req.getParameter("id").toString());
				//id:1为特殊id值
				if (id==1) {
					logInfo.setStatus(false);
					logInfo.setHttp_message("该角色为超级管理员,不允许删除");
					LogUtils.write(logInfo);
					resp.getWriter().write("<script>alert('该角色为超级管理员,不允许删除');location.href='role?method=index';</script>");
					return;
				}
				// A role is deleted only when no user holds it. The result of deleteById becomes
				// the logged status.
				List<UserInfo> list=UserServices.selectByRoleId(req.getParameter("id"));
				if (list.size()==0) {
					logInfo.setStatus(RoleServices.deleteById(id, logInfo));
					LogUtils.write(logInfo);
					resp.sendRedirect("role?method=index");
				}else{
					resp.getWriter().write("<script>alert('该角色正在被使用,不允许删除');location.href='role?method=index';</script>");
				}
			}else if (method.equals(onlineRole) || method.equals(offlineRole)) {
				String roleId = req.getParameter("roleId");
				JSONObject json = new JSONObject();
				// onlineRole sets status "y" and offlineRole sets "n". The reply is
				// {"status":true} or {"status":false}, and it is also false when roleId is blank.
				if(StringUtils.isNotBlank(roleId)){
					RoleInfo info = new RoleInfo();
					info.setId(Integer.valueOf(roleId));
					if (method.equals(onlineRole)) {
						info.setStatus("y");
					} else {
						info.setStatus("n");
					}
					boolean re = RoleServices.updateStatus(info, logInfo);
					if (re) {
						json.put("status", true);
						NodeServlet.write(resp, json.toJSONString());
					} else {
						json.put("status", false);
						NodeServlet.write(resp, json.toJSONString());
					}
				}else{
					json.put("status", false);
					NodeServlet.write(resp, json.toJSONString());
				}
			}else if(method.equals(userList)){
				
				String roleId = req.getParameter("roleId");
				String roleName = req.getParameter("roleName");
				// A blank roleId is only logged, and the client gets an empty response.
				if(StringUtils.isBlank(roleId)){
					logger.error("roleId is null ~!_!~");
					return;
				}
				String offset=req.getParameter("pager.offset");
				int offsetValue=0;
				if (StringUtils.isNotBlank(offset)) {
					offsetValue=Integer.valueOf(offset);
					if (offsetValue<=0) {
						offsetValue=0;
					}
				}
				PagerModel pm =new PagerModel();
				RoleInfo roleInfo=new RoleInfo();
				roleInfo.setId(Integer.valueOf(roleId));
				pm.setOffset(offsetValue);
				pm=RoleServices.selectPagerListById(roleInfo, pm);
				pm.setParams(new HashMap<String, String>());
				pm.getParams().put("method", method);
				// roleName is not used in the query; it is only passed back to the view in the
				// params.
				pm.getParams().put("roleName", roleName);
				
				req.setAttribute("pager", pm);
				req.getRequestDispatcher("/sys/role/userList.jsp").forward(req, resp);
			}else if(method.equals(cancelRole)){
				String userId = req.getParameter("userId");
				JSONObject json = new JSONObject();
				if(StringUtils.isNotBlank(userId)){
					// Updates the given user's role through UserServices, passing the session
					// user's name. The JSON reply has the same status shape as onlineRole.
					boolean re = UserServices.updateRoleId(Integer.valueOf(userId), user.getUsername(), logInfo);
					if(re){
						json.put("status", true);
						NodeServlet.write(resp, json.toJSONString());
					}else{
						json.put("status", false);
						NodeServlet.write(resp, json.toJSONString());
					}
				}else{
					json.put("status", false);
					NodeServlet.write(resp, json.toJSONString());
				}
			}else{
				// Unknown methods throw here, and the catch below turns that into a 500.
				throw new ServletException("servlet_method_not_found");
			}
			
			
		}catch(Exception e){
			logger.error("role request failed, method=" + req.getParameter("method"), e);
			// Forwards, writes and redirects may already have committed the response, and
			// sendError is allowed only before that.
			if(!resp.isCommitted()){
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	
	private boolean checkReg(String name) {
		Pattern pattern = Pattern.compile("^[0-9a-zA-Z\\u4e00-\\u9fa5\\w\\-]+$");
		Matcher matcher = pattern.matcher(name);
		boolean flag = matcher.matches();
		logger.debug("允许输入中英文字符，数字，特殊符号(_, -)=====" + flag);
		return flag;
	}


	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}
	
	
	/**
	 * Prints the used share of used plus remaining as a percent: 275500979972 / 1460371146500
	 * rounds half-up to 0.1887, shown as "18.87%". It then prints 2.4 rounded to scale 0, which is
	 * 2.
	 */
	public static void main(String[] args) {
		
		
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);
		long Used = 275500979972l;
		long Remaining = 1184870166528l;
		double ff = new BigDecimal(Double.valueOf(Used)).divide(
				new BigDecimal(Double.valueOf(Used)
						+ Double.valueOf(Remaining)), 4, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		System.out.println(nf.format(ff));

		
		long b0 = 1023;
		long b = 1024;
		long kb = b * b;
		long mb = b * b * b;
		long gb = b * b * b * b;
		long pb = b * b * b * b * b;

		System.out.println(new BigDecimal("2.4").setScale(0,
				BigDecimal.ROUND_HALF_UP));
		
	}
	/**
	 * Divides size by the largest power of 1024 not above it, rounding up to two decimals, then
	 * appends the unit. Here kb holds 1024², mb holds 1024³ and so on. For example, 1536 falls in
	 * the Unit.KB branch and gives 1.5, and 1025 gives 1.01 because of ROUND_UP. Sizes of 1024⁶ or
	 * more come back as the bare number.
	 */
	private static String cacl(long size) {
		
		BigDecimal f = new BigDecimal(size);
		BigDecimal m = null;
		
		Unit unit = null;

		long b = 1024;
		long kb = b * b;
		long mb = b * b * b;
		long gb = b * b * b * b;
		long tb = b * b * b * b * b;
		long pb = b * b * b * b * b * b;

		if (size < b) {
			//B
			unit = Unit.B;
			m = new BigDecimal(1);
		}else if (size < kb) {
			//KB
	
			unit = Unit.KB;
			m = new BigDecimal(b);
		}else if (size < mb) {
			
			//MB
			unit = Unit.MB;
			m = new BigDecimal(kb);
			
		}else if (size < gb) {
			
			//GB
			unit = Unit.GB;
			m = new BigDecimal(mb);
		}else if (size < tb) {
			
			//TB
			unit = Unit.TB;
			m = new BigDecimal(gb);
		}else if (size < pb) {
			

			//PB
			unit = Unit.PB;
			m = new BigDecimal(tb);
		}else {
			
			//过大
			return size+"";
		}
		
		

		BigDecimal r = f.divide(m, 2, BigDecimal.ROUND_UP);

		return r.floatValue()+unit.toString();
	}

}
