/*
 * Tests monitors, triggers, trigger history, clean-up rules and shares, plus two programs from the
 * war run as child JVMs: the monitor client and the privilege server. One deployment with its
 * database, one admin session and the node agent are shared by every test. Each test uses distinct
 * names so that their rows do not collide. Settings and seed rows are written before start(),
 * because the app reads them at start-up. The helpers start programs, poll for conditions and read
 * what the agent received.
 */
package com.belratix.realTime.services.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.AppServer;

import stubs.hosts.Hosts;

/**
 * Alerts and governance: monitors and triggers (sent to the yict stand-in), trigger history, clean-up rules,
 * shares, the component monitor server with a monitor client program, and the privilege server program.
 */
public class AlertsTest {

	static AppServer app;
	static AppServer.Browser admin;
	static Hosts.NodeAgent yict;
	/**
	 * Id of the node row that points at the agent; triggers set online are expected to land on it.
	 */
	static int nodeId;
	/**
	 * The component config that the monitor client reads and rewrites; the monitor test checks its
	 * lines.
	 */
	static File confFile;
	static Process client;

	@BeforeClass
	public static void start() throws Exception {
		yict = AppServer.agent();
		app = AppServer.deploy("alerts", "rt_it_alerts_main", true);
		// A free port for the app's monitor server, so it does not collide with another listener
		// on the machine.
		app.setting("system.properties", "monitor.server.port", String.valueOf(AppServer.freePort()));
		confFile = new File("target/it/alerts-component.conf").getAbsoluteFile();
		// These exact lines must come back through the monitor page in the client test.
		Files.write(confFile.toPath(), Arrays.asList("port=8080", "threads=4"));
		app.setting("system.properties", "monitor.object.conf.filePath", confFile.getPath());
		try (Connection c = app.connect()) {
			c.createStatement().executeUpdate("INSERT INTO t_node (type,name,ip,port) VALUES ('node','yict-it','127.0.0.1',"
					+ yict.port() + ")");
			// bob: a user whose role may only look at ES models
			c.createStatement().executeUpdate("INSERT INTO t_role (id,name,status,orgId) VALUES (2,'viewer','y',1)");
			c.createStatement().executeUpdate("INSERT INTO t_privilege (rid,mid) VALUES (2,53)");
			// The password is stored as the MD5 hex of the plain text, which the login form then
			// sends.
			c.createStatement().executeUpdate("INSERT INTO t_user (id,username,password,orgId,roleId,status) VALUES (2,'bob','"
					+ md5("bob12345") + "',1,2,'y')");
		}
		nodeId = ((Number) app.query("select id from t_node where name='yict-it'")).intValue();
		app.start();
		admin = app.browser().login("admin", "admin123");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (client != null) {
			client.destroy();
		}
		if (app != null) {
			app.stop();
		}
	}

