/*
 * Deploys the app into embedded Jetty through AppServer and checks its start-up: both connection
 * pools open, anonymous requests go to the login page, the first-run install works over HTTP, and
 * a rejected licence file sends pages to the expiry page. Each test deploys its own folder, and
 * the @After hook stops whatever server was started.
 */
package com.belratix.realTime.services.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.belratix.realTime.AppServer;

/** The program's start: StartListener, the login filter, the first-run install and the licence. */
public class StartTest {

	AppServer app;

	@After
	public void stop() throws Exception {
		// app stays null when deploy or start throws before the assignment, and then there is
		// nothing to stop.
		if (app != null) {
			app.stop();
		}
	}

	@Test
	public void anInstalledAppOpensBothPools() throws Exception {
		app = AppServer.deploy("start-pools", "rt_it_start", true).start();
		Class<?> druid = app.appClass("com.belratix.realTime.services.db.DruidSingle");
		for (String pool : new String[] { "dds", "ddsPhoenix" }) {
			// The pools are read by reflection from the class as the app's own loader sees it. The
			// test's own copy of DruidSingle would be a separate class with separate static
			// fields.
			java.lang.reflect.Field f = druid.getDeclaredField(pool);
			f.setAccessible(true);
			Object ds = f.get(null);
			assertTrue(pool, ds != null && (Boolean) ds.getClass().getMethod("isInited").invoke(ds));
		}
	}

	@Test
	public void anonymousPagesEndAtTheLoginPage() throws Exception {
		app = AppServer.deploy("start-anonymous", "rt_it_start", true).start();
		AppServer.Browser b = app.browser();
		// Only the path of the Location header is compared, so the host and port do not matter.
		assertEquals("/login.jsp", new java.net.URL(b.get("/index.jsp").location).getPath());
		assertEquals("/login.jsp", new java.net.URL(b.get("/node?method=index").location).getPath());
		assertEquals(200, b.get("/login.jsp").status);
	}

	@Test
	public void theInstallMakesTheDatabaseAndMarksTheAppInstalled() throws Exception {
		String db = "rt_it_install";
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(AppServer.JDBC + AppServer.JDBC_PARAMS, "root", "")) {
			c.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + db);
			// the install asks for a password, so it runs as a user that has one
			for (String host : new String[] { "localhost", "127.0.0.1" }) {
				// The account is made for both host forms, since MySQL matches a user by the host
				// the connection comes from.
				c.createStatement().executeUpdate("CREATE USER IF NOT EXISTS 'rt_install'@'" + host + "' IDENTIFIED BY 'rt_install'");
				c.createStatement().executeUpdate("GRANT ALL ON *.* TO 'rt_install'@'" + host + "'");
			}
		}
		// deployed in a folder whose name has a space: the app finds its own files all the same
		app = AppServer.deploy("start install", db, false).start();
		AppServer.Browser b = app.browser();
		assertTrue(b.post("/install?method=checkPhoenix", "phoenix", "jdbc:phoenix:install-test").body.contains("ok"));
		b.post("/install?method=checkDb", "dbName", db, "hostname", "127.0.0.1", "port", "3306", "username", "rt_install",
				"passowrd", "rt_install", "hdfsPath", "hdfs://127.0.0.1:8020", "hdfsUserName", "realtime", "sparkUrl", "local");
		assertTrue(b.body, b.body.contains("true"));
		assertEquals("admin", app.query("select username from t_user where id=1"));
		assertEquals("true", app.setting("system.properties", "installed"));
		String url = app.setting("c3p0.properties", "druid.mysql.jdbcUrl");
		// The stored URL must keep its query separators as a plain & and not in XML-escaped form.
		assertTrue(url, url.startsWith(AppServer.JDBC + db + "?") && url.contains("&characterEncoding=") && !url.contains("&amp;"));
		// After a successful install, p3.jsp is expected to be gone from the deployed folder.
		assertFalse(new File(app.webapp, "install/p3.jsp").exists());
	}

	@Test
	public void aRefusedLicenceSendsPagesToTheExpiryPage() throws Exception {
		app = AppServer.deploy("start-licence", "rt_it_start", true);
		// Validation is on, and the licence written next does not hold a valid licence. The filter
		// must therefore send even the login page to the expiry page.
		assertEquals("true", app.setting("system.properties", "use.validateExpiry"));
		Files.write(new File(app.classes(), "darwin.licence").toPath(), "licence".getBytes());
		app.start();
		AppServer.Browser b = app.browser();
		assertEquals("/expiry.jsp", new java.net.URL(b.get("/login.jsp").location).getPath());
		assertEquals(200, b.get("/expiry.jsp").status);
	}
}
