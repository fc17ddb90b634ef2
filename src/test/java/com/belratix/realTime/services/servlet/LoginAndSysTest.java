/*
 * Drives the deployed web app through browser sessions and checks each admin page two ways: by its
 * HTTP answer (status, redirect location, body text) and by reading the database directly. One
 * AppServer is deployed once for the class, with HDFS, and every test shares it. Rows created in
 * one test stay for the others, so each test uses its own names. Most tests start from admin(),
 * which logs in and asserts the redirect home. userWithRole builds a restricted login by saving a
 * role with chosen menu ids and then a user of it. Redirects are compared as paths through path(),
 * so the host and port of app.base never matter.
 */
package com.belratix.realTime.services.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URL;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belratix.realTime.AppServer;
import org.apache.commons.lang.StringEscapeUtils;

/** [login]: log in and out, users, organisations, roles and privileges, menus, the system tree and user groups. */
public class LoginAndSysTest {

	/**
	 * Set once in start and stopped in stop; data is not reset between tests, so a test must not
	 * rely on running first.
	 */
	static AppServer app;

	@BeforeClass
	public static void start() throws Exception {
		// withHdfs() is needed because the group test checks the /realtime directories the app
		// makes on HDFS.
		app = AppServer.deploy("login-sys", "rt_it_login_sys", true).withHdfs().start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Null when start failed before the assignment; skipping the stop then keeps a
		// NullPointerException from hiding the real failure.
		if (app != null) {
			app.stop();
		}
	}

	static String path(String location) throws Exception {
		return location == null ? null : new URL(new URL(app.base), location).getPath();
	}

	static AppServer.Browser admin() throws Exception {
		AppServer.Browser b = app.browser();
		// A good login answers with a redirect to the home page, while a bad one answers 200 with
		// the error page, as the first test shows.
		assertEquals("/index.jsp", path(b.login("admin", "admin123").location));
		return b;
	}

	/** A role holding the given menu ids, and a user (password pw) of that role; returns the user's id. */
	static int userWithRole(AppServer.Browser admin, String name, String ids) throws Exception {
		// Role save answers the new role's id in its body; trim strips surrounding whitespace
		// before the id is posted back as roleId.
		String roleId = admin.post("/role?method=save", "name", name, "ids", ids).body.trim();
		// Org 1 is the root that the organisation tree lists as "id":1.
		admin.post("/manage/user?method=save", "username", name, "password", "pw", "roleId", roleId, "orgId", "1");
		assertEquals("/manage/user", path(admin.location));
		// app.count returns the query's single number, here the user's id rather than a count. A
		// name can be used only once in the class, since the app and its data are shared.
		return app.count("select id from t_user where username=?", name);
	}

	@Test
	public void logInWithTheRightPasswordOnlyAndOut() throws Exception {
		AppServer.Browser b = app.browser();
		// A known user with a wrong password and an unknown user with the admin password must fail
		// alike. Each gets 200 with the error text, and no session is made, so /index.jsp still
		// redirects to login.
		for (String[] wrong : new String[][] { { "admin", "nope" }, { "nobody", "admin123" } }) {
			b.login(wrong[0], wrong[1]);
			assertEquals(200, b.status);
			assertTrue(b.body, b.body.contains("账号或密码错误"));
			assertEquals("/login.jsp", path(b.get("/index.jsp").location));
		}
		assertEquals("/index.jsp", path(b.login("admin", "admin123").location));
		b.get("/index.jsp");
		assertEquals(200, b.status);
		// The admin home shows the system management heading and the organisation page link.
		assertTrue(b.body, b.body.contains("系统管理") && b.body.contains("href=\"/org?method=index\""));
		// Every admin page must render its form with 200 for the super administrator.
		for (String page : new String[] { "/manage/user?method=edit&id=1", "/manage/user?method=updatePwd", "/org?method=index",
				"/role?method=index", "/role?method=edit&roleId=1", "/sys?method=index", "/sys/index.jsp", "/user/group?method=edit" }) {
			assertEquals(page, 200, b.get(page).status);
			assertTrue(page, b.body.contains("<form"));
		}
		// User 1's edit form preselects role 1, the super administrator.
		assertTrue(b.get("/manage/user?method=edit&id=1").body.contains("value=\"1\" selected>超级管理员"));
		// Logout ends the session, so the home page redirects to login again.
		assertEquals("/login.jsp", path(b.get("/manage/user?method=logout").location));
		assertEquals("/login.jsp", path(b.get("/index.jsp").location));
	}