	@Test
	public void aTriggerOfAMonitorGoesToTheYictNodeAndBack() throws Exception {
		// With isCreatTriger=1, the save redirects to the trigger editor for the new monitor.
		// getFile keeps the query string, so the id is checked too.
		admin.post("/user/monitor", "method", "save", "name", "errors", "type", "hbase", "index", "z9log",
				"cond", "select count(*) from z9log where level='ERROR'", "target", "searchCount", "rangeType", "full", "isCreatTriger", "1");
		int monitorId = ((Number) app.query("select id from t_monitor where name='errors'")).intValue();
		assertEquals("/user/trigger/edit.jsp?monitorId=" + monitorId, new java.net.URL(admin.location).getFile());
		assertTrue(admin.get("/user/trigger/edit.jsp?monitorId=" + monitorId).body.contains("value=\"" + monitorId + "\""));
		assertTrue(admin.get("/user/monitor?method=popIndex&name=err").body.contains("<td>errors</td>"));

		admin.post("/user/trigger", "method", "save", "status", "off", "name", "too many errors", "priority", "high",
				"periodType", "crontab", "crontabType", "minute", "digital", "5", "cron", "", "noticeType", "email",
				"emailList", "ops@localhost", "maxTimes", "3", "simple_num", "1", "simple_m1", "errors", "id_simple_m1",
				String.valueOf(monitorId), "simple_compareOp", ">", "simple_result", "10", "simple_andOr", "and", "simple_category", "static");
		assertEquals(302, admin.status);
		int triggerId = ((Number) app.query("select id from t_trigger where name='too many errors'")).intValue();
		assertEquals("*/5 * * * *", app.query("select cron from t_trigger where id=?", triggerId));
		assertTrue(admin.get("/user/trigger?method=index").body.contains("too many errors"));

		// The test waits until the app marks the agent's node as success before switching the
		// trigger online.
		waitFor("node connected", () -> "success".equals(app.query("select status from t_node where id=?", nodeId)));
		admin.get("/user/trigger?method=changeOnLine&id=" + triggerId + "&onLine=on");
		assertEquals(admin.body, "node_running_success", JSON.parseObject(admin.body).getString("status"));
		// The agent records every request it gets. last takes the newest on_alert call, and its
		// params must name the monitor.
		assertTrue(yict.alertsOn().contains(String.valueOf(triggerId)));
		JSONObject sent = last("on_alert");
		assertEquals(monitorId, sent.getJSONObject("params").getJSONArray("monitors").getJSONObject(0).getIntValue("id"));
		assertEquals("on", app.query("select status from t_trigger where id=?", triggerId));
		assertEquals(nodeId, ((Number) app.query("select nodeId from t_trigger where id=?", triggerId)).intValue());
		// A save aimed at an online trigger must change nothing: its name and status stay as they
		// were.
		admin.post("/user/trigger", "method", "save", "id", String.valueOf(triggerId), "status", "off", "name", "renamed",
				"periodType", "second", "maxTimes", "1");
		assertEquals("too many errors", app.query("select name from t_trigger where id=?", triggerId));
		assertEquals("on", app.query("select status from t_trigger where id=?", triggerId));

		// a monitor in use stays
		assertEquals("[" + triggerId + "]", admin.get("/user/monitor?method=deleteById&id=" + monitorId).body);
		assertEquals(1L, ((Number) app.query("select count(*) from t_monitor where id=?", monitorId)).longValue());

		admin.get("/user/trigger?method=changeOnLine&id=" + triggerId + "&onLine=off");
		assertEquals("node_running_success", JSON.parseObject(admin.body).getString("status"));
		assertFalse(yict.alertsOn().contains(String.valueOf(triggerId)));
		assertEquals("off", app.query("select status from t_trigger where id=?", triggerId));

		// the firing history the node writes
		app.connect().createStatement().executeUpdate("INSERT INTO t_triggerHistory (triggerId,triggerDateTime) VALUES ("
				+ triggerId + ",'2024-03-05 06:07:08')");
		// The history row inserted above must show on the trigger's history page and also in the
		// trigger list.
		assertTrue(admin.get("/user/triggerHistory?method=index&triggerId=" + triggerId).body.contains("2024-03-05 06:07:08"));
		assertTrue(admin.get("/user/trigger?method=index").body.contains("2024-03-05 06:07:08"));

		// another user may not overwrite it
		AppServer.Browser bob = app.browser().login("bob", "bob12345");
		bob.post("/user/trigger", "method", "save", "id", String.valueOf(triggerId), "status", "off", "name", "bob's",
				"periodType", "second", "maxTimes", "1");
		assertEquals(302, bob.status);
		assertEquals("/resources/403.jsp", new java.net.URL(bob.location).getPath());
		assertEquals("too many errors", app.query("select name from t_trigger where id=?", triggerId));
		assertEquals(302, bob.get("/user/triggerHistory?method=index&triggerId=" + triggerId).status);
	}

