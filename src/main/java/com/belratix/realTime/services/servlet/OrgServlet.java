/*
 * Handles requests for the organisation tree: listing the users of one org, building the tree,
 * checking and doing deletes, and creating or editing nodes. doGet puts a LogInfo on the request
 * under the LogInfo class name, and do0 reads it back so that the service calls fill one shared
 * log record. do0 needs a session user, turns the "method" parameter into a privilege name for
 * BaseServlet.privilegeCheck, and then branches on the method. Replies are JSON for reads and
 * short status codes for changes. Any exception is logged as a failure and thrown again as a
 * ServletException.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.sys.OrgInfo;
import com.belratix.realTime.services.db.sys.OrgServices;
import com.belratix.realTime.services.db.sys.UserServices;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OrgServlet extends BaseServlet implements Container {
	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(OrgServlet.class);
	LogInfo logInfo = new LogInfo();
	
	/*        method        */
	static final String select = "select";
	static final String orgTree = "orgTree";
	static final String newOrg = "newOrg";
	static final String editOrg = "editOrg";
	static final String deleteCheck = "deleteCheck";
	static final String deleteOrg = "deleteOrg";
	
	/**
	 * A fresh LogInfo is made for each request and set as a request attribute before do0 runs,
	 * because do0 reads it from there and not from the field. On any exception the record is
	 * marked failed, written out and wrapped, so failures always reach the log.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		LogInfo logInfo = new LogInfo();
		req.setAttribute(LogInfo.class.getName(), logInfo);
		try {
			do0(req, resp);
		} catch (Exception e) {
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			e.printStackTrace();
			throw new ServletException(e);
		}
		
		
	}

	private void do0(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, SQLException {
		LogInfo logInfo = (LogInfo) req.getAttribute(LogInfo.class.getName());
		logMark(req, logInfo);//打印入参
		String method = req.getParameter("method");
		logger.info("method="+method);
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		if(user==null){
			resp.sendRedirect("/login.jsp");
			return;
		}	
		
		//权限验证
		String parMethod = method;
		// Several methods share one privilege name: select and orgTree are checked as "select",
		// newOrg and editOrg as "save", and deleteCheck and deleteOrg as "delete". Any other
		// method, such as "index", is checked under its own name.
		if(select.equals(method)||orgTree.equals(method)){
			parMethod = select;
		}
		if(newOrg.equals(method)||editOrg.equals(method)){
			parMethod = "save";
		}
		if(deleteCheck.equals(method)||deleteOrg.equals(method)){
			parMethod = "delete";
		}
		boolean flag = super.privilegeCheck(req, resp, parMethod);
		// A true result means privilegeCheck has already answered the request, so nothing more may
		// be written here.
		if(flag){
			return;
		}
		
		if(!StringUtils.isBlank(method)){
			if(method.equals("index")){
				req.getRequestDispatcher("/sys/org/index.jsp").forward(req, resp);
			}else if(method.equals(select)){
				String id = req.getParameter("id");
				String checkAll = req.getParameter("checkAll");
				String searchName = req.getParameter("searchName");
				String roleId = req.getParameter("newSelect");
				
				logger.info("checkAll = "+checkAll);
				logger.info("searchName == "+searchName);
				logger.info("roleId == "+roleId);
				if(StringUtils.isBlank(id)){
					logger.error("id is null !!!!!!!!!");
				}
				
				//页面特权
				String btns = (String)req.getSession().getAttribute("session_pagePrivilegeBtns");
				// Both flags start true and are only cleared when the session button string is
				// non-blank and lacks the word, so a missing or blank string grants save and
				// delete. The test is a substring match, so for example "save,edit" keeps isSave
				// and clears isDelete.
				boolean isSave = true;
				boolean isDelete = true;
				if(StringUtils.isNotBlank(btns)){
					if(!btns.contains("save")){
						isSave = false;
					}
				}
				if(StringUtils.isNotBlank(btns)){
					if(!btns.contains("delete")){
						isDelete = false;
					}
				}
				
				JSONObject obj=new JSONObject();
				obj.put("isSave", isSave);
				obj.put("isDelete", isDelete);
				List<UserInfo> list = new LinkedList<UserInfo>();
				
				// The id "-1" stands for the uncategorised bucket. It is given as a fake node with
				// pId 0, and its users are those with no org, filtered by role and search name.
				if("-1".equals(id)){//未分类
					obj.put("id",-1);
					obj.put("pId",0);
					obj.put("name","其他");
					obj.put("fullName","其他");
					list = UserServices.selectByOrgIdIsNull(roleId,searchName);
				}else{
					//分类信息
					OrgInfo info = new OrgInfo();
					info.setId(Integer.valueOf(id));
					info = OrgServices.selectById(info);
					obj.put("id",id);
					obj.put("pId",info.getPid());
					obj.put("name",info.getName());
					obj.put("fullName",info.getFullName());
					// With checkAll set to "on", treeByPid gathers the org ids under this node and
					// users are fetched across all of them. If no ids come back, the list stays
					// empty and no user query is made.
					if("on".equals(checkAll)){
						List<String> orgs = OrgServices.treeByPid(Integer.valueOf(id));
						if(orgs.size()>0){
							list = UserServices.selectByOrgIds(orgs,roleId,searchName);
						}
						logger.info("orgs = "+orgs);
					}else{
						list = UserServices.selectByOrgId(id,roleId,searchName);
					}
				}
				// The JSON reply holds isSave, isDelete, id, pId, name, fullName and list.
				obj.put("list", list);
				resp.getWriter().write(obj.toJSONString());
			}else if(method.equals(orgTree)){	
				logger.error("orgTree...1");
				String orgId = user.getOrgId();
				String isTree = req.getParameter("isTree");//获取树的样式
				logger.info("isTree==="+isTree);
				// If the session user has no org id, 0 is passed to OrgServices.tree as the
				// starting org.
				int orgIdVal = 0;
				if(StringUtils.isNotBlank(orgId)){
					orgIdVal = Integer.valueOf(orgId);
				}
				if(StringUtils.isBlank(isTree)){
					// A blank isTree is taken as "true". Boolean.valueOf turns any value other
					// than a case-insensitive "true" into false.
					isTree = "true";
				}
				
				//是否有保存/删除权限
				String btns = (String)req.getSession().getAttribute("session_pagePrivilegeBtns");
				boolean isSave = true;
				boolean isDelete = true;
				if(StringUtils.isNotBlank(btns)){
					if(!btns.contains("save")){
						isSave = false;
					}
				}
				if(StringUtils.isNotBlank(btns)){
					if(!btns.contains("delete")){
						isDelete = false;
					}
				}
				String json = JSONObject.toJSONString(
						OrgServices.tree(orgIdVal, Boolean.valueOf(isTree).booleanValue(), isSave, isDelete));
				logger.info(json);
				logger.error("orgTree...2");
				resp.getWriter().write(json);
				logger.error("orgTree...3");
				return;
			}else if(method.equals(deleteCheck)){//删除检测
				String orgId = req.getParameter("id");
				logger.info("deleteOrg orgId="+orgId);
				// Status codes: "2" means the node has child orgs and must not be deleted, "0"
				// means it has none, and "1" means no id was sent.
				int orgIdVal = 0;
				if(StringUtils.isNotBlank(orgId)){
					orgIdVal = Integer.valueOf(orgId);
					//判断是否有分类
					OrgInfo orgInfo = OrgServices.selectByPid(orgIdVal);
					if(orgInfo!=null){//有分类
						resp.getWriter().write("2");
					}else{//无分类
						resp.getWriter().write("0");
					}
				}else{
					resp.getWriter().write("1");
				}
			}else if(method.equals(deleteOrg)){//删除组织机构
				
				String orgId = req.getParameter("id");
				logger.info("deleteOrg orgId="+orgId);
				int orgIdVal = 0;
				if(StringUtils.isNotBlank(orgId)){
					orgIdVal = Integer.valueOf(orgId);
					//判断是否有分类
					OrgInfo orgInfo = OrgServices.selectByPid(orgIdVal);
					if(orgInfo!=null){//有分类
						resp.getWriter().write("2");
					}else{//无分类
						//删除
						boolean re = OrgServices.deleteById(orgIdVal, user.getId(), user.getUsername(), logInfo);
						// The delete result becomes the log status, and the client gets "0" if it
						// worked or "1" if it failed.
						logInfo.setStatus(re);
						LogUtils.write(logInfo);
						resp.getWriter().write(re ? "0" : "1");
					}
				}else{
					resp.getWriter().write("1");
				}
				
			}else if(method.equals(newOrg)){
				String pid = req.getParameter("pid");
				String name = req.getParameter("name");
				String nodeId = req.getParameter("addNodeId");
				logger.info("pid = "+pid);
				logger.info("name = "+name);
				logger.info("nodeId = "+nodeId);
				if(StringUtils.isBlank(nodeId)){
					// A blank addNodeId is stored as node id 0.
					nodeId = "0";
				}
				if(StringUtils.isBlank(pid)){
					throw new ServletException("pid is null!!");
				}
				//上级节点fullName
				OrgInfo param = new OrgInfo();
				param.setId(Integer.valueOf(pid));
				OrgInfo pIdInfo = OrgServices.selectById(param);
				// The full path is the parent's fullName, a slash, then the new name. For example,
				// parent "A/B" with name "C" gives "A/B/C".
				String fullName = pIdInfo.getFullName()+"/"+name;
				//新增节点
				OrgInfo info = new OrgInfo();
				info.setPid(Integer.valueOf(pid));
				info.setName(name);
				info.setFullName(fullName);
				info.setNodeId(Integer.valueOf(nodeId));
				info.setCreateAccount(user.getUsername());
				OrgServices.insert(info,logInfo);
				resp.getWriter().write("0");
			}else if(method.equals(editOrg)){
				
				String id = req.getParameter("id");
				String pid = req.getParameter("editPid");
				String name = req.getParameter("editName");
				String nodeId = req.getParameter("editNodeId");
				logger.info("nodeId = "+nodeId);
				if(StringUtils.isBlank(nodeId)){
					nodeId = "0";
				}
				// If id or editPid is missing, the reply is "1" and nothing is changed.
				if(StringUtils.isBlank(id) || StringUtils.isBlank(pid)){//id或pid为空
					resp.getWriter().write("1");
				}else{
					//上级节点fullName
					String fullName = "";
					// A pid of "0" marks a top-level node, whose fullName is just its own name
					// with no parent lookup.
					if("0".equals(pid)){
						fullName = name;
					}else{
						OrgInfo param = new OrgInfo();
						param.setId(Integer.valueOf(pid));
						OrgInfo pIdInfo = OrgServices.selectById(param);
						fullName = pIdInfo.getFullName()+"/"+name;
					}
					//更新节点
					OrgInfo info = new OrgInfo();
					info.setId(Integer.valueOf(id));
					info.setPid(Integer.valueOf(pid));
					info.setName(name);
					info.setFullName(fullName);
					info.setNodeId(Integer.valueOf(nodeId));
					// The current user's name is written to createAccount on every edit.
					info.setCreateAccount(user.getUsername());
					OrgServices.update(info,logInfo);
					resp.getWriter().write("0");
				}
			}else{
				// A method that is not blank but unknown ends in this exception, which doGet logs.
				// A blank method gets no reply at all.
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
