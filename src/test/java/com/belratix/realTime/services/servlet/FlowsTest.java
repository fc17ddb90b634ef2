/*
 * Integration tests for the "flows" deployment, run against a node agent and the bus. `start()`
 * registers the agent as a node, adds a project, a second user and a datasource, then waits for
 * the node to report success. Flows are created through the flows servlet by `flow()`, and
 * `comp()` gives them components and puts each component into the flow's graph. The tests then
 * send flows online and offline, run and backfill periods, read logs and history, and use the REST
 * API. The agent and the bus keep the messages they get, and `received()` polls them. Each test
 * opens its own admin browser through `admin()` and names its flows uniquely.
 */
package com.belratix.realTime.services.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.AppServer;
import com.belratix.realTime.utils.DesUtil;

import stubs.hosts.Hosts;

/** [flows]: flows, their components and runs on the yict stand-in, the REST API, tasks over the bus, the data probe. */
public class FlowsTest {

	/**
	 * The deployed app, shared by all tests.
	 */
	static AppServer app;
	/**
	 * The node agent the app connects to; its port is stored in t_node, and it records the
	 * messages the app sends.
	 */
	static Hosts.NodeAgent yict;
	/**
	 * Ids of the node and project rows inserted in `start()`, read back with max(id) just after
	 * the inserts.
	 */
	static int project, node;