	@Test
	public void aRoleWithoutAPagesSaveButtonGets403() throws Exception {
		AppServer.Browser admin = admin();
		// The admin reads the tree first, so the viewer's later 200 with "id":1 shows a granted
		// privilege rather than an empty answer.
		assertEquals(200, admin.get("/org?method=orgTree").status);
		assertTrue(admin.body, admin.body.contains("\"id\":1"));
		// the organisations page (140) with its select button (141) only
		userWithRole(admin, "viewer", "139,140,141");
		AppServer.Browser b = app.browser();
		assertEquals("/index.jsp", path(b.login("viewer", "pw").location));
		b.get("/index.jsp");
		// The viewer's home menu holds the page it was given but not the data source page.
		assertTrue(b.body, b.body.contains("/org?method=index") && !b.body.contains("/datasources"));
		assertEquals(200, b.get("/org?method=orgTree").status);
		assertTrue(b.body, b.body.contains("\"id\":1"));
		// newOrg is a button this role lacks. The request is sent to the 403 page, and the count
		// below shows no row was written.
		b.post("/org?method=newOrg", "pid", "1", "name", "viewerOrg");
		assertEquals("/resources/403.jsp", path(b.location));
		assertEquals(0, app.count("select count(*) from t_org where name='viewerOrg'"));

		// the groups page (152) with its select button (153) only
		userWithRole(admin, "groupViewer", "139,152,153");
		AppServer.Browser g = app.browser();
		g.login("groupViewer", "pw");
		assertEquals(200, g.get("/user/group?method=index").status);
		// Save is not among ids 152 and 153, so it is refused even though the index page opens
		// with 200.
		g.post("/user/group?method=save", "name", "viewerGroup", "total", "5", "unit", "GB");
		assertEquals("/resources/403.jsp", path(g.location));
		assertEquals(0, app.count("select count(*) from t_group where name='viewerGroup'"));
	}

	@Test
	public void aLoggedOutRequestStopsAtThePrivilegeCheck() throws Exception {
		AppServer.Browser b = app.browser();
		// Posted with no session: the privilege check must redirect to login.
		b.post("/server?method=save", "name", "ghost", "host", "127.0.0.1", "rootPwd", "pw", "sshdPort", "22", "communicatePort", "1");
		assertEquals("/login.jsp", path(b.location));
		Thread.sleep(1500); // a servlet that carried on would do so after the redirect is answered
		// No server row named ghost shows the save never ran, even after the wait.
		assertEquals(0, app.count("select count(*) from t_server where name='ghost'"));
	}

	@Test
	public void anOrganisationIsCreatedMovedAndDeleted() throws Exception {
		AppServer.Browser b = admin();
		// newOrg answers "0" on success; both organisations go under root org 1.
		assertEquals("0", b.post("/org?method=newOrg", "pid", "1", "name", "orgA").body);
		assertEquals("0", b.post("/org?method=newOrg", "pid", "1", "name", "orgB").body);
		int a = app.count("select id from t_org where name='orgA'");
		int bId = app.count("select id from t_org where name='orgB'");
		// Moves orgB under orgA by giving orgA as the new parent while keeping the name.
		assertEquals("0", b.post("/org?method=editOrg", "id", "" + bId, "editPid", "" + a, "editName", "orgB").body);
		assertEquals(a, app.count("select pid from t_org where id=?", bId));
		// fullName is rebuilt from the new chain of parents, so it ends in /orgA/orgB.
		assertTrue(((String) app.query("select fullName from t_org where id=?", bId)).endsWith("/orgA/orgB"));

		b.post("/manage/user?method=save", "username", "member", "password", "pw", "orgId", "" + bId);
		// With checkAll the listing includes users of child organisations, so member of orgB
		// appears under orgA. Without it, only orgA's own users are listed.
		b.post("/org?method=select", "id", "" + a, "checkAll", "on");
		assertTrue(b.body, b.body.contains("\"username\":\"member\""));
		assertFalse(b.post("/org?method=select", "id", "" + a).body.contains("member"));

		// orgA still has the child orgB, so deleteCheck and deleteOrg both answer "2" and keep it.
		// The leaf orgB is deleted with "0", and its user member can still be found through select
		// with id -1.
		assertEquals("2", b.post("/org?method=deleteCheck", "id", "" + a).body);
		assertEquals("2", b.post("/org?method=deleteOrg", "id", "" + a).body);
		assertEquals("0", b.post("/org?method=deleteOrg", "id", "" + bId).body);
		assertEquals(0, app.count("select count(*) from t_org where id=?", bId));
		assertTrue(b.body, b.post("/org?method=select", "id", "-1").body.contains("\"username\":\"member\""));
	}

