/*
 * Runs the upgrade flow end to end against one deployed app whose darwin.home and upgrade
 * directories lie under target/it/upgrade. A local HttpServer receives the posts the app makes to
 * its peer web servers. Tests build version zips in memory with zip() and upload them through
 * upload.jsp. They then post check, backupAll, upGradeAll or restart, and verify the t_version
 * status, the backup files, the webapp and darwin-home files and system.properties. Each peer post
 * is recorded in posted, and posted(text) finds the latest match. The app, the admin browser b and
 * the peer server are shared by all tests, and settings a test changes are restored in finally
 * blocks.
 */
package com.belratix.realTime.services.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belratix.realTime.AppServer;
import com.sun.net.httpserver.HttpServer;

/**
 * The upgrade pages: a version zip uploaded, checked, backed up (mysqldump, web and back-end zips) and
 * applied, a failed upgrade rolled back from the backup, the restart; the peer API; the version history.
 */
public class UpgradeTest {

	/** The web dir is ROOT + "web": the code keeps upgrade/ beside it, as /opt/Darwin/web and /opt/Darwin/upgrade. */
	static final File ROOT = new File("target/it/upgrade");
	/**
	 * Passed as the darwin.home property before deploy. Backups zip its contents, and upgrades
	 * write the darwinApp entries into it.
	 */
	static final File DARWIN_HOME = new File(ROOT, "darwin");
	static AppServer app;
	/**
	 * Logged in once as admin in start and used by every test.
	 */
	static AppServer.Browser b;
	/** The peer web servers (bus_services hosts, on startService_web_url_port): what was posted to them. */
	static HttpServer peers;
	/**
	 * Written on the HttpServer's handler thread while tests read it, hence a copy-on-write list.
	 */
	static final List<String> posted = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		// Starts from an empty tree, so a backup or file left from an earlier run cannot satisfy
		// an assertion.
		FileUtils.deleteDirectory(ROOT);
		// Seeds the back-end file that the upgrades replace.
		write(new File(DARWIN_HOME, "lib/app.txt"), "app 1.0.0");
		System.setProperty("darwin.home", DARWIN_HOME.getAbsolutePath());
		app = AppServer.deploy("upgradeweb", "rt_it_upgrade", true);
		// Port 0 lets the system choose a free port, which is read back below for the setting.
		peers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peers.createContext("/", x -> {
			// Records the request path and the decoded form body. A length of -1 sends 200 with no
			// body.
			posted.add(x.getRequestURI() + " " + URLDecoder.decode(IOUtils.toString(x.getRequestBody(), StandardCharsets.UTF_8), "UTF-8"));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		peers.start();
		// the peers by name: the app leaves out this host's own IP (SystemProperties.getHostIp())
		app.setting("system.properties", "bus_services", "localhost:18011");
		// Written before app.start() so the app has them when it boots.
		app.setting("system.properties", "startService_web_url_port", String.valueOf(peers.getAddress().getPort()));
		app.start();
		b = app.browser().login("admin", "admin123");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
		// Stops the peer server at once, with no wait for open exchanges.
		peers.stop(0);
	}

	@Test
	public void aVersionZipIsUploadedCheckedBackedUpAndApplied() throws Exception {
		// deletelist.txt names this file, so its removal can be checked after the upgrade.
		write(new File(app.webapp, "obsolete.txt"), "old");
		// The entries are checked below: darwinWeb goes into the webapp, darwinApp into darwin
		// home, deletelist removes files, the config properties are merged, and the SQL runs. The
		// SQL breaks a line inside a column definition, and the second note contains "),(". It
		// must arrive whole.
		upload("1.0.1", "readme.txt", "V1.0.1 adds t_it_upgrade",
				"darwinWeb/upgraded.txt", "web 1.0.1",
				"darwinApp/lib/app.txt", "app 1.0.1",
				"file/deletelist.txt", "web/obsolete.txt\n",
				"config/web/system.properties", "exportExcel_max_row_size=1000\n",
				"darwin-upgrade.sql", "CREATE TABLE `t_it_upgrade` (`id` int\nNOT NULL, `note` varchar(32));\n"
						+ "INSERT INTO `t_it_upgrade` (`id`,`note`) VALUES (1,'one'),(2,'EU (a),(b)');\n");

		// check answers the version named in readme.txt and leaves the version's row in status
		// upload.
		assertEquals("V1.0.1", b.post("/manage/upgrade", "method", "check").body);
		assertEquals("upload", status("1.0.1"));
		// The peers are told to download the zip from this server's attached/upgrade/version path.
		assertTrue(posted(":" + peers.getAddress().getPort() + "/attached/upgrade/version/1.0.1.zip").startsWith("/upgradeApi?method=downLoadFile "));
		assertTrue(b.get("/manage/upgrade?method=showRemark&version=1.0.1").body.contains("V1.0.1 adds t_it_upgrade"));

		// the backup goes under the running version
		String old = (String) app.appClass("com.belratix.realTime.services.core.DataCache").getField("version").get(null);
		// backupAll answers "0" on success.
		assertEquals("0", b.post("/manage/upgrade", "method", "backupAll").body);
		assertEquals("bakstatus_success", status("1.0.1"));
		posted("/upgradeApi?method=backup");
		File bak = new File(ROOT, "upgrade/bak/" + old);
		// The backup holds a SQL dump with the t_version DDL, a zip of the webapp and a zip of
		// darwin home.
		assertTrue(FileUtils.readFileToString(new File(bak, "bak_sql.sql"), StandardCharsets.UTF_8).contains("CREATE TABLE `t_version`"));
		assertTrue(entries(new File(bak, "bak_web.zip")).contains("|WEB-INF/classes/system.properties|"));
		assertTrue(entries(new File(bak, "bak_app.zip")).contains("|lib/app.txt|"));

		assertEquals("升级成功，请点击重启服务。", b.post("/manage/upgrade", "method", "upGradeAll").body);
		// Two rows show that both the multi-line CREATE and the multi-tuple INSERT ran.
		assertEquals(2L, ((Number) app.query("select count(*) from t_it_upgrade")).longValue());
		assertEquals("EU (a),(b)", app.query("select note from t_it_upgrade where id=2"));
		assertEquals("upsuccess", status("1.0.1"));
		// The peers get a passive upgrade, then the merged properties.
		posted("/upgradeApi?method=passive");
		assertTrue(posted("/properties?method=save").contains("exportExcel_max_row_size"));
		// darwin_version is set to the new version, and darwin home's version file too.
		assertEquals("1.0.1", app.setting("system.properties", "darwin_version"));
		assertEquals("1000", app.setting("system.properties", "exportExcel_max_row_size"));
		assertTrue(new File(app.webapp, "upgraded.txt").exists());
		assertFalse(new File(app.webapp, "obsolete.txt").exists());
		assertEquals("app 1.0.1", read(new File(DARWIN_HOME, "lib/app.txt")));
		assertEquals("1.0.1", read(new File(DARWIN_HOME, "version")));
		String log = b.get("/manage/upgrade?method=showlog&version=1.0.1").body;
		// The upgrade log ends at progress 100 with status true.
		assertTrue(log, log.contains("\"_progressBar\":\"100\"") && log.contains("\"status\":true"));
	}

	/** mysqldump's exit code decides: a failed database backup answers 1 and marks the version, and a retry backs up again. */
	@Test
	public void aFailedDatabaseBackupIsReportedAndCanBeRetried() throws Exception {
		// config/web/ is an empty directory entry, and this package has no SQL.
		upload("1.0.3", "readme.txt", "V1.0.3", "config/web/", "");
		assertEquals("V1.0.3", b.post("/manage/upgrade", "method", "check").body);
		// The bad option makes the dump fail; finally clears it so later backups work.
		app.setting("system.properties", "upgrade_upmysql", "--no-such-option");
		try {
			assertEquals("1", b.post("/manage/upgrade", "method", "backupAll").body);
		} finally {
			app.setting("system.properties", "upgrade_upmysql", "");
		}
		// The version is marked with the failed-backup status, and a retry with the option cleared
		// succeeds.
		assertEquals("bakstatus_faild", status("1.0.3"));
		assertEquals("0", b.post("/manage/upgrade", "method", "backupAll").body);
		assertEquals("bakstatus_success", status("1.0.3"));
	}

	@Test
	public void aFailedUpgradeRestoresTheDatabaseAndTheFilesFromTheBackup() throws Exception {
		// no darwin-upgrade.sql: the database step fails after the files were copied
		upload("1.0.2", "readme.txt", "V1.0.2", "config/web/", "", "config/app/", "",
				"darwinWeb/login.jsp", "broken", "darwinApp/lib/app.txt", "app 1.0.2");
		assertEquals("V1.0.2", b.post("/manage/upgrade", "method", "check").body);
		assertEquals("0", b.post("/manage/upgrade", "method", "backupAll").body);
		// The version and back-end file from before the upgrade, to compare after the rollback.
		String version = app.setting("system.properties", "darwin_version");
		String appText = read(new File(DARWIN_HOME, "lib/app.txt"));
		try (Connection c = app.connect()) {
			// Changed after the dump. Getting the dumped nickname back shows the database was
			// reloaded from bak_sql.sql.
			c.createStatement().executeUpdate("update t_user set nickname='after the backup' where id=1");
		}

		// With no SQL, upGradeAll answers with the failure message.
		assertEquals("升级失败！请检查升级包。", b.post("/manage/upgrade", "method", "upGradeAll").body);
		assertEquals("管理员", app.query("select nickname from t_user where id=1"));
		// The package overwrote login.jsp; it must be back from the backup, and the 200 below
		// shows the page works.
		assertFalse(read(new File(app.webapp, "login.jsp")).equals("broken"));
		assertEquals(appText, read(new File(DARWIN_HOME, "lib/app.txt")));
		assertEquals(version, app.setting("system.properties", "darwin_version"));
		assertEquals(200, b.get("/login.jsp").status);
	}

	@Test
	public void anUploadWithoutAFileIsRefused() throws Exception {
		// An empty file name and content answer 200 with the choose-a-file message instead of a
		// redirect.
		app.upload(b, "/manage/upgrade/upload.jsp", "", new byte[0]);
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains("请选择文件。"));
	}