	/**
	 * Inserts the node, project, user and datasource rows before `app.start()`, so the app sees
	 * the node when it starts.
	 */
	@BeforeClass
	public static void start() throws Exception {
		yict = AppServer.agent();
		app = AppServer.deploy("flows", "rt_it_flows", true).withBus();
		try (java.sql.Connection c = app.connect()) {
			c.createStatement().executeUpdate("insert into t_node (type,name,ip,port) values ('node','yict','127.0.0.1'," + yict.port() + ")");
			c.createStatement().executeUpdate("insert into t_project (name,createUid,createUsername,createTime) values ('p',1,'admin',now())");
			c.createStatement().executeUpdate("insert into t_user (username,password,roleId,status) values ('bob','x',2,'y')");
			c.createStatement().executeUpdate("insert into t_datasource (id,name,createUid) values (7,'ds7',1)");
		}
		node = ((Number) app.query("select max(id) from t_node")).intValue();
		project = ((Number) app.query("select max(id) from t_project")).intValue();
		app.start();
		// Polls up to 100 times, 100 ms apart (about ten seconds), until the node's status becomes
		// "success". It does not fail if that never happens.
		for (int i = 0; i < 100 && !"success".equals(app.query("select status from t_node where id=?", node)); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	/**
	 * A fresh browser logged in as admin, so tests do not share cookies or the last response.
	 */
	static AppServer.Browser admin() throws Exception {
		AppServer.Browser b = app.browser();
		b.login("admin", "admin123");
		return b;
	}

	/** A new flow of admin's through the flows page; its id. */
	static int flow(AppServer.Browser b, String name) throws Exception {
		// The flow is bound to the project and node from `start()`. It runs every five minutes,
		// with one cron thread.
		b.post("/flow", "method", "save", "name", name, "projectId", "" + project, "nodeId", "" + node, "periodType", "minute",
				"cron", "*/5 * * * *", "cronMaxThreads", "1");
		// A successful save redirects; the new id is then read back by the unique flow name.
		assertEquals(302, b.status);
		return ((Number) app.query("select id from t_flow where name=?", name)).intValue();
	}

	/** A placeholder component added to the flow and put in its graph; its id. */
	static int comp(AppServer.Browser b, int flow, String type) throws Exception {
		// `insertNew` answers with the new component's id as plain text.
		int id = Integer.parseInt(b.post("/flow/flowComp", "method", "insertNew", "flowId", "" + flow, "type", type).body.trim());
		String graph = (String) app.query("select config from t_flow where id=?", flow);
		// A flow with no graph yet is treated as an empty JSON array.
		graph = graph == null ? "[]" : graph;
		// Drops the closing bracket and adds a comma only if the array already had entries (length
		// over 2). It then appends the new node and closes the array again. For example, "[]"
		// becomes "[{"comp":5,"compName":""}]". This assumes the stored graph ends with "]".
		b.post("/flow", "method", "ajaxSave", "id", "" + flow, "config",
				graph.substring(0, graph.length() - 1) + (graph.length() > 2 ? "," : "") + "{\"comp\":" + id + ",\"compName\":\"\"}]");
		assertTrue(b.body, b.body.contains("true"));
		return id;
	}

	/**
	 * Parses the last response body of the browser as JSON.
	 */
	static JSONObject json(AppServer.Browser b) {
		return JSON.parseObject(b.body);
	}

	/**
	 * A duplicate flow name is refused, and only one row remains. Going online needs at least one
	 * component. Online and offline each send a message to the agent.
	 */
	@Test
	public void aFlowIsCreatedRefusedTwiceAndSentOnlineAndOffline() throws Exception {
		AppServer.Browser b = admin();
		int id = flow(b, "f-send");
		assertEquals("*/5 * * * *", app.query("select cron from t_flow where id=?", id));
		assertTrue(b.get("/flow?method=index").body.contains("f-send"));
		String edit = b.get("/flow?method=edit&id=" + id).body;
		assertTrue(edit, edit.contains("value=\"f-send\"") && edit.contains("yict 127.0.0.1:" + yict.port()));
		assertEquals(200, b.get("/flow/init.jsp?id=" + id).status);
		b.post("/flow", "method", "save", "name", "f-send", "projectId", "" + project);
		// The second save with the same name gets the page's refusal text rather than a redirect.
		assertTrue(b.body, b.body.contains("流程名称已存在"));
		assertEquals(1L, app.query("select count(*) from t_flow where name='f-send'"));

		// With no component yet, going online is refused with statusCode flowComp_Null.
		assertEquals("flowComp_Null", json(b.get("/flow?method=sendFlow&status=online&id=" + id)).getString("statusCode"));
		comp(b, id, "sFTP");
		JSONObject r = json(b.get("/flow?method=sendFlow&status=online&id=" + id));
		assertTrue(r.toJSONString(), r.getBooleanValue("status"));
		assertEquals("online", app.query("select status from t_flow where id=?", id));
		// The agent's on_process message lists the flow's single component under params.comps.
		assertTrue(received(yict, "on_process", "" + id).getJSONObject("params").getJSONArray("comps").size() == 1);

		// Copying as a non-template copies the component too, so the copy has one component.
		b.post("/flow", "method", "copy", "id", "" + id, "newName", "f-send-copy", "isTemplate", "n");
		assertEquals(1L, app.query("select count(*) from t_flowComp c, t_flow f where f.id=c.flowId and f.name='f-send-copy'"));
		assertTrue(json(b.get("/flow?method=sendFlow&status=offline&id=" + id)).getBooleanValue("status"));
		assertEquals("offline", app.query("select status from t_flow where id=?", id));
		assertNotNull(received(yict, "off_process", "" + id));
	}

	@Test
	public void componentsAreAddedSavedTypedAndRawActivatedAndDeleted() throws Exception {
		AppServer.Browser b = admin();
		int flow = flow(b, "f-comp");
		int id = comp(b, flow, "sFTP");
		b.post("/flow/flowComp", "method", "save", "flowId", "" + flow, "compId", "" + id, "type", "sFTP", "name", "pull logs",
				"connId", "3", "dirRule", "/in", "fileRule", "*.log", "hdfsPath", "/data/in");
		assertEquals("/flow/flowComp/conf.jsp?type=sFTP&compId=" + id, new URL(b.location).getFile());
		// The sFTP save builds a nested config. hdfsPath lands at storeinfo.path, and fileRule
		// lands in the first entry of inputinfo.rules.
		JSONObject conf = JSON.parseObject((String) app.query("select config from t_flowComp where id=?", id));
		assertEquals("/data/in", conf.getJSONObject("storeinfo").getString("path"));
		assertEquals("*.log", conf.getJSONObject("inputinfo").getJSONArray("rules").getJSONObject(0).getString("fileRule"));
		// The component's name is also written into the flow's graph config.
		assertTrue(((String) app.query("select config from t_flow where id=?", flow)).contains("pull logs"));
		assertTrue(b.get("/flow/flowComp/conf.jsp?type=sFTP&compId=" + id).body.contains("/data/in"));

		// a new component: saved with a blank compId, attached to its flow
		b.post("/flow/flowComp", "method", "save", "flowId", "" + flow, "compId", "", "type", "simpleCustom", "name", "mine", "output", "/out");
		assertEquals(302, b.status);
		assertEquals(1L, app.query("select count(*) from t_flowComp where flowId=? and code='simpleCustom'", flow));

		// `saveCommon` stores the posted config as given, except that the HTML entity &gt; is
		// turned back into >. It answers "0".
		b.post("/flow/flowComp", "method", "saveCommon", "flowId", "" + flow, "id", "" + id, "code", "sFTP", "name", "raw", "config", "{\"a\":\"x&gt;1\"}");
		assertEquals("0", b.body);
		assertEquals("{\"a\":\"x>1\"}", app.query("select config from t_flowComp where id=?", id));
		// `activa` with activated=false stores the text "false" on the component.
		assertTrue(b.get("/flow/flowComp?method=activa&activated=false&id=" + id).body.contains("true"));
		assertEquals("false", app.query("select activated from t_flowComp where id=?", id));
		assertEquals(0, json(b.get("/flow/flowComp?method=deleteById&id=" + id)).getIntValue("key"));
		assertEquals(0L, app.query("select count(*) from t_flowComp where id=?", id));
	}

	/**
	 * Shows that running needs an online flow, and that backfilling creates one period per cron
	 * tick. Logs and history show the runs. With no usable node, the backfill is refused.
	 */
	@Test
	public void aPeriodIsRunBackFilledAndItsLogRead() throws Exception {
		AppServer.Browser b = admin();
		int flow = flow(b, "f-run");
		int comp = comp(b, flow, "sFTP");
		// While the flow is offline, running a period answers with the value flowInfo_offline.
		assertEquals("flowInfo_offline", json(b.get("/flowStatus?method=run&id=" + flow + "&period=20240101_0000")).getString("value"));
		assertTrue(json(b.get("/flow?method=sendFlow&status=online&id=" + flow)).getBooleanValue("status"));

		assertEquals("0", json(b.get("/flowStatus?method=run&id=" + flow + "&period=20240101_0000")).getString("key"));
		JSONObject r = json(b.post("/flowStatus", "method", "addPeriod", "flowId", "" + flow, "startTime", "2024-01-01 00:00:00",
				"stopTime", "2024-01-01 00:10:00"));
		assertEquals("0", r.getString("key"));
		// the flow's cron runs every 5 minutes: 00:00 and 00:05
		assertTrue(r.getString("value"), r.getString("value").contains("=2个"));

		// offset=-1 asks for the log of the given component and period as JSON. The log shows both
		// the manual run and the backfill range, with seconds added to the period.
		r = json(b.get("/flowStatus?method=showLogClick01&offset=-1&id=" + flow + "&flowCompId=" + comp + "&period=20240101_0000"));
		assertEquals("0", r.getString("key"));
		assertTrue(r.getString("log"), r.getString("log").contains("manual_process run period 20240101_0000"));
		assertTrue(r.getString("log"), r.getString("log").contains("recover_period 20240101_000000 - 20240101_001000"));
		// The non-JSON variant returns the log as HTML with line breaks as <br>.
		b.get("/flowStatus?method=showLogClick&id=" + flow + "&flowCompId=" + comp + "&period=20240101_0000");
		assertTrue(b.status + b.body, b.body.contains("manual_process run") && b.body.contains("<br>"));

		// the runs the engine writes are listed per flow and per period; the current run is the latest period
		assertTrue(b.get("/flowStatus?method=history&flowId=" + flow).body.contains("20240101_0000"));
		String period = b.get("/flowStatus?method=history&flowId=" + flow + "&period=20240101_0000").body;
		assertTrue(period, period.contains("Period 20240101_0000") && period.contains("flowCompId=" + comp + "&period=20240101_0000"));
		assertTrue(b.get("/flowStatus?method=history2&flowId=" + flow).body.contains("flowCompId=" + comp + "&period=20240101_0005"));
		assertTrue(b.get("/flowStatus?method=index").body.contains("f-run"));

		// a flow whose node is not linked, while no other node is up, gets the "no node" answer
		app.connect().createStatement().executeUpdate("update t_flow set nodeId=999 where id=" + flow);
		// The registry entry for the real node is reached by reflection inside the app's class
		// loader. Marking it "closed" leaves no node up.
		Object linked = app.appClass("com.belratix.realTime.services.socket.node2.Bootstrap2").getMethod("getNode", String.class, int.class)
				.invoke(null, "node", node);
		Object info = linked.getClass().getMethod("getNodeInfo").invoke(linked);
		java.lang.reflect.Method setStatus = info.getClass().getMethod("setStatus", String.class);
		setStatus.invoke(info, "closed");
		// With no node available, addPeriod answers key "2".
		try {
			assertEquals("2", json(b.post("/flowStatus", "method", "addPeriod", "flowId", "" + flow, "startTime", "2024-01-01 00:00:00",
					"stopTime", "2024-01-01 00:10:00")).getString("key"));
		} finally {
			// The node's status is set back to "success" even if the assertion fails, so later
			// tests can still send flows online.
			setStatus.invoke(info, "success");
		}
	}

	/**
	 * An hourly flow: runs answer "running", a kill marks the component "killed", and a backfill
	 * creates one period per hourly tick.
	 */
	@Test
	public void theEngineWritesRunsEndsAndKillsThemAndBackFillsByTheFlowsCron() throws Exception {
		AppServer.Browser b = admin();
		b.post("/flow", "method", "save", "name", "f-hourly", "projectId", "" + project, "nodeId", "" + node, "periodType", "hour",
				"cron", "0 * * * *", "digital", "1", "cronMaxThreads", "1");
		int flow = ((Number) app.query("select id from t_flow where name='f-hourly'")).intValue();
		int comp = comp(b, flow, "sFTP");
		assertTrue(json(b.get("/flow?method=sendFlow&status=online&id=" + flow)).getBooleanValue("status"));

		JSONObject r = json(b.get("/flowStatus?method=run&id=" + flow + "&period=20240101_0000"));
		assertEquals(r.toJSONString(), "running", r.getString("value"));
		assertEquals(comp, r.getJSONArray("compList").getJSONObject(0).getIntValue("compId"));
		assertEquals("running", json(b.get("/flowStatus?method=run&id=" + flow + "&period=20240101_0100")).getString("value"));
		r = json(b.get("/flowStatus?method=kill&id=" + flow + "&period=20240101_0100"));
		assertEquals(r.toJSONString(), "killed", r.getJSONArray("compList").getJSONObject(0).getString("status"));
		// Polls the period's history up to 50 times, 200 ms apart, until the first period shows
		// success.
		for (int i = 0; i < 50 && !b.get("/flowStatus?method=history&flowId=" + flow + "&period=20240101_0000").body.contains(": success,"); i++) {
			Thread.sleep(200);
		}
		assertTrue(b.body, b.body.contains("Period 20240101_0000: success,"));
		assertTrue(b.get("/flowStatus?method=index").body.contains("f-hourly"));

		// A three-hour window with cron "0 * * * *" gives ticks at hours 0, 1 and 2. As in the
		// five-minute case, the stop time is not counted, so there are 3 periods.
		r = json(b.post("/flowStatus", "method", "addPeriod", "flowId", "" + flow, "startTime", "2024-01-02 00:00:00",
				"stopTime", "2024-01-02 03:00:00"));
		assertTrue(r.getString("value"), r.getString("value").contains("=3个"));
		// Each backfilled period is checked once, whatever number of rows it has in t_flowStatus.
		assertEquals(3, app.count("select count(distinct period) from t_flowStatus where flowId=? and period like '20240102%'", flow));
		assertTrue(b.get("/flowStatus?method=history&flowId=" + flow).body.contains("20240102_0200"));
	}

	/**
	 * The API needs no login. It lists flows by the account that created them, starts a flow by
	 * account and name, and refuses a query signed with an unknown key.
	 */
	@Test
	public void theRestApiListsTheCallersFlowsStartsThemAndChecksTheSignature() throws Exception {
		AppServer.Browser b = admin();
		int mine = flow(b, "f-api-admin");
		comp(b, mine, "sFTP");
		// bob's flow is inserted straight into the table, with bob's user id and username as its
		// creator.
		app.connect().createStatement().executeUpdate("insert into t_flow (name,projectId,createUid,createAccount,createtime,status) "
				+ "select 'f-api-bob'," + project + ",id,username,now(),'offline' from t_user where username='bob'");
		AppServer.Browser api = app.browser();
		String hits = json(api.get("/api/flow?method=list&p=1&account=bob")).getJSONArray("hits").toJSONString();
		assertTrue(hits, hits.contains("f-api-bob") && !hits.contains("f-api-admin"));
		// An account with no user gets an empty hits array, not an error.
		assertEquals(0, json(api.get("/api/flow?method=list&p=1&account=nobody")).getJSONArray("hits").size());

		assertTrue(json(api.get("/api/flow?method=start&account=admin&name=f-api-admin")).getBooleanValue("status"));
		assertEquals("online", app.query("select status from t_flow where id=?", mine));

		String conf = "{\"index\":\"rt_it_flows_logs\",\"type\":\"web\",\"from\":\"0\",\"size\":\"10\",\"rfield\":\"msg\","
				+ "\"startTime\":\"20240101_000000\",\"endTime\":\"20240102_000000\"}";
		// The query is signed with a key that is not granted, so the answer's msg is the
		// signature-refusal text.
		assertEquals("sign无效!", json(api.get("/api/flow?method=query&conf=" + enc(conf) + "&sign=" + enc(sign("unknownKey")))).getString("msg"));
	}

	/**
	 * Task groups and tasks belong to their creator. Another user's changes are ignored or
	 * answered with 500. Going online and a manual run each send a message over the bus.
	 */
	@Test
	public void tasksAndGroupsAreKeptAndTasksRunThroughTheBus() throws Exception {
		AppServer.Browser b = admin();
		b.post("/user/taskGroup", "method", "save", "name", "nightly");
		b.post("/user/taskGroup", "method", "save", "name", "hourly");
		assertEquals(200, b.get("/user/taskGroup?method=edit").status);
		assertEquals(200, b.get("/task?method=edit").status);
		String page = b.get("/user/taskGroup?method=index&name=night").body;
		// The index filter "night" matches nightly but not hourly.
		assertTrue(page, page.contains("nightly") && !page.contains("hourly"));
		// another user neither renames nor deletes admin's groups and tasks
		app.connect().createStatement().executeUpdate("insert into t_user (username,password,roleId,status) values ('eve',md5('pw'),2,'y')");
		AppServer.Browser eve = app.browser().login("eve", "pw");
		Object nightly = app.query("select id from t_taskGroup where name='nightly'");
		// eve's rename and delete of admin's group leave its name unchanged.
		eve.post("/user/taskGroup", "method", "save", "id", "" + nightly, "name", "eves");
		eve.get("/user/taskGroup?method=deleteById&id=" + nightly);
		assertEquals("nightly", app.query("select name from t_taskGroup where id=?", nightly));

		// A dataSource task bound to datasource 7 from `start()`, in no group.
		b.post("/task", "method", "save", "name", "t-bus", "type", "dataSource", "selectDsId", "7", "groupId", "0", "periodType", "second");
		assertEquals(302, b.status);
		int id = ((Number) app.query("select id from t_task where name='t-bus'")).intValue();
		assertTrue(b.get("/task?method=index").body.contains("t-bus"));
		b.get("/task?method=changeOnLine&type=dataSource&onLine=on&id=" + id);
		assertEquals(302, b.status);
		assertEquals("on", app.query("select onLine from t_task where id=?", id));
		// Going online sends an online_rt message naming the task id on the bus.
		assertNotNull(received(AppServer.bus(), "online_rt", "" + id));
		// eve gets status 500 on both changes to admin's task, and the task stays online.
		assertEquals(500, eve.get("/task?method=changeOnLine&type=dataSource&onLine=off&id=" + id).status);
		assertEquals(500, eve.get("/task?method=changeStatus&status=running&id=" + id).status);
		assertEquals("on", app.query("select onLine from t_task where id=?", id));
		b.get("/task?method=changeStatus&status=running&id=" + id);
		assertEquals(302, b.status);
		// Setting the status to running sends a "manual" message for the task on the bus.
		assertNotNull(received(AppServer.bus(), "manual", "" + id));
	}

	/**
	 * Uses a browser with no login. The field list is derived from the statement, and the
	 * aggregate appears as COUNT(status).
	 */
	@Test
	public void theDataProbeIsAnsweredThroughTheBus() throws Exception {
		AppServer.Browser b = app.browser();
		String fields = b.post("/api", "method", "getFieldsString", "type", "stage", "pid", "s9", "spl", "select host, count(status) from x").body;
		assertEquals("host,COUNT(status)", JSON.parseObject(fields).getString("fields"));
		// The raw-data call answers with an empty body, and the queue page then shows the
		// getOrigData request.
		assertTrue(b.get("/api?method=getOrigData&stageID=rt8").body.isEmpty());
		String queue = b.get("/api?method=getDateQueue&stageID=rt8").body;
		assertTrue(queue, queue.contains("getOrigData"));
	}

	@Test
	public void anOnlineFlowIsNotDeleted() throws Exception {
		AppServer.Browser b = admin();
		int id = flow(b, "f-delete");
		comp(b, id, "sFTP");
		assertTrue(json(b.get("/flow?method=sendFlow&status=online&id=" + id)).getBooleanValue("status"));
		// Deleting an online flow is refused with a message, and the row stays. After going
		// offline, the delete redirects and the row is gone.
		String refused = b.get("/flow?method=deleteById&id=" + id).body;
		assertTrue(refused, refused.contains("已上线的任务不允许被删除！"));
		assertEquals(1L, app.query("select count(*) from t_flow where id=?", id));
		assertTrue(json(b.get("/flow?method=sendFlow&status=offline&id=" + id)).getBooleanValue("status"));
		assertEquals(302, b.get("/flow?method=deleteById&id=" + id).status);
		assertEquals(0L, app.query("select count(*) from t_flow where id=?", id));
	}

	/** A new flow has no graph yet when its first component is configured. */
	@Test
	public void aComponentIsConfiguredBeforeTheFlowHasAGraph() throws Exception {
		AppServer.Browser b = admin();
		int flow = flow(b, "f-nograph");
		// The component is saved right after `insertNew`, without `comp()`, so the flow's graph
		// config is still empty when the save runs.
		String id = b.post("/flow/flowComp", "method", "insertNew", "flowId", "" + flow, "type", "sFTP").body.trim();
		b.post("/flow/flowComp", "method", "save", "flowId", "" + flow, "compId", id, "type", "sFTP", "name", "first", "hdfsPath", "/in");
		assertEquals(302, b.status);
		assertEquals("first", app.query("select name from t_flowComp where id=?", Integer.valueOf(id)));
	}

	/** The message with this api whose params (or whose top level) name this id; waits a little. */
	static JSONObject received(Hosts.LineServer host, String api, String id) throws Exception {
		// Checks the host's received messages up to 50 times, 100 ms apart (about five seconds). A
		// match needs the given api and params.id equal to the id. Messages with no params are
		// skipped, and null is returned if none match.
		for (int i = 0; i < 50; i++) {
			for (JSONObject m : host.received()) {
				JSONObject p = m.getJSONObject("params");
				if (api.equals(m.getString("api")) && p != null && id.equals(p.getString("id"))) {
					return m;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Encrypts the current time, the key and the apikey, separated by semicolons, under that
	 * apikey; the same layout EsTest uses.
	 */
	static String sign(String key) throws Exception {
		String apikey = "APIKEY_PLACEHOLDER";
		return DesUtil.encrypt(System.currentTimeMillis() + ";" + key + ";" + apikey, apikey);
	}

	/**
	 * URL-encodes a query value as UTF-8 so JSON and the encrypted sign can go in a GET URL.
	 */
	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void theCurrentRunOfAnOnlinePeriodicFlowWithNoRunYetIsEmpty() throws Exception {
		AppServer.Browser b = admin();
		int flow = flow(b, "f-no-run");
		// The flow is marked online in the table without any run, and the current-run page must
		// still load with 200.
		app.connect().createStatement().executeUpdate("update t_flow set status='online' where id=" + flow);
		assertEquals(200, b.get("/flowStatus?method=history2&flowId=" + flow).status);
	}

	// ---- a flow's components, its runs' times ----

	@Test
	public void theFlowPageListsItsComponents() throws Exception {
		AppServer.Browser b = admin();
		int flow = flow(b, "f-init");
		int comp = comp(b, flow, "sFTP");
		// The flow page links each component to its config page by id and type, with the id as the
		// link text.
		assertTrue(b.get("/flow/init.jsp?id=" + flow).body.contains("compId=" + comp + "&type=sFTP\">" + comp + "</a>"));
	}

	@Test
	public void runsShowWhenTheyStartedAndStopped() throws Exception {
		AppServer.Browser b = admin();
		int flow = flow(b, "f-times");
		int comp = comp(b, flow, "sFTP");
		// The run's start and stop are stored as epoch milliseconds, 60000 ms (one minute) apart.
		app.connect().createStatement().executeUpdate("insert into t_flowStatus (flowId,flowCompId,period,status,runTime,stopTime,runNode) values ("
				+ flow + "," + comp + ",'20240102_0000','success',1704153600000,1704153660000," + node + ")");
		// The expected text is formatted in the JVM's default time zone with milliseconds after a
		// comma, as the history page is expected to show them.
		String started = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new java.util.Date(1704153600000L));
		String stopped = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new java.util.Date(1704153660000L));
		String history = b.get("/flowStatus?method=history&flowId=" + flow).body;
		// History shows start and stop in adjacent cells, and the status index filtered by flow
		// name shows the start.
		assertTrue(history, history.contains("<td>" + started + "</td><td>" + stopped + "</td>"));
		assertTrue(b.get("/flowStatus?method=index&flowName=f-times").body.contains("<td>" + started + "</td>"));
	}
}
