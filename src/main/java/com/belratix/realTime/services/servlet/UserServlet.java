/*
 * Handles login, logout, password change and user administration, choosing the action from the
 * "method" parameter. Login and logout run without a session. Every other action needs the
 * session_userInfo attribute; updatePwd is open to any logged-in user, and the listing, edit, save
 * and delete actions run only after privilegeCheck lets them pass. doLogin replaces the session
 * and fills it with a reduced user copy, the client address, and the menus and buttons built by
 * loadPrivileges.
 */
package com.belratix.realTime.services.servlet;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.sys.DataCategoryTree;
import com.belratix.realTime.services.db.bean.sys.MenuInfo;
import com.belratix.realTime.services.db.bean.sys.RoleInfo;
import com.belratix.realTime.services.db.sys.MenuServices;
import com.belratix.realTime.services.db.sys.OrgServices;
import com.belratix.realTime.services.db.sys.RoleServices;
import com.belratix.realTime.services.db.sys.UserServices;
import com.belratix.realTime.services.servlet.bean.Unit;
import com.belratix.realTime.services.util.MD5;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Login/logout and user management, mapped at /manage/user (its button privileges are those of
 * /org, see BaseServlet). doLogin fills the session attributes every other servlet relies on.
 */
public class UserServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(UserServlet.class);

	static final String doLogin = "doLogin";
	static final String logout = "logout";
	/**
	 * change one's own password: oldPwd, password, password2
	 */
	static final String updatePwd = "updatePwd";

	static final String page_login = "/login.jsp";
	static final String page_password = "/manage/user/password.jsp";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// On any exception the log record is marked failed with the error, written, and the
		// exception is rethrown as a ServletException.
		LogInfo logInfo = new LogInfo();
		try {
			do0(req, resp, logInfo);
		} catch (Exception e) {
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	private void do0(HttpServletRequest req, HttpServletResponse resp, LogInfo logInfo) throws ServletException, IOException {
		logMark(req, logInfo);
		String method = req.getParameter("method");
		logger.info("method=" + method);

		// Checked before the session lookup because both must work for a client with no logged-in
		// user.
		if (doLogin.equals(method)) {
			doLogin(req, resp, logInfo);
			return;
		}
		if (logout.equals(method)) {
			LogUtils.write(logInfo);
			req.getSession().invalidate();
			resp.sendRedirect(page_login);
			return;
		}

		// Set only by doLogin; null means the client is not logged in, or the session was
		// invalidated or expired.
		UserInfo user = (UserInfo) req.getSession().getAttribute(session_userInfo);
		if (user == null) {
			resp.sendRedirect(page_login);
			return;
		}
		if (StringUtils.isBlank(method)) {
			resp.sendRedirect("/manage/user?method=index");
			return;
		}
		// everybody may change his own password
		if (updatePwd.equals(method)) {
			updatePwd(req, resp, user, logInfo);
			return;
		}
		// A true result ends the request here; the actions below run only when it returns false.
		if (super.privilegeCheck(req, resp, method)) {
			return;
		}

		if (method.equals(index)) {
			String name = req.getParameter("name");
			String offset = req.getParameter("pager.offset");
			// A blank offset means the first page and a negative one is clamped, e.g. -20 becomes
			// 0; a non-numeric one throws NumberFormatException.
			int offsetValue = 0;
			if (StringUtils.isNotBlank(offset)) {
				offsetValue = Integer.valueOf(offset);
				if (offsetValue <= 0) {
					offsetValue = 0;
				}
			}
			PagerModel pm = new PagerModel();
			pm.setOffset(offsetValue);
			pm = UserServices.selectPagerList(name, pm);
			// Replacing params makes the pager links carry the method and, when given, the name
			// filter on to the next page.
			pm.setParams(new HashMap<String, String>());
			pm.getParams().put("method", method);
			if (StringUtils.isNotBlank(name)) {
				pm.getParams().put("name", name);
			}
			req.setAttribute("pager", pm);
			req.getRequestDispatcher("/manage/user/index.jsp").forward(req, resp);
		} else if (method.equals(edit)) {
			String id = req.getParameter("id");
			if (StringUtils.isNotBlank(id)) {
				req.setAttribute("info", UserServices.selectById(Integer.valueOf(id)));
			}
			// choices for the role and organisation fields
			PagerModel roles = new PagerModel();
			// A page size of 1000 lets one call fill the role choices; roles past the first 1000
			// are not offered.
			roles.setPageSize(1000);
			req.setAttribute("roles", RoleServices.selectPagerList(new RoleInfo(), roles).getList());
			List<DataCategoryTree> orgs = OrgServices.tree(0, false, true, true);
			List<DataCategoryTree> realOrgs = new LinkedList<DataCategoryTree>();
			for (DataCategoryTree org : orgs) {
				// Entries with an id of 0 or below are kept out of the organisation choices.
				if (org.getId() > 0) {
					realOrgs.add(org);
				}
			}
			req.setAttribute("orgs", realOrgs);
			req.getRequestDispatcher("/manage/user/edit.jsp").forward(req, resp);
		} else if (method.equals(save)) {
			String id = req.getParameter("id");
			String password = req.getParameter("password");
			UserInfo info = new UserInfo();
			info.setUsername(req.getParameter("username"));
			info.setPassword(password);
			info.setNickname(req.getParameter("nickname"));
			info.setEmail(req.getParameter("email"));
			// blank: the role/organisation stays as it is (NULL for a new user)
			info.setRoleId(StringUtils.trimToNull(req.getParameter("roleId")));
			info.setOrgId(StringUtils.trimToNull(req.getParameter("orgId")));
			info.setUpdateAccount(user.getUsername());
			// A blank id inserts; otherwise the id must be numeric, and a blank password picks
			// updateNotUpdataPassword instead of update.
			if (StringUtils.isNotBlank(id)) {
				info.setId(Integer.valueOf(id));
				if (StringUtils.isNotBlank(password)) {
					UserServices.update(info, logInfo);
				} else {
					UserServices.updateNotUpdataPassword(info, logInfo);
				}
			} else {
				UserServices.insert(info, logInfo);
			}
			resp.sendRedirect("/manage/user?method=index");
		} else if (method.equals(deleteById)) {
			resp.setContentType("text/html;charset=utf-8");
			int id = Integer.valueOf(req.getParameter("id"));
			// user 1 is the built-in admin
			if (id == 1) {
				// The refusal is logged as failed and answered with a script that alerts and
				// returns to the listing; the content type set above covers this HTML output.
				logInfo.setStatus(false);
				logInfo.setHttp_message("该用户为超级管理员,不允许删除");
				LogUtils.write(logInfo);
				resp.getWriter().write("<script>alert('该用户为超级管理员,不允许删除');location.href='/manage/user?method=index';</script>");
				return;
			}
			UserServices.deleteById(id, logInfo);
			resp.sendRedirect("/manage/user?method=index");
		} else {
			throw new ServletException(servlet_method_not_found);
		}
	}

	/**
	 * Checks username and the MD5 of password against t_user. On success fills the session and
	 * redirects to /index.jsp; otherwise forwards back to /login.jsp with attribute "message".
	 */
	private void doLogin(HttpServletRequest req, HttpServletResponse resp, LogInfo logInfo) throws ServletException, IOException {
		String username = req.getParameter("username");
		String password = req.getParameter("password");
		UserInfo u = null;
		// A blank username or password skips the lookup, so u stays null and the failure branch
		// answers; only the username is trimmed.
		if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
			u = UserServices.selectByAccount(username.trim());
		}
		// The MD5 hex of the typed password is compared ignoring case, so stored upper-case hex
		// matches too; an unknown user, a missing hash and a wrong password all get one message.
		if (u == null || u.getPassword() == null || !MD5.GetMD5Code(password).equalsIgnoreCase(u.getPassword())) {
			logInfo.setStatus(false);
			logInfo.setHttp_message("账号或密码错误");
			LogUtils.write(logInfo);
			req.setAttribute("message", "账号或密码错误！");
			req.setAttribute("username", username);
			req.getRequestDispatcher(page_login).forward(req, resp);
			return;
		}

		// The session copy carries no password.
		UserInfo sessionUser = new UserInfo();
		sessionUser.setId(u.getId());
		sessionUser.setUsername(u.getUsername());
		sessionUser.setNickname(u.getNickname());
		sessionUser.setEmail(u.getEmail());
		sessionUser.setGroupIds(u.getGroupIds());
		// callers compare roleId with equals() and parse orgId with Integer.valueOf()
		sessionUser.setRoleId(u.getRoleId() == null ? "" : u.getRoleId());
		sessionUser.setOrgId(StringUtils.isBlank(u.getOrgId()) ? "0" : u.getOrgId());

		// Invalidating any earlier session before creating a new one drops attributes from before
		// login and gives the client a new session id.
		HttpSession oldSession = req.getSession(false);
		if (oldSession != null) {
			oldSession.invalidate();
		}
		HttpSession session = req.getSession(true);
		session.setAttribute(session_userInfo, sessionUser);
		loadPrivileges(session, sessionUser.getRoleId());
		session.setAttribute(session_userIp, getIp(req));
		session.setAttribute(session_afterUserInfo, String.valueOf(u.getId()));

		logInfo.setUid(u.getId());
		logInfo.setUsername(u.getUsername());
		logInfo.setIp(getIp(req));
		logInfo.setStatus(true);
		LogUtils.write(logInfo);
		resp.sendRedirect("/index.jsp");
	}

	/**
	 * Puts the role's privileges into the session: session_userPrivilegeBtns maps a page's servlet
	 * path (its menu url without query, with a leading "/") to the op codes of the role's buttons
	 * under that page; session_userPrivilegeMenus is the List<MenuInfo> of the modules and pages the
	 * role may see (with their ancestors), in menu order. The admin role gets every menu, a disabled role none.
	 */
	private static void loadPrivileges(HttpSession session, String roleId) throws ServletException {
		List<MenuInfo> all = MenuServices.selectList();
		List<MenuInfo> granted;
		RoleInfo role = StringUtils.isBlank(roleId) ? null : RoleServices.selectById(Integer.valueOf(roleId));
		// The admin role is matched on the id string alone, so it gets every menu even if its role
		// row has status "n".
		if (RoleInfo.adminRole.equals(roleId)) {
			granted = all;
		} else if (role != null && !"n".equals(role.getStatus())) {
			granted = MenuServices.selectByRoleId(role.getId());
		} else {
			granted = new LinkedList<MenuInfo>();
		}
		Map<Integer, MenuInfo> byId = new HashMap<Integer, MenuInfo>();
		for (MenuInfo m : all) {
			byId.put(m.getId(), m);
		}

		Map<String, List<String>> pageBtns = new HashMap<String, List<String>>();
		for (MenuInfo m : granted) {
			// Only a button whose parent is a page with a url counts; e.g. button url " add "
			// under page url "role?method=index" puts "add" once under "/role", however often it
			// is granted.
			MenuInfo page = byId.get(m.getPid());
			if ("button".equals(m.getType()) && StringUtils.isNotBlank(m.getUrl()) && page != null
					&& "page".equals(page.getType()) && StringUtils.isNotBlank(page.getUrl())) {
				String path = servletPath(page.getUrl());
				List<String> btns = pageBtns.get(path);
				if (btns == null) {
					btns = new LinkedList<String>();
					pageBtns.put(path, btns);
				}
				if (!btns.contains(m.getUrl().trim())) {
					btns.add(m.getUrl().trim());
				}
			}
		}

		Set<Integer> visible = new HashSet<Integer>();
		for (MenuInfo m : granted) {
			MenuInfo current = m;
			// visible.add returns false for an id already collected, so the walk stops at an
			// ancestor reached before and cannot loop on a pid cycle; a pid with no menu ends it
			// too.
			while (current != null && visible.add(current.getId())) {
				current = byId.get(current.getPid());
			}
		}
		List<MenuInfo> menus = new LinkedList<MenuInfo>();
		// Walking all keeps menu order; buttons are left out here, yet they already made their
		// page and its ancestors visible.
		for (MenuInfo m : all) {
			if (visible.contains(m.getId()) && !"button".equals(m.getType())) {
				menus.add(m);
			}
		}

		session.setAttribute(session_userPrivilegeBtns, pageBtns);
		session.setAttribute(session_userPrivilegeMenus, menus);
	}

	/**
	 * "role?method=index" -> "/role"
	 */
	private static String servletPath(String url) {
		String path = url.trim();
		if (path.indexOf('?') >= 0) {
			path = path.substring(0, path.indexOf('?'));
		}
		return path.startsWith("/") ? path : "/" + path;
	}

	private static String getIp(HttpServletRequest req) {
		String ip = req.getHeader("X-Forwarded-For");
		// The first X-Forwarded-For entry is used when the header is present and not "unknown",
		// e.g. "a, b" gives "a"; otherwise the socket's remote address is used.
		if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
			return ip.split(",")[0].trim();
		}
		return req.getRemoteAddr();
	}

	/**
	 * Changes the logged-in user's password after checking oldPwd; forwards to the password page
	 * with attribute "message" (without oldPwd and password, just to the page).
	 */
	private void updatePwd(HttpServletRequest req, HttpServletResponse resp, UserInfo user, LogInfo logInfo) throws ServletException, IOException {
		String oldPwd = req.getParameter("oldPwd");
		String password = req.getParameter("password");
		String password2 = req.getParameter("password2");
		// Read again because the session copy holds no password.
		UserInfo current = UserServices.selectByAccount(user.getUsername());
		String message;
		// A submitted form sends empty strings rather than null, so only a visit without these
		// parameters takes this branch.
		if (oldPwd == null && password == null) {
			// only the form is asked for
			req.getRequestDispatcher(page_password).forward(req, resp);
			return;
		}
		// The old password is checked first, so a wrong one is reported even when the new ones
		// also differ.
		if (current == null || StringUtils.isBlank(oldPwd) || current.getPassword() == null
				|| !MD5.GetMD5Code(oldPwd).equalsIgnoreCase(current.getPassword())) {
			message = "原密码错误！";
		} else if (StringUtils.isBlank(password) || !password.equals(password2)) {
			message = "新密码为空或两次输入的密码不一致！";
		} else {
			current.setPassword(MD5.GetMD5Code(password));
			boolean r = UserServices.updatePwdAndGroupids(current);
			message = r ? "密码修改成功！" : "密码修改失败！";
		}
		// True only when the success text was chosen, so a failed update is logged as failed.
		logInfo.setStatus("密码修改成功！".equals(message));
		logInfo.setHttp_message(message);
		LogUtils.write(logInfo);
		req.setAttribute("message", message);
		req.getRequestDispatcher(page_password).forward(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * A size in bytes in readable units, e.g. 1536 -> "1.5KB" (rounded up to 2 decimals); sizes of
	 * 1024^6 or more come back as the bare number.
	 */
	public static String cacl(long size) {
		BigDecimal f = new BigDecimal(size);
		BigDecimal m = null;
		Unit unit = null;

		// The bounds are powers of 1024: kb holds 1024^2, the first size shown in MB, and each
		// branch divides by the bound below its own.
		long b = 1024;
		long kb = b * b;
		long mb = kb * b;
		long gb = mb * b;
		long tb = gb * b;
		long pb = tb * b;

		if (size < b) {
			unit = Unit.B;
			m = new BigDecimal(1);
		} else if (size < kb) {
			unit = Unit.KB;
			m = new BigDecimal(b);
		} else if (size < mb) {
			unit = Unit.MB;
			m = new BigDecimal(kb);
		} else if (size < gb) {
			unit = Unit.GB;
			m = new BigDecimal(mb);
		} else if (size < tb) {
			unit = Unit.TB;
			m = new BigDecimal(gb);
		} else if (size < pb) {
			unit = Unit.PB;
			m = new BigDecimal(tb);
		} else {
			return size + "";
		}

		// Rounds up to two decimals, e.g. 1025 / 1024 becomes 1.01, and floatValue drops trailing
		// zeros, so 2048 gives 2.0 and 0 gives 0.0 before the unit.
		BigDecimal r = f.divide(m, 2, BigDecimal.ROUND_UP);
		return r.floatValue() + unit.toString();
	}

}