	@Test
	public void anOnlineTriggerFiresFromItsEsMonitorWhenItsCronComesDue() throws Exception {
		// Three ERROR documents are indexed with refresh=true, so a search sees them at once. 201
		// means each was created.
		String es = AppServer.elasticsearch();
		for (int i = 1; i <= 3; i++) {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(es + "/rt_it_alerts_log/log/" + i + "?refresh=true").openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			c.getOutputStream().write("{\"level\":\"ERROR\"}".getBytes(StandardCharsets.UTF_8));
			assertEquals(201, c.getResponseCode());
		}
		admin.post("/user/monitor", "method", "save", "name", "es errors", "type", "es", "index", "rt_it_alerts_log",
				"cond", "{\"query\":{\"match\":{\"level\":\"ERROR\"}}}", "target", "searchCount", "rangeType", "full");
		int monitorId = app.count("select id from t_monitor where name='es errors'");
		// digital 1 gives a cron that fires every minute. The threshold of 2 is below the three
		// documents, so the first run matches.
		admin.post("/user/trigger", "method", "save", "status", "off", "name", "es errors over 2", "priority", "high",
				"periodType", "crontab", "crontabType", "minute", "digital", "1", "cron", "", "noticeType", "email",
				"emailList", "ops@localhost", "maxTimes", "3", "simple_num", "1", "simple_m1", "es errors", "id_simple_m1",
				String.valueOf(monitorId), "simple_compareOp", ">", "simple_result", "2", "simple_andOr", "and", "simple_category", "static");
		int triggerId = app.count("select id from t_trigger where name='es errors over 2'");
		waitFor("node connected", () -> "success".equals(app.query("select status from t_node where id=?", nodeId)));
		admin.get("/user/trigger?method=changeOnLine&id=" + triggerId + "&onLine=on");
		assertEquals(admin.body, "node_running_success", JSON.parseObject(admin.body).getString("status"));

		// the cron */1 comes due at the next minute
		String history = "/user/triggerHistory?method=index&triggerId=" + triggerId;
		// Up to 150 polls with 500 ms pauses, about 75 seconds, which covers the next minute
		// boundary. The loop ends as soon as the page shows one record.
		for (int i = 0; i < 150 && !admin.get(history).body.contains("Total 1."); i++) {
			Thread.sleep(500);
		}
		// The trigger goes offline before the check, so that a second firing cannot change the
		// count.
		admin.get("/user/trigger?method=changeOnLine&id=" + triggerId + "&onLine=off");
		// The message argument performs the get, so admin.body in the condition is the fresh page.
		// That page must show one row with the stored firing time.
		assertTrue(admin.get(history).body, admin.body.contains("Total 1.")
				&& admin.body.contains((String) app.query("select date_format(triggerDateTime,'%Y-%m-%d %H:%i:%s') from t_triggerHistory where triggerId=?", triggerId)));
		// The item history of the ES monitor is used to run its query again through the dashboard
		// API. The hit total must be the three documents.
		int item = app.count("select id from t_triggerItemHistory where triggerId=? and monitorId=? and type='es'", triggerId, monitorId);
		String page = admin.get("/dashBoardApi?method=getpaneldata&query=" + java.net.URLEncoder.encode(
				"{\"queryType\":\"esPageQuery\",\"triggerItemHistoryId\":\"" + item + "\",\"p\":1,\"pagesize\":10}", "UTF-8")).body;
		assertEquals(page, 3, JSON.parseObject(page).getJSONObject("hits").getIntValue("total"));
	}

	@Test
	public void aCleanUpRuleSavedTwiceForOneResourceStaysOneRow() throws Exception {
		String dir = "/data/logs/app1";
		// The second save for the same resource replaces the first rule instead of adding a row,
		// so days becomes 3.
		assertEquals("{\"status\":true}", admin.post("/clearRule", "method", "saveClearRule", "type", "hdfs", "days", "7",
				"clearDir", "/data/logs", "resources", dir).body);
		assertEquals("{\"status\":true}", admin.post("/clearRule", "method", "saveClearRule", "type", "hdfs", "days", "3",
				"clearDir", "/data", "resources", dir).body);
		assertEquals(1L, ((Number) app.query("select count(*) from t_clearRule where dir=?", dir)).longValue());
		JSONObject rule = JSON.parseObject(admin.get("/clearRule?method=select&dir=" + dir).body);
		assertTrue(rule.getBooleanValue("status"));
		assertEquals(3, rule.getIntValue("days"));
		assertTrue(admin.get("/clearRule?method=index&searchType=hdfs").body.contains(dir));
		// another user neither stops it nor changes its days
		Object ruleId = app.query("select id from t_clearRule where dir=?", dir);
		// Status and days are joined into one string, with a null status as empty, so a single
		// compare covers both fields.
		Object before = app.query("select concat(ifnull(status,''),'/',days) from t_clearRule where id=?", ruleId);
		AppServer.Browser bob = app.browser().login("bob", "bob12345");
		bob.get("/clearRule?method=cancel&status=n&id=" + ruleId);
		bob.post("/clearRule", "method", "update", "id", "" + ruleId, "days", "30");
		assertEquals(before, app.query("select concat(ifnull(status,''),'/',days) from t_clearRule where id=?", ruleId));

		// deleting the HDFS path takes its rules (and those below it) and its share along
		admin.post("/clearRule", "method", "saveClearRule", "type", "hdfs", "days", "1", "resources", dir + "/sub");
		admin.post("/share", "method", "save", "type", "hdfs", "resources", dir, "shareType", "shareToOrg", "orgId", "1");
		Class<?> servlet = app.appClass("com.belratix.realTime.services.servlet.ClearRuleServlet");
		Class<?> log = app.appClass("com.belratix.realTime.services.core.bean.LogInfo");
		// The method is called by reflection, as a static method on the app's class loader, with a
		// LogInfo made by that same loader. Afterwards, no rule at or below the path may remain,
		// and no share of the path itself.
		servlet.getMethod("deleteShareAndClearRule", String.class, String.class, int.class, log)
				.invoke(null, "hdfs", dir, 1, log.newInstance());
		assertEquals(0L, ((Number) app.query("select count(*) from t_clearRule where dir like ?", dir + "%")).longValue());
		assertEquals(0L, ((Number) app.query("select count(*) from t_share where resources=?", dir)).longValue());
	}