	@Test
	public void theRestartRunsTheRestartScript() throws Exception {
		File log = new File("target/hosts/scripts.log");
		// The scripts log is appended to, so only the part written after this length is searched.
		long before = log.length();
		// restart answers "1", and the peers are told to restart Tomcat.
		assertEquals("1", b.post("/manage/upgrade", "method", "restart").body);
		assertTrue(log.length() > before);
		assertTrue(read(log).substring((int) before).contains("restart.sh"));
		posted("/properties?method=restartTomcat");
	}

	/** The peer API as a master posts it: download the package, back up the web, then upgrade passively. */
	@Test
	public void aPeerDownloadsBacksUpAndAppliesThePackage() throws Exception {
		byte[] zip = zip("readme.txt", "V1.0.7", "config/web/", "", "darwinWeb/peer.txt", "web 1.0.7");
		// Served from the webapp, so the download URL is on this same server.
		write(new File(app.webapp, "attached/it/1.0.7.zip"), zip);
		AppServer.Browser peer = app.browser();
		// Posting as a master would: downLoadFile fetches url into attached/upgrade/version under
		// fileName, byte for byte.
		peer.post("/upgradeApi?method=downLoadFile", "url", app.base + "/attached/it/1.0.7.zip", "fileName", "1.0.7.zip");
		assertArrayEquals(zip, Files.readAllBytes(new File(app.webapp, "attached/upgrade/version/1.0.7.zip").toPath()));

		// The version before the backup; the backup directory is named after it.
		String old = app.setting("system.properties", "darwin_version");
		peer.post("/upgradeApi?method=backup");
		assertEquals("bakstatus_success", status("1.0.7"));
		assertTrue(new File(ROOT, "upgrade/bak/" + old + "/bak_web.zip").exists());

		// passive applies the downloaded package and sets darwin_version.
		peer.post("/upgradeApi?method=passive");
		assertEquals("upsuccess", status("1.0.7"));
		assertEquals("web 1.0.7", read(new File(app.webapp, "peer.txt")));
		assertEquals("1.0.7", app.setting("system.properties", "darwin_version"));
	}

