/*
 * Runs the main app, installed, against a stub node agent and a second, uninstalled copy of the
 * app, then checks the cluster pages through one logged-in browser. Startup order matters: the
 * agent first, then the peer is started, so its port can be written into the main app's settings
 * before that app starts. The server row "main", linked to the agent, is saved once, and the node
 * tests attach to it. Each test checks results in the database, in the messages the agent
 * collected after an index taken just before the action, or in the property files under
 * target/darwin.
 */
package com.belratix.realTime.services.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.AppServer;

import stubs.hosts.Hosts;

/**
 * The cluster pages: servers and their agent links, service nodes started and stopped through the
 * agent, configuration files pushed to the agents and to the peer web servers, the peers' properties
 * endpoint, and the API service link. The peer web server is a second, uninstalled copy of the app.
 */
public class ClusterTest {

	/**
	 * The peer is started before the main app, because the main app's settings need the peer's
	 * port.
	 */
	static AppServer app, peer;
	static AppServer.Browser b;
	static Hosts.NodeAgent agent;
	/**
	 * Id of the server "main", saved once in start(); nodes saved by the tests hang on it, which
	 * is why deleting it is refused while a node exists.
	 */
	static int serverId;
	/**
	 * Deleted before the main app starts, so the file theApiServiceGetsTheDatabaseSettings waits
	 * for must come from this run.
	 */
	static final File API_JDBC = new File("target/darwin/conf/service/api/jdbc.properties");

	@BeforeClass
	public static void start() throws Exception {
		agent = AppServer.agent();
		// The third argument is false for this uninstalled copy and true for the main app.
		peer = AppServer.deploy("cluster-peer", "rt_it_cluster_peer", false).start();
		app = AppServer.deploy("cluster", "rt_it_cluster", true);
		// the peer by name: the app leaves out this host's own IP (SystemProperties.getHostIp())
		app.setting("system.properties", "bus_services", "localhost:18011");
		// Keeps the text after the last colon of the peer's base URL; a base ending in ":18090"
		// gives "18090".
		app.setting("system.properties", "startService_web_url_port", peer.base.substring(peer.base.lastIndexOf(':') + 1));
		API_JDBC.delete();
		app.start();
		b = app.browser().login("admin", "admin123");
		JSONObject saved = JSON.parseObject(b.post("/ajaxServer?method=saveServer", "name", "main", "host", "127.0.0.1",
				"rootPwd", "secret", "sshdPort", "22", "communicatePort", String.valueOf(agent.port())).body);
		assertTrue(saved.toJSONString(), saved.getBooleanValue("status"));
		serverId = ((Number) app.query("select id from t_server where name='main'")).intValue();
		// The agent link is set up in the background, so the status is polled until it turns to
		// "success".
		waitFor("success", "select status from t_server where id=?", serverId);
	}

	@AfterClass
	public static void stop() throws Exception {
		// JUnit still runs this when start() fails partway, so either app may not exist yet.
		if (app != null) {
			app.stop();
		}
		if (peer != null) {
			peer.stop();
		}
	}

	/**
	 * Polls the query up to 150 times, the first at once and then every 100 ms, which is about 15
	 * seconds at most. It stops as soon as the value equals expected. Otherwise the last value
	 * read goes to assertEquals, with the SQL as the message.
	 */
	static Object waitFor(Object expected, String sql, Object... args) throws Exception {
		Object v = null;
		for (int i = 0; i < 150 && !expected.equals(v); i++) {
			Thread.sleep(i == 0 ? 0 : 100);
			v = app.query(sql, args);
		}
		assertEquals(sql, expected, v);
		return v;
	}

	/** The messages with this api the agent received from the index `from` on. */
	static JSONArray received(int from, String api) {
		JSONArray out = new JSONArray();
		// The size is read again on each pass, so messages that arrive during the scan are
		// included. Matches keep the order in which the agent received them.
		for (int i = from; i < agent.received().size(); i++) {
			if (api.equals(agent.received().get(i).getString("api"))) {
				out.add(agent.received().get(i));
			}
		}
		return out;
	}