	@Test
	public void anEsTypeSharedWithAUserIsSeenByThatUser() throws Exception {
		for (String table : new String[] { "weblog.access", "weblog.error" }) {
			// Both shares name tables of one index. The count by weblog expects each share to be
			// stored against the part before the dot.
			assertEquals("{\"status\":true}", admin.post("/share", "method", "save", "type", "es", "resources", table,
					"shareType", "shareToUsers", "shareUsers", "bob", "orgId", "1").body);
		}
		assertEquals(2L, ((Number) app.query("select count(*) from t_share where resources='weblog'")).longValue());
		assertTrue(admin.get("/share?method=index&searchType=es").body.contains("weblog"));

		AppServer.Browser bob = app.browser().login("bob", "bob12345");
		JSONObject seen = JSON.parseObject(bob.get("/es?method=esIndexSearchList").body);
		// each share adds its table to the index's list, once
		JSONArray tables = seen.getJSONArray(app.setting("system.properties", "es_index") + "weblog");
		assertEquals(2, tables.size());
		assertTrue(tables.containsAll(Arrays.asList("access", "error")));
	}

	@Test
	public void aMonitorClientIsDrivenFromTheMonitorPage() throws Exception {
		// The client runs in the current directory with the deployed app's classes, so it reads
		// that deployment's monitor settings and the config path set in start().
		client = program("com.belratix.realTime.monitor.impl.MonitorClient", app.classes(), new File("."), "alerts-monitor-client");
		// The monitor page links each client session as op=read&sessionId=N. The test waits for
		// such a link and takes its number.
		Pattern session = Pattern.compile("op=read&sessionId=(\\d+)");
		waitFor("client session", () -> session.matcher(admin.get("/monitor/index.jsp").body).find());
		Matcher m = session.matcher(admin.body);
		m.find();
		String id = m.group(1);

		// The read page is expected to join the file's lines with CRLF. The write must leave
		// exactly the two new lines in the file.
		assertTrue(admin.get("/monitor?op=read&sessionId=" + id).body.contains("port=8080\r\nthreads=4"));
		admin.post("/monitor", "op", "writer", "sessionId", id, "confLines", "port=9090\r\nthreads=8\r\n");
		assertEquals(Arrays.asList("port=9090", "threads=8"), Files.readAllLines(confFile.toPath()));
		assertTrue(admin.get("/monitor?op=restart&sessionId=" + id).body.contains("Last command ran: true"));
	}