	/** Versions uploaded or applied, one row per version, highest first, five a page. */
	@Test
	public void theVersionHistoryListsUploadedAndAppliedVersionsByPage() throws Exception {
		// Adds six upsuccess versions with two-line remarks, a second row for 0.0.6 in status
		// upload, and 0.0.0 as upfailed, which must not be listed.
		try (Connection c = app.connect()) {
			for (String v : new String[] { "0.0.1", "0.0.2", "0.0.3", "0.0.4", "0.0.5", "0.0.6" }) {
				c.createStatement().executeUpdate("insert into t_version (version,url,status,remark) values ('" + v + "','h1','upsuccess','line 1\nline 2')");
			}
			c.createStatement().executeUpdate("insert into t_version (version,url,status) values ('0.0.6','h2','upload')");
			c.createStatement().executeUpdate("insert into t_version (version,url,status) values ('0.0.0','h1','upfailed')");
		}
		// Counts distinct versions in upload or upsuccess, so 0.0.6 counts once and versions left
		// by other tests are included.
		int total = ((Number) app.query("select count(distinct version) from t_version where status in ('upload','upsuccess')")).intValue();
		String page1 = b.get("/version?method=index").body;
		assertEquals(200, b.status);
		assertTrue(page1, page1.contains("共 " + total + " 个版本"));
		// Splitting on the row start gives n+1 parts for n rows.
		assertEquals(5, page1.split("<tr><td>").length - 1);
		// Offset total-1 shows only the last row, V0.0.1, whose remark's newline is shown as <br>.
		String last = b.get("/version?method=index&pager.offset=" + (total - 1)).body;
		assertEquals(1, last.split("<tr><td>").length - 1);
		assertTrue(last, last.contains("V0.0.1") && last.contains("line 1<br>line 2"));
		assertFalse(last.contains("V0.0.0"));
	}