	@Test
	public void aServerIsSavedLinksToItsAgentAndIsDeleted() throws Exception {
		b.post("/server?method=save", "name", "second", "host", "127.0.0.1", "rootPwd", "pw&2", "sshdPort", "22",
				"communicatePort", String.valueOf(agent.port()));
		assertEquals("server?method=index", b.location.substring(b.location.lastIndexOf('/') + 1));
		int id = ((Number) app.query("select id from t_server where name='second'")).intValue();
		String stored = (String) app.query("select rootPwd from t_server where id=?", id);
		// The password is stored encrypted with the des_key setting; the '&' in it also checks
		// that the form value arrives whole.
		assertNotEquals("pw&2", stored);
		assertEquals("pw&2", com.belratix.realTime.utils.DesUtil.decrypt(stored, app.setting("system.properties", "des_key")));
		waitFor("success", "select status from t_server where id=?", id);
		assertTrue(b.get("/server?method=index").body.contains("second"));
		assertTrue(b.get("/ajaxServer?method=edit").body.contains("name=\"communicatePort\""));
		JSONArray hits = JSON.parseObject(b.get("/ajaxServer?method=serverList").body).getJSONArray("hits");
		String status = null;
		// Keeps the status of the entry with the new id; if no entry has it, status stays null and
		// the assert prints the whole list.
		for (int i = 0; i < hits.size(); i++) {
			status = hits.getJSONObject(i).getIntValue("id") == id ? hits.getJSONObject(i).getString("status") : status;
		}
		assertEquals(hits.toJSONString(), "已连接", status);
		b.get("/server?method=deleteById&id=" + id);
		// A 302 is the redirect that follows a successful delete.
		assertEquals(302, b.status);
		assertEquals(0, app.count("select count(*) from t_server where id=?", id));
	}

	@Test
	public void aServerWithNoHostIsRefused() throws Exception {
		JSONObject saved = JSON.parseObject(b.post("/ajaxServer?method=saveServer", "name", "nohost", "host", "", "rootPwd", "pw",
				"sshdPort", "22", "communicatePort", String.valueOf(agent.port())).body);
		assertFalse(saved.toJSONString(), saved.getBooleanValue("status"));
		// The empty host is refused with this exact cause, and no row is written.
		assertEquals("r2 = false", saved.getString("cause"));
		assertEquals(0, app.count("select count(*) from t_server where name='nohost'"));
	}

	@Test
	public void aNodeIsRegisteredStartedStoppedAndDeleted() throws Exception {
		b.post("/node?method=save", "serverID", String.valueOf(serverId), "type", "node", "name", "yict1", "ip", "elsewhere",
				"port", String.valueOf(agent.port()));
		assertEquals("node?method=index", b.location.substring(b.location.lastIndexOf('/') + 1));
		int id = ((Number) app.query("select id from t_node where name='yict1'")).intValue();
		assertEquals("127.0.0.1", app.query("select ip from t_node where id=?", id));
		waitFor("success", "select status from t_node where id=?", id);
		assertTrue(b.get("/node?method=index").body.contains("yict1"));
		assertTrue(b.get("/node?method=edit").body.contains("name=\"serverID\""));

		// Index taken before the call, so only messages caused by this start are read.
		int from = agent.received().size();
		JSONObject started = JSON.parseObject(b.post("/node?method=startNode", "nodeId", String.valueOf(id)).body);
		assertTrue(started.toJSONString(), started.getBooleanValue("status"));
		JSONObject params = received(from, "start_service").getJSONObject(0).getJSONObject("params");
		assertEquals(String.valueOf(id), params.getString("id"));
		assertEquals("yict", params.getString("service_name"));
		// yict_list maps the node id to the agent's host and port, and api_list maps "1" to the
		// bus_services entry set in start().
		assertEquals("127.0.0.1:" + agent.port(), params.getJSONObject("yict_list").getString(String.valueOf(id)));
		assertEquals("localhost:18011", params.getJSONObject("api_list").getString("1"));
		assertEquals("started", b.get("/node?method=checkNodeStartStopStatus&id=" + id).body);

		// a server that still carries a node is not deleted
		assertFalse(JSON.parseObject(b.post("/ajaxServer?method=deleteServerById", "id", String.valueOf(serverId)).body)
				.getBooleanValue("status"));
		assertEquals(1, app.count("select count(*) from t_server where id=?", serverId));

		from = agent.received().size();
		JSONObject stopped = JSON.parseObject(b.post("/node?method=stopNode", "nodeId", String.valueOf(id)).body);
		assertTrue(stopped.toJSONString(), stopped.getBooleanValue("status"));
		assertEquals("yict", received(from, "stop_service").getJSONObject(0).getJSONObject("params").getString("service_name"));
		// The stopped state is stored with this exact spelling.
		assertEquals("stoped", app.query("select startStopStatus from t_node where id=?", id));

		b.get("/node?method=deleteById&id=" + id);
		assertEquals(302, b.status);
		assertEquals(0, app.count("select count(*) from t_node where id=?", id));
	}

