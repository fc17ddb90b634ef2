/*
 * Dispatches system-administration requests for organisations, roles, groups, users and the menu
 * tree, choosing the action from the "method" parameter. doPost hands off to doGet, which creates
 * a fresh LogInfo and runs do0; on any exception it records the failure in that LogInfo, writes it
 * through LogUtils and sends a 500 if the response is still uncommitted. do0 redirects to the
 * login page when the session holds no "session_userInfo", then maps the method to a privilege
 * name and asks the base class's privilegeCheck whether to stop. Read actions answer with JSON
 * from the service classes, and "save" goes to save0, which updates the current node by "type",
 * may add one child, then redirects.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.sys.GroupInfo;
import com.belratix.realTime.services.db.bean.sys.MenuInfo;
import com.belratix.realTime.services.db.bean.sys.OrgInfo;
import com.belratix.realTime.services.db.bean.sys.RoleInfo;
import com.belratix.realTime.services.db.bean.sys.UgInfo;
import com.belratix.realTime.services.db.sys.GroupServices;
import com.belratix.realTime.services.db.sys.MenuServices;
import com.belratix.realTime.services.db.sys.OrgServices;
import com.belratix.realTime.services.db.sys.PrivilegeServices;
import com.belratix.realTime.services.db.sys.RoleServices;
import com.belratix.realTime.services.db.sys.UserServices;
import com.belratix.realTime.services.util.MD5;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SysServlet extends BaseServlet implements Container {
	private static final long serialVersionUID = 1L;

	/* 日志 */
	static Logger logger = Logger.getLogger(SysServlet.class);
	/* 日志对象 */
	LogInfo logInfo = new LogInfo();

	/**
	 * 首页
	 */
	final static String index = "index";

	/**
	 * tree, select and menuTree are all checked against the "select" privilege in do0.
	 */
	final static String tree = "tree";

	final static String select = "select";

	final static String menuTree = "menuTree";

	/**
	 * deleteMenu is checked against the "delete" privilege, and saveRolePrivilege against "save".
	 */
	final static String deleteMenu = "deleteMenu";

	/**
	 * 保存权限
	 */
	final static String saveRolePrivilege = "saveRolePrivilege";

	/**
	 * Synchronized because logInfo is an instance field that is replaced per request and used by
	 * do0 and save0. Without the lock, concurrent requests on the one servlet instance would write
	 * into each other's log record. doPost goes through here as well.
	 */
	@Override
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// A new record per request, so the status and error of an earlier request do not carry
		// over.
		logInfo = new LogInfo();
		try {
			this.do0(req, resp);
		} catch (Exception e) {
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			e.printStackTrace();
			// Once a redirect, forward or written body has committed the response, sendError would
			// throw IllegalStateException, so the 500 is sent only before that point.
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 * @throws SQLException
	 */
	private void do0(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, SQLException {
		logMark(req, logInfo);
		String method = req.getParameter("method");
		logger.info("method=" + method);
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		// With no logged-in user the request is redirected and nothing else runs, not even the
		// privilege check.
		if (user == null) {
			resp.sendRedirect("/login.jsp");
			return;
		}

		// 将请求方法映射为权限校验用的方法名
		String parMethod = method;
		// For example, method=menuTree gives parMethod "select", method=deleteMenu gives "delete",
		// and method=save stays "save". Any other name passes through unchanged.
		if (SysServlet.tree.equals(method) || SysServlet.select.equals(method) || SysServlet.menuTree.equals(method)) {
			parMethod = SysServlet.select;
		}
		if (SysServlet.saveRolePrivilege.equals(method)) {
			parMethod = "save";
		}
		if (SysServlet.deleteMenu.equals(method)) {
			parMethod = "delete";
		}
		// A true result ends do0 without running any action.
		boolean needReturn = super.privilegeCheck(req, resp, parMethod);
		if (needReturn) {
			return;
		}

		// A blank method runs no action and leaves the response empty, with no error.
		if (!StringUtils.isBlank(method)) {
			if (method.equals(SysServlet.index)) {
				// 菜单首页
				req.getRequestDispatcher("/sys/menu/index.jsp").forward(req, resp);
			} else if (method.equals("save")) {
				// 保存
				save0(req, resp);
			} else if (method.equals("deleteById")) {
				// 根据id删除菜单
				String id = req.getParameter("id");
				if (StringUtils.isBlank(id)) {
					throw new NullPointerException("id is null");
				}
				// The flag passed here is false, whereas the deleteMenu action passes true when
				// deleteParent is "1".
				MenuServices.deleteMenu(id, false, logInfo);
				resp.sendRedirect("/sys/menu/index.jsp");
			} else if (method.equals(SysServlet.tree)) {
				// The organisation tree from OrgServices.treeNew is serialised, logged and written
				// as the response body.
				String json = JSONObject.toJSONString(OrgServices.treeNew());
				logger.info(json);
				resp.getWriter().write(json);
			} else if (method.equals(SysServlet.select)) {
				// id must be an integer string; a missing or non-numeric id throws
				// NumberFormatException, which doGet turns into a 500. An unknown type writes
				// nothing.
				int id = Integer.valueOf(req.getParameter("id"));
				String type = req.getParameter("type");
				if (type.equals("org")) {
					OrgInfo param = new OrgInfo();
					param.setId(id);
					resp.getWriter().write(JSON.toJSONString(OrgServices.selectById(param)));
				} else if (type.equals("role")) {
					resp.getWriter().write(JSON.toJSONString(RoleServices.selectById(id)));
				} else if (type.equals("group")) {
					resp.getWriter().write(JSON.toJSONString(GroupServices.selectById(Integer.valueOf(id))));
				} else if (type.equals("user")) {
					resp.getWriter().write(JSON.toJSONString(UserServices.selectById(id)));
				} else if (type.equals("module")) {
					// module, page and button all read the same menu record by id.
					resp.getWriter().write(JSON.toJSONString(MenuServices.selectById(id)));
				} else if (type.equals("page")) {
					resp.getWriter().write(JSON.toJSONString(MenuServices.selectById(id)));
				} else if (type.equals("button")) {
					resp.getWriter().write(JSON.toJSONString(MenuServices.selectById(id)));
				}
			} else if (method.equals(SysServlet.menuTree)) {
				String roleId = req.getParameter("roleId");
				// An absent roleId gives 0, so MenuServices.tree(0) is called; roleId=7 gives
				// tree(7).
				int roleIdVal = 0;
				if (StringUtils.isNotBlank(roleId)) {
					roleIdVal = Integer.valueOf(roleId);
				}
				String json = JSONObject.toJSONString(MenuServices.tree(roleIdVal));
				resp.getWriter().write(json);
			} else if (method.equals(SysServlet.deleteMenu)) {
				// ids goes to MenuServices.deleteMenu as one string, and the parent flag is true
				// only when deleteParent is exactly "1".
				String ids = req.getParameter("ids");
				String deleteParent = req.getParameter("deleteParent");
				if (StringUtils.isBlank(ids)) {
					throw new NullPointerException();
				}
				logger.info("ids=" + ids + ",deleteParent=" + deleteParent);
				MenuServices.deleteMenu(ids, deleteParent.equals("1"), logInfo);
				// The body "1" signals success; failures come back as a 500 from doGet.
				resp.getWriter().write("1");
			} else if (method.equals(SysServlet.saveRolePrivilege)) {
				String roleId = req.getParameter("roleId");
				String ids = req.getParameter("ids");
				if (StringUtils.isBlank(roleId)) {
					throw new NullPointerException();
				}
				// Only roleId is required; ids is passed to PrivilegeServices.insert even when
				// blank.
				PrivilegeServices.insert(roleId, ids, logInfo);
				resp.getWriter().write("1");
			} else {
				// Unknown method names throw a ServletException, which doGet reports as a 500.
				throw new ServletException("servlet_method_not_found");
			}
		}
	}

	/**
	 * 保存
	 * 
	 * @param req
	 * @param resp
	 * @throws IOException
	 * @throws ServletException
	 */
	private void save0(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		// 当前节点id
		int id = Integer.valueOf(req.getParameter("id"));
		// 当前节点排序
		String orderNum = req.getParameter("orderNum");
		// Blank orderNum and top_orderNum default to "0", so the later Integer.valueOf calls in
		// the menu branches do not fail on them.
		if (StringUtils.isBlank(orderNum)) {
			orderNum = "0";
		}
		// 模块、导航的顶级节点排序
		String top_orderNum = req.getParameter("top_orderNum");
		if (StringUtils.isBlank(top_orderNum)) {
			top_orderNum = "0";
		}
		String type = req.getParameter("type");
		// type selects which kind of node is saved; a blank type throws before anything is
		// written.
		if (StringUtils.isBlank(type)) {
			throw new NullPointerException();
		}
		logger.info("id=" + id + ",type=" + type);
		if (type.equals("org")) {
			String addOrgOrRole = req.getParameter("addOrgOrRole");
			logger.info("addOrgOrRole=" + addOrgOrRole);
			logger.info("children_name=" + req.getParameter("children_name"));

			// 保存当前节点
			OrgInfo currentNode = new OrgInfo();
			currentNode.setId(id);
			currentNode.setName(req.getParameter("name"));
			// DatasourceServlet.getLoginAccount supplies the account recorded on the update and on
			// any new child.
			currentNode.setUpdateAccount(DatasourceServlet.getLoginAccount(req));
			OrgServices.update(currentNode, logInfo);

			// A child is added only when children_name is filled. A checked addOrgOrRole box (sent
			// as "on") makes it a sub-organisation with pid equal to id; otherwise it becomes a
			// role whose orgId is this organisation's id as a string.
			if (StringUtils.isNotBlank(req.getParameter("children_name"))) {
				// 添加子节点
				if ("on".equals(addOrgOrRole)) {
					// 组织
					OrgInfo childrenNode = new OrgInfo();
					childrenNode.setName(req.getParameter("children_name"));
					childrenNode.setPid(id);
					childrenNode.setCreateAccount(DatasourceServlet.getLoginAccount(req));
					OrgServices.insert(childrenNode, logInfo);
				} else {
					// 角色
					RoleInfo roleInfo = new RoleInfo();
					roleInfo.setName(req.getParameter("children_name"));
					roleInfo.setOrgId(String.valueOf(id));
					RoleServices.insert(roleInfo, logInfo);
				}
			}
		} else if (type.equals("role")) {
			logger.info("username=" + req.getParameter("username"));
			// 保存当前节点
			RoleInfo currentRole = new RoleInfo();
			currentRole.setId(id);
			currentRole.setName(req.getParameter("name"));
			currentRole.setDesc(req.getParameter("desc"));
			currentRole.setStatus(req.getParameter("status"));
			RoleServices.update(currentRole, logInfo);

			// Filling username also creates a user under this role, using username as both login
			// and nickname.
			if (StringUtils.isNotBlank(req.getParameter("username"))) {
				UserInfo userInfo = new UserInfo();
				userInfo.setNickname(req.getParameter("username"));
				userInfo.setUsername(req.getParameter("username"));
				userInfo.setPassword(req.getParameter("password"));
				userInfo.setRoleId(String.valueOf(id));
				String[] groupIds = req.getParameterValues("groupIds");
				StringBuilder ids = new StringBuilder();
				// Each selected groupIds value is appended with a trailing comma, so 3 and 5 give
				// "3,5,", and none gives an empty string.
				for (int i = 0; groupIds != null && i < groupIds.length; i++) {
					ids.append(groupIds[i]).append(",");
				}
				userInfo.setGroupIds(ids.toString());
				UserServices.insert(userInfo, logInfo);
			}
		} else if (type.equals("group")) {
			// 保存当前节点
			GroupInfo param = new GroupInfo();
			param.setId(id);
			param.setName(req.getParameter("name"));
			GroupServices.update(param);

			// 新增账号
			if (StringUtils.isNotBlank(req.getParameter("children_name"))) {
				UserInfo userInfo = new UserInfo();
				userInfo.setUsername(req.getParameter("children_name"));
				userInfo.setPassword(req.getParameter("children_password"));
				UserServices.insert(userInfo, logInfo);
				UgInfo ugInfo = new UgInfo();
				// The binding takes the uid from userInfo after UserServices.insert has run,
				// paired with this group's id.
				ugInfo.setUid(userInfo.getId());
				ugInfo.setGid(id);
				GroupServices.bindUG(ugInfo);
			}
		} else if (type.equals("user")) {
			UserInfo userInfo = new UserInfo();
			userInfo.setId(id);
			userInfo.setUsername(req.getParameter("username"));
			userInfo.setPassword(req.getParameter("password"));
			userInfo.setPassword2(req.getParameter("password"));
			String[] groupIds = req.getParameterValues("groupIds");
			StringBuilder ids = new StringBuilder();
			for (int i = 0; groupIds != null && i < groupIds.length; i++) {
				ids.append(groupIds[i]).append(",");
			}
			userInfo.setGroupIds(ids.toString());
			// 密码为空时不修改密码
			if (!StringUtils.isNotBlank(userInfo.getPassword()) || !StringUtils.isNotBlank(userInfo.getPassword2())) {
				userInfo.setPassword(null);
				userInfo.setPassword2(null);
			}
			// 密码加密
			if (StringUtils.isNotBlank(userInfo.getPassword())) {
				userInfo.setPassword(MD5.GetMD5Code(userInfo.getPassword()));
			}
			UserServices.updatePwdAndGroupids(userInfo);
		} else if (type.equals("module")) {
			// 顶级节点的添加状态
			String addModuleOrPage = req.getParameter("addModuleOrPage");
			// 子节点排序
			String children_orderNum = req.getParameter("children_orderNum");
			if (StringUtils.isBlank(children_orderNum)) {
				children_orderNum = "0";
			}
			logger.info("addModuleOrPage=" + addModuleOrPage);
			// 保存当前节点
			MenuInfo menuInfo = new MenuInfo();
			menuInfo.setId(id);
			menuInfo.setName(req.getParameter("name"));
			// The edited module is saved with url "no" and with top_orderNum as its order, not
			// orderNum.
			menuInfo.setUrl("no");
			menuInfo.setType("module");
			menuInfo.setOrderNum(Integer.valueOf(top_orderNum));
			MenuServices.update(menuInfo, logInfo);

			// 添加子节点
			if (StringUtils.isNotBlank(req.getParameter("children_name"))) {
				// addModuleOrPage picks the child type: "topModule" adds a root module with pid 0,
				// "module" adds a sub-module under id, and anything else adds a page with
				// children_url. children_orderNum defaults to 0.
				if (addModuleOrPage.equals("topModule")) {
					// 添加顶级节点
					MenuInfo childrenMenuInfo = new MenuInfo();
					childrenMenuInfo.setName(req.getParameter("children_name"));
					childrenMenuInfo.setPid(0);
					childrenMenuInfo.setType("module");
					childrenMenuInfo.setUrl("");
					childrenMenuInfo.setOrderNum(Integer.valueOf(children_orderNum));
					MenuServices.insert(childrenMenuInfo, logInfo);
				} else if (addModuleOrPage.equals("module")) {
					// 添加模块
					MenuInfo childrenMenuInfo = new MenuInfo();
					childrenMenuInfo.setName(req.getParameter("children_name"));
					childrenMenuInfo.setPid(id);
					childrenMenuInfo.setType("module");
					childrenMenuInfo.setUrl("");
					childrenMenuInfo.setOrderNum(Integer.valueOf(children_orderNum));
					MenuServices.insert(childrenMenuInfo, logInfo);
				} else {
					// 添加页面
					MenuInfo childrenMenuInfo = new MenuInfo();
					childrenMenuInfo.setName(req.getParameter("children_name"));
					childrenMenuInfo.setPid(id);
					childrenMenuInfo.setType("page");
					childrenMenuInfo.setUrl(req.getParameter("children_url"));
					childrenMenuInfo.setOrderNum(Integer.valueOf(children_orderNum));
					MenuServices.insert(childrenMenuInfo, logInfo);
				}
			}

			// The menu branches write logInfo themselves and return to the menu page. The org,
			// role, group and user branches fall through to /sys/index.jsp without this write.
			LogUtils.write(logInfo);
			resp.sendRedirect("/sys/menu/index.jsp");
			return;
		} else if (type.equals("page")) {
			// 保存当前节点
			MenuInfo menuInfo = new MenuInfo();
			menuInfo.setId(id);
			menuInfo.setName(req.getParameter("name"));
			menuInfo.setUrl(req.getParameter("url"));
			menuInfo.setOrderNum(Integer.valueOf(orderNum));
			menuInfo.setType("page");
			MenuServices.update(menuInfo, logInfo);

			// 添加子节点
			if (StringUtils.isNotBlank(req.getParameter("children_name"))) {
				// A filled children_name adds a button under this page, with buttonCode stored as
				// its url and orderNumButton (default 0) as its order.
				String orderNumButton = req.getParameter("orderNumButton");
				if (StringUtils.isBlank(orderNumButton)) {
					orderNumButton = "0";
				}
				MenuInfo childrenMenuInfo = new MenuInfo();
				childrenMenuInfo.setName(req.getParameter("children_name"));
				childrenMenuInfo.setPid(id);
				childrenMenuInfo.setType("button");
				childrenMenuInfo.setUrl(req.getParameter("buttonCode"));
				childrenMenuInfo.setOrderNum(Integer.valueOf(orderNumButton));
				MenuServices.insert(childrenMenuInfo, logInfo);
			}

			LogUtils.write(logInfo);
			resp.sendRedirect("/sys/menu/index.jsp");
			return;
		} else if (type.equals("button")) {
			// 保存当前节点
			MenuInfo menuInfo = new MenuInfo();
			menuInfo.setId(id);
			menuInfo.setName(req.getParameter("name"));
			menuInfo.setUrl(req.getParameter("url"));
			// Uses orderNum, which is 0 when blank.
			menuInfo.setOrderNum(Integer.valueOf(orderNum));
			menuInfo.setType("button");
			MenuServices.update(menuInfo, logInfo);

			LogUtils.write(logInfo);
			resp.sendRedirect("/sys/menu/index.jsp");
			return;
		}
		// Reached after org, role, group and user saves, and for any unrecognised type, which
		// changes nothing.
		resp.sendRedirect("/sys/index.jsp");
	}

	/**
	 * POST is handled exactly like GET, including the lock on doGet.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.doGet(req, resp);
	}

}