	@Test
	public void rolesPrivilegesAreSavedOnceEachAndRolesDeletedOnlyWhenFree() throws Exception {
		AppServer.Browser b = admin();
		// The role starts with two menu ids, 139 and 140.
		String roleId = b.post("/role?method=save", "name", "editors", "ids", "139,140").body.trim();
		// Saving four ids, two of which the role already had, answers "1". The counts then show
		// four rows over four distinct menus, so no menu is stored twice.
		assertEquals("1", b.post("/sys?method=saveRolePrivilege", "roleId", roleId, "ids", "139,140,141,142").body);
		assertEquals(4, app.count("select count(*) from t_privilege where rid=?", roleId));
		assertEquals(4, app.count("select count(distinct mid) from t_privilege where rid=?", roleId));
		// The role's menu tree marks button 142 under page 140 as checked.
		assertTrue(b.get("/sys?method=menuTree&roleId=" + roleId).body.contains("\"id\":142,\"pid\":140,\"name\":\"保存\",\"url\":\"save\",\"nodeType\":\"button\",\"orderNum\":2,\"open\":true,\"checked\":true"));

		// Deleting role 1 is refused, and the answer page still lists the super administrator.
		b.get("/role?method=deleteById&id=1");
		assertTrue(b.body, b.body.contains("超级管理员"));
		int uid = userWithRole(b, "roleUser", "139");
		String userRole = "" + app.count("select roleId from t_user where id=?", uid);
		b.get("/role?method=userList&roleId=" + userRole);
		assertTrue(b.body, b.body.contains("roleUser"));
		// A role that still has a user is not deleted and answers with the in-use message.
		// cancelRole takes the role off the user, and after that the delete redirects to /role and
		// removes the role and its privilege rows.
		b.get("/role?method=deleteById&id=" + userRole);
		assertTrue(b.body, b.body.contains("正在被使用"));
		assertTrue(b.get("/role?method=cancelRole&userId=" + uid).body.contains("true"));
		assertEquals("/role", path(b.get("/role?method=deleteById&id=" + userRole).location));
		assertEquals(0, app.count("select count(*) from t_role where id=?", userRole));
		assertEquals(0, app.count("select count(*) from t_privilege where rid=?", userRole));
	}

	@Test
	public void aUserIsSavedChangesPasswordAndIsDeleted() throws Exception {
		AppServer.Browser b = admin();
		b.post("/manage/user?method=save", "username", "carol", "password", "first", "nickname", "C");
		int id = app.count("select id from t_user where username='carol'");
		String hash = (String) app.query("select password from t_user where id=?", id);
		// 32 characters, so the stored value is not the five-character plain text "first".
		assertEquals(32, hash.length());
		// Saving with an empty password keeps the stored hash and changes only the other fields.
		b.post("/manage/user?method=save", "id", "" + id, "username", "carol", "password", "", "nickname", "Carol");
		assertEquals(hash, app.query("select password from t_user where id=?", id));
		assertEquals("Carol", app.query("select nickname from t_user where id=?", id));
		// The user search matches part of a name: "caro" finds Carol.
		assertTrue(b.get("/manage/user?method=index&name=caro").body.contains("Carol"));

		AppServer.Browser c = app.browser();
		assertEquals("/index.jsp", path(c.login("carol", "first").location));
		// Each of the three updatePwd cases gets its own message: a wrong old password, two new
		// entries that differ, and success.
		assertTrue(c.post("/manage/user?method=updatePwd", "oldPwd", "bad", "password", "second", "password2", "second").body.contains("原密码错误"));
		assertTrue(c.post("/manage/user?method=updatePwd", "oldPwd", "first", "password", "second", "password2", "other").body.contains("不一致"));
		assertTrue(c.post("/manage/user?method=updatePwd", "oldPwd", "first", "password", "second", "password2", "second").body.contains("密码修改成功"));
		// The old password now fails (200 and no redirect), and the new one logs in.
		assertEquals(200, app.browser().login("carol", "first").status);
		assertEquals("/index.jsp", path(app.browser().login("carol", "second").location));

		// the user pages' copy under /hbase keeps the role it is given
		assertEquals("/hbase", path(b.post("/hbase?method=save", "username", "hbuser", "password", "pw", "roleId", "1").location));
		// The role given, 1, is the one stored.
		assertEquals(1, app.count("select roleId from t_user where username='hbuser'"));

		// User 1 cannot be deleted; the row stays.
		b.get("/manage/user?method=deleteById&id=1");
		assertEquals(1, app.count("select count(*) from t_user where id=1"));
		assertEquals("/manage/user", path(b.get("/manage/user?method=deleteById&id=" + id).location));
		assertNull(app.query("select id from t_user where id=?", id));
	}