	@Test
	public void theWatchdogStartsNodesThatDoNotAnswerAndMarksTheOthersStarted() throws Exception {
		// The dead node's port comes from freePort, where no answer is expected.
		int closedPort = AppServer.freePort();
		b.post("/node?method=save", "serverID", String.valueOf(serverId), "type", "node", "name", "dead", "port", String.valueOf(closedPort));
		b.post("/node?method=save", "serverID", String.valueOf(serverId), "type", "node", "name", "alive", "port", String.valueOf(agent.port()));
		int dead = ((Number) app.query("select id from t_node where name='dead'")).intValue();
		int alive = ((Number) app.query("select id from t_node where name='alive'")).intValue();
		int from = agent.received().size();
		// Invokes the static watchdog method in the app's own classes. It sends start_service only
		// to the node that does not answer, and marks both nodes started.
		app.appClass("com.belratix.realTime.services.socket.node2.Bootstrap2").getMethod("testServiceStartStopStatus").invoke(null);
		assertEquals("started", app.query("select startStopStatus from t_node where id=?", dead));
		assertEquals("started", app.query("select startStopStatus from t_node where id=?", alive));
		String starts = received(from, "start_service").toJSONString();
		// Matches the node id as it appears inside the JSON of the collected start messages.
		assertTrue(starts, starts.contains("\"id\":\"" + dead + "\""));
		assertFalse(starts, starts.contains("\"id\":\"" + alive + "\""));
		// Cleanup, so that these nodes do not remain in the node lists.
		b.get("/node?method=deleteById&id=" + dead);
		b.get("/node?method=deleteById&id=" + alive);
	}

	@Test
	public void aConfigFileIsSavedAndPushedToEveryAgent() throws Exception {
		int from = agent.received().size();
		// Repeated conKey, conValueOld and conValue parameters give one triple per key. Only
		// cluster.name changes, so only that key goes into conf, and is_update is "1".
		b.post("/configure", "method", "save", "fileName", "elasticsearch.yml", "conKey", "cluster.name", "conValueOld", "realtime-es",
				"conValue", "rt-it-cluster", "conKey", "http.port", "conValueOld", "9200", "conValue", "9200");
		assertTrue(b.location, b.location.endsWith("/user/properties/edit.jsp"));
		JSONObject params = received(from, "update_config").getJSONObject(0).getJSONObject("params");
		assertEquals("elasticsearch", params.getString("type"));
		assertEquals("1", params.getString("is_update"));
		assertEquals("{\"cluster.name\":\"rt-it-cluster\"}", params.getJSONObject("configure").getString("conf"));
		assertEquals("rt-it-cluster", app.query("select value from t_configure where nodeId=0 and fileName='elasticsearch.yml' and `key`='cluster.name'"));
		// The new cluster name is also copied into system.properties as es_clusterName.
		assertEquals("rt-it-cluster", app.setting("system.properties", "es_clusterName"));
		String page = b.get("/user/properties/edit.jsp").body;
		assertTrue(page, page.contains("value=\"rt-it-cluster\"") && page.contains("name=\"conKey\" value=\"http.port\""));
	}

	@Test
	public void aResetSendsTheFactoryValuesToEveryAgent() throws Exception {
		// Changes the value behind the app's back, so that the reset has something to restore.
		app.connect().createStatement().executeUpdate("update t_configure set value='changed' where fileName='elasticsearch.yml' and `key`='http.port'");
		int from = agent.received().size();
		assertEquals("该配置文件已恢复出厂设置！", b.get("/configure?method=reboot&fileName=elasticsearch.yml").body);
		JSONObject params = received(from, "update_config").getJSONObject(0).getJSONObject("params");
		// A reset is sent with is_update "0", and conf carries the factory value 9200 for
		// http.port.
		assertEquals("0", params.getString("is_update"));
		assertEquals("9200", params.getJSONObject("configure").getJSONObject("conf").getString("http.port"));
		assertEquals("9200", app.query("select value from t_configure where nodeId=0 and fileName='elasticsearch.yml' and `key`='http.port'"));
		assertEquals("前端配置只能手动修改。", b.get("/configure?method=sendConfig&fileName=system.properties").body);
	}