	/** One web server, the README's way: bus_services holds this host only, on this server's own port; nothing is posted. */
	@Test
	public void oneServerChecksBacksUpAndUpgradesByItself() throws Exception {
		// Kept so finally can restore the peer port.
		String port = app.setting("system.properties", "startService_web_url_port");
		// bus_services holds only this host's address, which the app leaves out, so no peer is
		// left to post to.
		webServers(InetAddress.getLocalHost().getHostAddress() + ":18011", app.base.substring(app.base.lastIndexOf(':') + 1));
		try {
			int before = posted.size();
			upload("1.0.4", "readme.txt", "V1.0.4 on one server", "config/web/", "", "darwinWeb/one.txt", "web 1.0.4",
					"darwinApp/lib/app.txt", "app 1.0.4", "darwin-upgrade.sql", "CREATE TABLE `t_it_one` (`id` int(11) NOT NULL);\n");
			assertEquals("V1.0.4", b.post("/manage/upgrade", "method", "check").body);
			assertTrue(b.get("/manage/upgrade?method=showRemark&version=1.0.4").body.contains("V1.0.4 on one server"));
			assertEquals("0", b.post("/manage/upgrade", "method", "backupAll").body);
			assertEquals("升级成功，请点击重启服务。", b.post("/manage/upgrade", "method", "upGradeAll").body);
			assertEquals("upsuccess", status("1.0.4"));
			assertTrue(b.get("/version?method=index").body.contains("V1.0.4"));
			assertEquals("1", b.post("/manage/upgrade", "method", "restart").body);
			// No post reached the peer server during the whole flow.
			assertEquals(before, posted.size());
		} finally {
			webServers("localhost:18011", port);
		}
	}

	/** Sets the peer web servers and their port, and has the app read its settings again. */
	static void webServers(String busServices, String port) throws Exception {
		app.setting("system.properties", "bus_services", busServices);
		app.setting("system.properties", "startService_web_url_port", port);
		Class<?> props = app.appClass("com.belratix.realTime.services.util.SystemProperties");
		// Calls load on the SystemProperties instance by reflection, so the new values apply
		// without a restart.
		props.getMethod("load").invoke(props.getMethod("getInstance").invoke(null));
	}

	/** The last post to the peers that contains the text. */
	static String posted(String text) {
		// Searches from the newest post backwards, so a repeated path returns the latest. A miss
		// fails with the full list of posts.
		for (int i = posted.size() - 1; i >= 0; i--) {
			if (posted.get(i).contains(text)) {
				return posted.get(i);
			}
		}
		throw new AssertionError("not posted to the peers: " + text + " in " + posted);
	}

	static String status(String version) throws Exception {
		// The status the app stored in t_version for that version.
		return (String) app.query("select status from t_version where version=?", version);
	}

	static void upload(String version, String... files) throws Exception {
		app.upload(b, "/manage/upgrade/upload.jsp", version + ".zip", zip(files));
		// A good upload redirects (302) to the index with uploaded=<name>, and that page names the
		// file.
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.endsWith("/manage/upgrade/index.jsp?uploaded=" + version + ".zip"));
		// getFile keeps the path and query of the absolute location.
		assertTrue(b.get(new java.net.URL(b.location).getFile()).body.contains("已上传: " + version + ".zip"));
	}

	static byte[] zip(String... files) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(buf)) {
			// files alternates entry names and contents, and an odd trailing name is skipped. A
			// name ending in "/" with "" content becomes an empty directory entry.
			for (int i = 0; i + 1 < files.length; i += 2) {
				out.putNextEntry(new ZipEntry(files[i]));
				out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return buf.toByteArray();
	}

	static String entries(File zip) throws Exception {
		// Names are joined between bars, as in "|a|b/c|", so contains("|x|") matches only a whole
		// entry name.
		StringBuilder s = new StringBuilder("|");
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> s.append(e.getName()).append('|'));
		}
		return s.toString();
	}

	static String read(File f) throws Exception {
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	static void write(File f, String text) throws Exception {
		write(f, text.getBytes(StandardCharsets.UTF_8));
	}

	static void write(File f, byte[] data) throws Exception {
		// writeByteArrayToFile creates any missing parent directories, so nested paths under the
		// webapp need no setup.
		FileUtils.writeByteArrayToFile(f, data);
	}
}