	@Test
	public void aGroupIsSavedSearchedGivenUsersAndDeletedOnlyWhenEmpty() throws Exception {
		AppServer.Browser b = admin();
		// Each saved group also gets a directory /realtime/<name> on HDFS.
		b.post("/user/group?method=save", "name", "analysts", "total", "5", "unit", "GB");
		assertEquals("/user/group", path(b.location));
		b.post("/user/group?method=save", "name", "others", "total", "5", "unit", "GB");
		int gid = app.count("select id from t_group where name='analysts'");
		// Opens the same HDFS the app writes to, at the address from AppServer.hdfs().
		FileSystem fs = FileSystem.get(URI.create(AppServer.hdfs()), new Configuration());
		assertTrue(fs.exists(new Path("/realtime/analysts")));

		// The name search matches a part of the name, so "others" is left out.
		b.get("/user/group?method=index&name=analy");
		assertTrue(b.body, b.body.contains("analysts") && !b.body.contains("others"));

		// the system page: a user's password and groups
		b.post("/manage/user?method=save", "username", "dave", "password", "pw");
		int uid = app.count("select id from t_user where username='dave'");
		// One post on the system page saves the user's new password and group list. groupIds is
		// stored with a trailing comma, so a gid of 7 is stored as "7,".
		b.post("/sys?method=save", "type", "user", "id", "" + uid, "password", "newpw", "groupIds", "" + gid);
		assertEquals("/sys/index.jsp", path(b.location));
		assertEquals(gid + ",", app.query("select groupIds from t_user where id=?", uid));
		assertEquals("/index.jsp", path(app.browser().login("dave", "newpw").location));
		String tree = b.get("/sys?method=tree").body;
		// The sys tree puts dave under his group node, with pid equal to the group id.
		assertTrue(tree, tree.contains("\"name\":\"dave\",\"nodeType\":\"user\",\"open\":true,\"pid\":" + gid + ","));
		assertTrue(tree, tree.contains("\"name\":\"超级管理员\""));

		// A group with a member is not deleted; the answer is a script block rather than a
		// redirect.
		b.get("/user/group?method=deleteById&id=" + gid);
		assertTrue(b.body, b.body.contains("<script>"));
		// Emptying dave's groups frees the group. The next delete then redirects and removes both
		// the row and the HDFS directory.
		b.post("/sys?method=save", "type", "user", "id", "" + uid, "password", "", "groupIds", "");
		assertNotNull(app.query("select id from t_group where id=?", gid));
		assertEquals("/user/group", path(b.get("/user/group?method=deleteById&id=" + gid).location));
		assertNull(app.query("select id from t_group where id=?", gid));
		assertFalse(fs.exists(new Path("/realtime/analysts")));
	}