	@Test
	public void thePrivilegeServerRunsTheUserGroupScript() throws Exception {
		int port = AppServer.freePort();
		File log = new File("target/it/alerts-usergroup.log").getAbsoluteFile();
		log.delete();
		// The server runs with stubs/bin as its working directory. The script call line must then
		// turn up in the log that program() passes as STUB_LOG.
		Process server = program("com.belratix.realTime.services.os.privilege.server.PrivilegeServer",
				new File("target/realTime/WEB-INF/classes"), new File("stubs/bin"), "alerts-privilege-server", String.valueOf(port));
		try {
			waitFor("privilege server", () -> {
				try (Socket s = new Socket("127.0.0.1", port)) {
					return true;
				} catch (java.io.IOException e) {
					return false;
				}
			});
			try (Socket s = new Socket("127.0.0.1", port)) {
				OutputStream out = s.getOutputStream();
				// One JSON request per line. The reply line echoes msgId and carries code 0 and
				// cmdResult "0".
				out.write("{\"msgId\":\"7\",\"action\":\"useradd\",\"userName\":\"u1\",\"groupName\":\"g1\"}\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
				JSONObject reply = JSON.parseObject(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
				assertEquals("7", reply.getString("msgId"));
				assertEquals(0, reply.getIntValue("code"));
				assertEquals("0", reply.getString("cmdResult"));
			}
			assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
					.contains("UserGroup_Mng.sh --action=useradd --userName=u1 --groupName=g1"));
		} finally {
			server.destroy();
		}
	}

	// ---- helpers ----

	/** A program of the war run as its own JVM (classes dir first, for its system.properties). */
	static Process program(String main, File classes, File dir, String name, String... args) throws Exception {
		String cp = classes.getAbsolutePath() + File.pathSeparator + new File("target/realTime/WEB-INF/lib").getAbsolutePath() + "/*";
		java.util.List<String> cmd = new java.util.ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp, main));
		cmd.addAll(Arrays.asList(args));
		// Each program's output and errors go to target/it/<name>.log. Every program gets the same
		// STUB_LOG file, the one the privilege test reads.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File("target/it/" + name + ".log").getAbsoluteFile());
		pb.environment().put("STUB_LOG", new File("target/it/alerts-usergroup.log").getAbsolutePath());
		return pb.start();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Checks up to 100 times with 300 ms pauses, about 30 seconds, then fails with the given
	 * label. A check that throws ends the wait at once with that exception.
	 */
	static void waitFor(String what, Check check) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (check.ok()) {
				return;
			}
			Thread.sleep(300);
		}
		throw new AssertionError("timed out: " + what);
	}

	/**
	 * Scans every request the agent received and keeps the last one whose api matches, failing the
	 * test when none does.
	 */
	static JSONObject last(String api) {
		JSONObject found = null;
		for (JSONObject r : yict.received()) {
			if (api.equals(r.getString("api"))) {
				found = r;
			}
		}
		assertTrue(api + " received", found != null);
		return found;
	}

	static String md5(String s) throws Exception {
		// %032x pads to 32 hex digits and keeps the leading zeros that BigInteger drops. A digest
		// starting with byte 0x0f gives "0f…", not "f…".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}

	// ---- the monitor page's group field ----

	@Test
	public void aMonitorSavedFromItsPageWithOneGroupFieldHasNoNullGroup() throws Exception {
		String page = admin.get("/user/monitor?method=edit").body;
		java.util.Map<String, String> typed = new java.util.HashMap<>();
		for (String kv : new String[] { "method=save", "name=byLevel", "type=es", "index=z9log", "cond={}", "target=agg", "rangeType=full",
				"groupFields=level", "polyMethod=count", "colName=level" }) {
			// Splits at the first '=', so the value cond={} keeps its braces.
			typed.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		}
		java.util.List<String> form = new java.util.ArrayList<>();
		// The form is rebuilt from the page's own field names, starting 40 characters before the
		// save button. Every field the page would send is posted, blank unless typed sets it.
		Matcher m = Pattern.compile("name=\"(\\w+)\"").matcher(page.substring(page.indexOf("value=\"save\"") - 40));
		while (m.find()) {
			form.add(m.group(1));
			form.add(typed.getOrDefault(m.group(1), ""));
		}
		admin.post("/user/monitor", form.toArray(new String[0]));
		// A single group field is stored with a trailing comma, and the saved condition must not
		// contain the text null.
		assertEquals("level,", app.query("select groupFields from t_monitor where name='byLevel'"));
		assertFalse(((String) app.query("select cond from t_monitor where name='byLevel'")).contains("null"));
	}
}