	@Test
	public void systemPropertiesAreSavedHereAndOnThePeers() throws Exception {
		b.post("/configure", "method", "save", "fileName", "system.properties", "conKey", "adminIndex_esCheck", "conValueOld", "false",
				"conValue", "true");
		assertEquals("true", app.setting("system.properties", "adminIndex_esCheck"));
		// The same save also rewrites system.properties on the peer reached through bus_services
		// and the configured port.
		assertEquals("true", peer.setting("system.properties", "adminIndex_esCheck"));
	}

	@Test
	public void thePropertiesEndpointRewritesFilesAndAnswersMissingParameters() throws Exception {
		// This browser never logs in, yet the properties endpoint answers it.
		AppServer.Browser p = peer.browser();
		p.post("/properties?method=save", "fileName", "c3p0.properties", "arrays", "[{\"key\":\"druid.phoenix.user\",\"value\":\"it-user\"}]");
		assertEquals(200, p.status);
		assertEquals("it-user", peer.setting("c3p0.properties", "druid.phoenix.user"));
		assertEquals("参数为空！", p.post("/properties?method=save", "fileName", "system.properties").body);
		assertEquals("hello", p.post("/properties?method=makeTrust", "host", "127.0.0.1").body);
	}

	@Test
	public void aRestartOfTheApiServiceSendsItTheApiList() throws Exception {
		AppServer.Browser p = peer.browser();
		// Two entries in bus_services; restartApi turns their positions into ids, so two entries
		// give the id list "1,2".
		p.post("/properties?method=save", "fileName", "system.properties", "arrays",
				"[{\"key\":\"bus_services\",\"value\":\"127.0.0.1:18011,127.0.0.1:18021\"}]");
		p.post("/properties?method=restartApi");
		Properties nodeBiz = new Properties();
		try (InputStream in = new FileInputStream("target/darwin/conf/biz/common/NODE_BIZ.properties")) {
			nodeBiz.load(in);
		}
		assertEquals("127.0.0.1:18011,127.0.0.1:18021", nodeBiz.getProperty("node.apiservice.ipportlist"));
		assertEquals("1,2", nodeBiz.getProperty("node.apiservice.idlist"));
	}

	@Test
	public void theNodeCheckListHoldsTheServersOfThisHdfs() throws Exception {
		try {
			// Only servers whose agent reports the same HDFS address as this app are listed; port
			// 1 gives an empty list.
			agent.setRemoteHdfs("hdfs://127.0.0.1:8020");
			JSONArray list = JSON.parseArray(b.get("/ajaxServer?method=nodeCheckdeList").body);
			assertEquals(list.toJSONString(), serverId, list.getJSONObject(0).getIntValue("id"));
			agent.setRemoteHdfs("hdfs://127.0.0.1:1");
			assertEquals("[]", b.get("/ajaxServer?method=nodeCheckdeList").body);
		} finally {
			// Resets the agent in finally, so later tests see no remote HDFS.
			agent.setRemoteHdfs(null);
		}
	}

	@Test
	public void resourceLimitsComeFromTheCluster() throws Exception {
		JSONObject res = JSON.parseObject(b.get("/ajaxServer?method=getMaxResources").body);
		assertTrue(res.toJSONString(), res.getBooleanValue("status"));
		int cores = res.getIntValue("allocatedVCores");
		// Asking for exactly the allocated cores gets an "ok" key, and one core more gets an
		// "error" key.
		assertNotNull(JSON.parseObject(b.get("/ajaxServer?method=checkCpuResources&cpuResources=" + cores).body).get("ok"));
		assertNotNull(JSON.parseObject(b.get("/ajaxServer?method=checkCpuResources&cpuResources=" + (cores + 1)).body).get("error"));
	}

	@Test
	public void theApiServiceGetsTheDatabaseSettings() throws Exception {
		// Waits up to 100 × 100 ms = 10 s for the main app to write the file.
		for (int i = 0; i < 100 && !API_JDBC.exists(); i++) {
			Thread.sleep(100);
		}
		Properties jdbc = new Properties();
		try (InputStream in = new FileInputStream(API_JDBC)) {
			jdbc.load(in);
		}
		// The API service's JDBC URL must be the app's own MySQL URL.
		assertEquals(app.setting("c3p0.properties", "druid.mysql.jdbcUrl"), jdbc.getProperty("jdbc.darwin.url"));
	}
}