	@Test
	public void menusAreSavedAndDeletedOnTheMenuPage() throws Exception {
		AppServer.Browser b = admin();
		assertEquals(200, b.get("/sys?method=index").status);
		// Saving page 140 with children_name adds a button child whose url is export and whose
		// order is 4.
		b.post("/sys?method=save", "type", "page", "id", "140", "name", "组织机构", "url", "/org", "orderNum", "1",
				"children_name", "export", "buttonCode", "export", "orderNumButton", "4");
		assertEquals("/sys/menu/index.jsp", path(b.location));
		// The new button is found by its parent and its url.
		int id = app.count("select id from t_menu where pid=140 and url='export'");
		assertEquals("/sys/menu/index.jsp", path(b.get("/sys?method=deleteById&id=" + id).location));
		assertNull(app.query("select id from t_menu where id=?", id));
	}

	@Test
	public void aGroupsSpaceIsCheckedAgainstTheShippedMaximum() throws Exception {
		AppServer.Browser b = admin();
		// group_total_size in system.properties is the largest total accepted: max answers "ok"
		// and max+1 answers "error".
		int max = Integer.parseInt(app.setting("system.properties", "group_total_size"));
		assertTrue(b.body, b.get("/user/group?method=totalValidate&total=" + max).body.contains("\"ok\""));
		assertTrue(b.body, b.get("/user/group?method=totalValidate&total=" + (max + 1)).body.contains("\"error\""));
	}

	// ---- the home page's menu tree, a disabled role, names as stored ----

	@Test
	public void aModuleAddedAtSysIsAHeadingOverItsPagesInTreeOrder() throws Exception {
		AppServer.Browser b = admin();
		// The first post adds a top-level module ModX from module 114's form. The second adds the
		// page PageX under ModX.
		b.post("/sys?method=save", "type", "module", "id", "114", "name", "Ops", "top_orderNum", "6",
				"addModuleOrPage", "topModule", "children_name", "ModX", "children_orderNum", "8");
		int mod = app.count("select id from t_menu where name='ModX'");
		b.post("/sys?method=save", "type", "module", "id", "" + mod, "name", "ModX", "top_orderNum", "8",
				"addModuleOrPage", "page", "children_name", "PageX", "children_url", "/pageX", "children_orderNum", "1");
		// A fresh admin login builds the menu again. Whitespace between tags is removed so the
		// markup can be matched as one string.
		String home = admin().get("/index.jsp").body.replaceAll(">\\s+<", "><");
		// A module shows as a bold list item, followed by its pages' links with ?method=index
		// appended.
		assertTrue(home, home.contains("<li><b>ModX</b></li><li><a href=\"/pageX?method=index\">PageX</a></li>"));
		assertFalse(home, home.contains("no?method=index"));
		// The order checked is: data access heading, its data source link, system management, the
		// organisation link, then ModX with its order of 8.
		int sys = home.indexOf("<b>系统管理</b>");
		assertTrue(home, home.indexOf("<b>数据接入</b>") < home.indexOf("/datasources?method=index") && home.indexOf("/datasources?method=index") < sys
				&& sys < home.indexOf("/org?method=index") && home.indexOf("/org?method=index") < home.indexOf("<b>ModX</b>"));
	}

	@Test
	public void aDisabledRolesUserGetsNoMenusAndA403() throws Exception {
		AppServer.Browser admin = admin();
		int uid = userWithRole(admin, "offUser", "139,140,141");
		// offlineRole disables the user's role and answers true.
		assertTrue(admin.get("/role?method=offlineRole&roleId=" + app.count("select roleId from t_user where id=?", uid)).body.contains("true"));
		AppServer.Browser b = app.browser();
		// Login still succeeds, but the home page shows none of the role's menus, and a page the
		// role grants now leads to 403.
		assertEquals("/index.jsp", path(b.login("offUser", "pw").location));
		assertFalse(b.body, b.get("/index.jsp").body.contains("/org?method=index") || b.body.contains("系统管理"));
		assertEquals("/resources/403.jsp", path(b.get("/org?method=orgTree").location));
	}

	@Test
	public void aChineseRoleNameReadsBackAsChinese() throws Exception {
		AppServer.Browser b = admin();
		b.post("/role?method=save", "name", "中文角色", "ids", "139");
		// The list may HTML-escape the name, so the body is unescaped before looking for the
		// Chinese name in its table cell.
		assertTrue(b.body, StringEscapeUtils.unescapeHtml(b.get("/role?method=index").body).contains("<td>中文角色</td>"));
	}
}
