package com.belratix.realTime.services.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.AppServer;
import com.belratix.realTime.utils.DesUtil;

/** [datasources]: data sources and their wizard, templates, connections, source types, dictionaries, categories, projects. */
public class DatasourcesTest {

	/**
	 * Also used as the grant target and as the database of the saved connections.
	 */
	static final String DB = "rt_it_datasources";
	static AppServer app;
	static AppServer.Browser b;

	@BeforeClass
	public static void start() throws Exception {
		app = AppServer.deploy("datasources", DB, true).start();
		b = app.browser();
		b.login("admin", "admin123");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	/**
	 * Binds args to the placeholders from 1 on, in order, using a new connection that is closed
	 * afterwards.
	 */
	static void exec(String sql, Object... args) throws Exception {
		try (Connection c = app.connect(); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				s.setObject(i + 1, args[i]);
			}
			s.executeUpdate();
		}
	}

	/**
	 * With no matching row, the cast yields null and intValue throws.
	 */
	static int id(String sql, Object... args) throws Exception {
		return ((Number) app.query(sql, args)).intValue();
	}

	@Test
	public void aDatasourceGoesThroughTheWizardToDoneIsListedAndDeleted() throws Exception {
		assertEquals(200, b.get("/datasources/conn.jsp").status);
		// toFmt stores the first step and redirects to fmt.jsp, carrying source and sourceType.
		b.post("/datasources?method=toFmt", "source", "realTime", "sourceType", "tcp", "port", "5140");
		assertTrue(b.location, b.location.endsWith("/datasources/fmt.jsp?source=realTime&sourceType=tcp"));
		assertEquals(200, b.get("/datasources/fmt.jsp?source=realTime&sourceType=tcp").status);
		// Each columnName … kvMainId group is one column, so these two groups become the two
		// entries of ruleConf's columns.
		b.post("/datasources?method=toDesc", "source", "realTime", "sourceType", "tcp", "delimited", ",", "columnTime", "1",
				"columnName", "time", "columnDesc", "", "columnDateFormat", "yyyy-MM-dd", "columnType", "date", "kvMainId", "",
				"columnName", "host", "columnDesc", "the host", "columnDateFormat", "", "columnType", "string", "kvMainId", "");
		assertTrue(b.location, b.location.endsWith("/datasources/desc.jsp?source=realTime&sourceType=tcp"));
		assertEquals(200, b.get("/datasources/desc.jsp").status);
		b.post("/datasources?method=toDone", "name", "syslog", "tableName", "syslog_t", "tags", "net");
		assertTrue(b.location, b.location.endsWith("/datasources/done.jsp"));

		int id = id("select id from t_datasource where name='syslog'");
		assertEquals("add", app.query("select status from t_datasource where id=?", id));
		JSONObject detail = JSON.parseObject((String) app.query("select sourceDetail from t_datasource where id=?", id));
		assertEquals("5140", detail.getString("port"));
		assertFalse("a tcp source has no script", detail.containsKey("localScript"));
		JSONArray columns = JSON.parseObject((String) app.query("select ruleConf from t_datasource where id=?", id)).getJSONArray("columns");
		assertEquals(2, columns.size());
		// The save path is built from the id; id 5 gives /realtime/datasource/5/output.
		assertEquals("/realtime/datasource/" + id + "/output", app.query("select dataSavePath from t_datasource where id=?", id));
		assertEquals("the draft is used once", 500, b.post("/datasources?method=toDone", "name", "again").status);

		// An id of 0 means a new source, so a taken table name is an error; the source's own id
		// makes the same name "ok".
		assertTrue(b.get("/datasources?method=exist&tableName=syslog_t&id=0").body.contains("error"));
		assertTrue(b.get("/datasources?method=exist&tableName=syslog_t&id=" + id).body.contains("ok"));
		assertTrue(b.get("/datasources?method=exist&tableName=other_t&id=0").body.contains("ok"));
		assertTrue(b.get("/datasources?method=index&keyword=net").body.contains("syslog_t"));
		assertFalse(b.get("/datasources?method=index&source=upload").body.contains("syslog_t"));
		assertTrue(b.get("/datasources?method=edit&id=" + id).location.endsWith("/datasources/conn.jsp?method=edit&id=" + id));

		// an existing source is changed step by step
		b.post("/datasources?method=toFmt", "id", "" + id, "source", "realTime", "sourceType", "tcp", "port", "5141");
		b.post("/datasources?method=toDone", "id", "" + id, "name", "syslog2", "tableName", "syslog_t");
		assertEquals("5141", JSON.parseObject((String) app.query("select sourceDetail from t_datasource where id=?", id)).getString("port"));
		assertEquals("syslog2", app.query("select name from t_datasource where id=?", id));
		exec("update t_datasource set sourceDetail='' where id=?", id);
		b.post("/datasources?method=toFmt", "id", "" + id, "source", "offLine", "sourceType", "ftp", "fileRule", "*.log", "getMethod", "all",
				"ftp_range_type", "none");
		assertEquals("*.log", JSON.parseObject((String) app.query("select sourceDetail from t_datasource where id=?", id)).getString("rule"));

		// a source with a task stays
		exec("insert into t_task (dsId,type,createUid,name) values (?,'dataSource',1,'t')", id);
		b.get("/datasources?method=deleteById&id=" + id);
		assertEquals(500, b.status);
		exec("delete from t_task where dsId=?", id);
		assertTrue(b.get("/datasources?method=deleteById&id=" + id).location.endsWith("/datasources?method=index"));
		assertNull(app.query("select id from t_datasource where id=?", id));
	}

	@Test
	public void aLocalScriptMustBeOneOfTheListedScripts() throws Exception {
		// The listed directory is taken relative to WEB-INF, so "/script/demo/" lists the file
		// written here.
		File dir = new File(app.webapp, "WEB-INF/script/demo");
		dir.mkdirs();
		Files.write(new File(dir, "read.py").toPath(), "print(1)".getBytes());
		assertEquals("[\"read.py\"]", b.get("/datasources?method=getFilesByDir&dir=/script/demo/").body);
		// A file that is not in that listing is refused with 500.
		b.post("/datasources?method=toFmt", "source", "realTime", "sourceType", "localScript", "dir", "/script/demo/", "files", "other.py");
		assertEquals(500, b.status);
		b.post("/datasources?method=toFmt", "source", "realTime", "sourceType", "localScript", "dir", "/script/demo/", "files", "read.py");
		b.post("/datasources?method=toDone", "name", "script");
		// The stored script path is the directory joined with the chosen file.
		assertEquals("/script/demo/read.py", JSON.parseObject((String) app.query("select sourceDetail from t_datasource where name='script'")).getString("localScript"));
		assertTrue(b.get("/datasources?method=pathExists&monitorPath=" + dir.getAbsolutePath()).body.contains("ok"));
		// pathExists checks the server's file system: the absolute temp path is "ok", a missing
		// one an "error".
		assertTrue(b.get("/datasources?method=pathExists&monitorPath=/no/such/dir").body.contains("error"));
	}

	@Test
	public void parseRuleTemplatesAreSavedOnceListedReadAndDeleted() throws Exception {
		String rule = "{\"delimited\":\",\",\"columns\":[]}";
		// The first save answers "0"; the same name and type again answers "2".
		assertEquals("0", b.post("/datasources?method=saveToDsTemplateFunc", "ruleConf", rule, "tmpName", "csv", "type", "hbase").body);
		assertEquals("2", b.post("/datasources?method=saveToDsTemplateFunc", "ruleConf", rule, "tmpName", "csv", "type", "hbase").body);
		JSONArray list = JSON.parseArray(b.get("/datasources?method=hbaseTemplateList").body);
		assertEquals("csv", list.getJSONObject(0).getString("name"));
		int id = list.getJSONObject(0).getIntValue("id");
		// Reading the template back returns its ruleConf exactly as saved.
		assertEquals(rule, b.get("/datasources?method=hbaseTemplateChange&tmpId=" + id).body);
		assertEquals(id, JSON.parseArray(b.get("/dsTemplate?method=selectTemplates&type=hbase").body).getJSONObject(0).getIntValue("id"));
		assertEquals("[]", b.get("/dsTemplate?method=selectTemplates&type=es").body);
		assertEquals("csv", JSON.parseObject(b.get("/dsTemplate?method=selectById&id=" + id).body).getJSONObject("dsInfo").getString("name"));
		// eve: a user whose role may only look at ES models
		exec("INSERT INTO t_role (id,name,status,orgId) VALUES (2,'viewer','y',1)");
		exec("INSERT INTO t_privilege (rid,mid) VALUES (2,53)");
		exec("INSERT INTO t_user (username,password,orgId,roleId,status) VALUES ('eve',md5('pw'),1,2,'y')");
		// For this user, dsInfo comes back empty.
		assertEquals("", JSON.parseObject(app.browser().login("eve", "pw").get("/dsTemplate?method=selectById&id=" + id).body).getString("dsInfo"));
		assertEquals("0", JSON.parseObject(b.get("/dsTemplate?method=deleteById&id=" + id).body).getString("status"));
		// Deleting an id that is already gone answers "1".
		assertEquals("1", JSON.parseObject(b.get("/dsTemplate?method=deleteById&id=" + id).body).getString("status"));
		b.post("/datasources?method=saveToDsTemplateFunc", "ruleConf", rule, "tmpName", "csv2", "type", "hbase");
		assertEquals("0", b.get("/datasources?method=delSelectDsTmp&dsTmpId=" + id("select id from t_dsTemplate where name='csv2'")).body);
		// With csv deleted above and csv2 deleted here, no template is left.
		assertNull(app.query("select id from t_dsTemplate"));
	}

	@Test
	public void aConnectionIsSavedWithItsPasswordEncryptedAndTestedAgainstMariaDb() throws Exception {
		// MariaDB matches the user's host part on its own, so the account is made for both forms
		// of the loopback host.
		for (String host : new String[] { "localhost", "127.0.0.1" }) {
			exec("CREATE USER IF NOT EXISTS 'rt_conn'@'" + host + "' IDENTIFIED BY 'rt_conn'");
			exec("GRANT SELECT ON `" + DB + "`.* TO 'rt_conn'@'" + host + "'");
		}
		b.post("/user/connConf?method=save", "type", "MySql", "name", "maria", "host", "127.0.0.1", "port", "3306",
				"username", "rt_conn", "password", "rt_conn", "database", DB);
		assertTrue(b.location, b.location.endsWith("/user/connConf?method=index&type=database"));
		int id = id("select id from t_connConf where name='maria'");
		// The password is stored DES-encrypted inside the conf JSON.
		String stored = JSON.parseObject((String) app.query("select conf from t_connConf where id=?", id)).getString("password");
		assertNotEquals("rt_conn", stored);
		assertEquals("rt_conn", DesUtil.decrypt(stored, app.setting("system.properties", "des_key")));
		assertTrue(b.get("/user/connConf?method=index&type=database").body.contains("maria"));
		assertFalse(b.get("/user/connConf?method=index&type=ftp").body.contains("maria"));
		assertTrue(b.get("/user/connConf?method=exist&name=maria&checkType=database").body.contains("error"));
		assertTrue(b.get("/user/connConf?method=exist&name=maria&id=" + id + "&checkType=database").body.contains("ok"));
		assertEquals(200, b.get("/user/connConf?method=edit&id=" + id).status);

		String conf = "{\"host\":\"127.0.0.1\",\"port\":\"3306\",\"username\":\"rt_conn\",\"database\":\"" + DB + "\",\"password\":";
		// A working link answers "0_". A wrong password, the wrong driver type, or an FTP port
		// with nothing on it all answer "1".
		assertEquals("0_", b.post("/user/connConf?method=testLink", "type", "MySql", "linkConf", conf + "\"rt_conn\"}").body);
		assertEquals("1", b.post("/user/connConf?method=testLink", "type", "MySql", "linkConf", conf + "\"wrong\"}").body);
		assertEquals("1", b.post("/user/connConf?method=testLink", "type", "Oracle", "linkConf", conf + "\"rt_conn\"}").body);
		assertEquals("1", b.post("/user/connConf?method=testLink", "type", "PassiveFtp", "linkConf",
				"{\"host\":\"127.0.0.1\",\"port\":\"" + AppServer.freePort() + "\",\"username\":\"u\",\"password\":\"p\"}").body);

		// Saving with an id renames the row in place.
		b.post("/user/connConf?method=save", "id", "" + id, "type", "MySql", "name", "maria2", "host", "127.0.0.1", "port", "3306",
				"username", "rt_conn", "password", "x", "database", DB);
		assertEquals("maria2", app.query("select name from t_connConf where id=?", id));
		assertTrue(b.get("/user/connConf?method=deleteById&type=database&id=" + id).location.endsWith("/user/connConf?method=index&type=database"));
		assertNull(app.query("select id from t_connConf where id=?", id));
	}

	@Test
	public void anScpConnectionLogsInOnlyToAKnownHost() throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port; getPort gives the real one once started.
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		sshd.setKeyPairProvider(keys);
		// Only the user rt with password rt-pw can log in.
		sshd.setPasswordAuthenticator((user, pw, session) -> "rt".equals(user) && "rt-pw".equals(pw));
		sshd.start();
		String home = System.getProperty("user.home");
		try {
			File fake = Files.createTempDirectory("home").toFile();
			// The app runs in this JVM, so an empty temporary home means there is no known_hosts,
			// and the first scp test fails.
			System.setProperty("user.home", fake.getPath());
			String conf = "{\"host\":\"127.0.0.1\",\"port\":\"" + sshd.getPort() + "\",\"username\":\"rt\",\"password\":\"rt-pw\"}";
			assertEquals("1", b.post("/user/connConf?method=testLink", "type", "scp", "linkConf", conf).body);
			KeyPair key = keys.loadKeys(null).iterator().next();
			new File(fake, ".ssh").mkdirs();
			// Adds a known_hosts line in "[host]:port key" form for the generated host key, after
			// which login works.
			Files.write(new File(fake, ".ssh/known_hosts").toPath(),
					("[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n").getBytes());
			assertEquals("0_", b.post("/user/connConf?method=testLink", "type", "scp", "linkConf", conf).body);
			// With the host known, a wrong password still fails.
			assertEquals("1", b.post("/user/connConf?method=testLink", "type", "scp", "linkConf", conf.replace("rt-pw", "bad")).body);
		} finally {
			// Restores the real home and stops the server, even if an assert failed.
			System.setProperty("user.home", home);
			sshd.stop(true);
		}
	}

	@Test
	public void sourceTypesAreSavedListedAndDeleted() throws Exception {
		String st = "{\"name\":\"weblog\",\"fields\":[{\"name\":\"ip\",\"type\":\"string\"}]}";
		assertEquals("{\"status\":true}", b.post("/sourceType?method=save", "sourceType", st).body);
		int id = id("select id from t_sourceType where name='weblog'");
		// The source type JSON is stored exactly as sent.
		assertEquals(st, app.query("select sourceType from t_sourceType where id=?", id));
		assertEquals("weblog", JSON.parseObject(b.get("/sourceType?method=list").body).getJSONArray("list").getJSONObject(0).getString("name"));
		// Saving with an id rewrites that row; the field "ip" becomes "host".
		assertEquals("{\"status\":true}", b.post("/sourceType?method=save", "id", "" + id, "sourceType", st.replace("ip", "host")).body);
		assertTrue(((String) app.query("select sourceType from t_sourceType where id=?", id)).contains("host"));
		assertEquals("1", b.get("/sourceType?method=checkUsed&name=weblog&compId=1").body);
		assertEquals("{\"status\":true}", b.get("/sourceType?method=deleteById&id=" + id).body);
		// A second delete of the same id reports false.
		assertEquals("{\"status\":false}", b.get("/sourceType?method=deleteById&id=" + id).body);
		// A browser without login is sent to the login page.
		assertTrue(app.browser().get("/sourceType?method=list").location.endsWith("/login.jsp"));
	}

	@Test
	public void aDictionaryWithItemsIsSavedReadBackEditedAndDeleted() throws Exception {
		// Three item rows; the one with an empty key is dropped, which leaves two.
		b.post("/user/keyvalue?method=save", "field", "ip", "id", "0", "key", "10.0.0.1", "value", "A", "id", "0", "key", "10.0.0.2",
				"value", "B", "id", "0", "key", "", "value", "");
		assertEquals("/user/keyvalue?method=index", b.location.substring(b.location.indexOf("/user")));
		int main = id("select id from t_keyvalueMain where field='ip'");
		JSONArray items = JSON.parseArray(b.get("/user/keyvalue?method=getKvById&id=" + main).body);
		assertEquals(2, items.size());
		assertTrue(b.get("/user/keyvalue?method=index").body.contains(">ip<"));
		assertTrue(b.get("/user/keyvalue?method=exist&field=ip").body.contains("error"));
		assertTrue(b.get("/user/keyvalue?method=exist&field=ip&id=" + main).body.contains("ok"));
		assertEquals(200, b.get("/user/keyvalue?method=edit&id=" + main).status);

		// a row left out is removed, a kept one changed
		int first = id("select id from t_keyvalueItem where `key`='10.0.0.1'");
		// Items are matched by their id: the one sent is changed, and the one left out is deleted.
		b.post("/user/keyvalue?method=save", "kvMainId", "" + main, "field", "ip", "id", "" + first, "key", "10.0.0.1", "value", "AA");
		items = JSON.parseArray(b.get("/user/keyvalue?method=getKvById&id=" + main).body);
		assertEquals(1, items.size());
		assertEquals("AA", items.getJSONObject(0).getString("value"));
		// new rows alone replace the old ones
		b.post("/user/keyvalue?method=save", "kvMainId", "" + main, "field", "ip", "id", "0", "key", "10.0.0.9", "value", "C");
		items = JSON.parseArray(b.get("/user/keyvalue?method=getKvById&id=" + main).body);
		assertEquals(1, items.size());
		assertEquals("10.0.0.9", items.getJSONObject(0).getString("key"));

		b.get("/user/keyvalue?method=deleteById&id=" + main);
		assertNull(app.query("select id from t_keyvalueMain where id=?", main));
		// Deleting the dictionary also removes its items.
		assertNull(app.query("select id from t_keyvalueItem where kvMainId=?", main));
	}

	@Test
	public void theValueMappingOfADatasourceKeepsEverySubmittedRow() throws Exception {
		b.post("/keyvalue?method=save", "dsId", "7", "id", "0", "key", "a", "value", "1", "id", "0", "key", "b", "value", "2");
		assertEquals("/keyvalue/index.jsp?dsId=7", b.location.substring(b.location.indexOf("/keyvalue")));
		assertEquals(200, b.get("/keyvalue/index.jsp?dsId=7").status);
		int a = id("select id from t_keyvalue where `key`='a'");
		int c = id("select id from t_keyvalue where `key`='b'");
		// Rows sent with their ids are updated in place, so the count stays 2.
		b.post("/keyvalue?method=save", "dsId", "7", "id", "" + a, "key", "a", "value", "11", "id", "" + c, "key", "b", "value", "22");
		assertEquals(2L, ((Number) app.query("select count(*) from t_keyvalue where dsId=7")).longValue());
		assertEquals("22", app.query("select `value` from t_keyvalue where id=?", c));
		// A save sends the full set for dsId 7, so one new row leaves one row.
		b.post("/keyvalue?method=save", "dsId", "7", "id", "0", "key", "c", "value", "3");
		assertEquals(1L, ((Number) app.query("select count(*) from t_keyvalue where dsId=7")).longValue());
	}

	@Test
	public void aCategoryTreeIsBuiltAndADuplicateNameRefused() throws Exception {
		b.post("/dataCategory?method=save", "name", "net");
		assertTrue(b.location.endsWith("/dataCategory?method=index"));
		int root = id("select id from t_dataCategory where name='net'");
		// newChild answers "0" on success and "1" when no pid is given.
		assertEquals("0", b.post("/dataCategory?method=newChild", "pid", "" + root, "insertName", "fw").body);
		int fw = id("select id from t_dataCategory where name='fw'");
		assertEquals("0", b.post("/dataCategory?method=newChild", "pid", "" + fw, "insertName", "fw-a").body);
		int leaf = id("select id from t_dataCategory where name='fw-a'");
		assertEquals("1", b.post("/dataCategory?method=newChild", "insertName", "x").body);

		// fw-a sits three levels of children below the first tree entry, so the tree has one level
		// above net.
		JSONObject top = JSON.parseArray(b.get("/dataCategory?method=mainTree").body).getJSONObject(0);
		assertEquals("fw-a", top.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0)
				.getJSONArray("children").getJSONObject(0).getString("name"));
		assertEquals(root, JSON.parseObject(b.get("/dataCategory?method=select&id=" + fw).body).getIntValue("pId"));

		// exist looks for the name among the children of pid only; under fw the name "fw" is free.
		assertTrue(b.get("/dataCategory?method=exist&name=fw&pid=" + root).body.contains("error"));
		assertTrue(b.get("/dataCategory?method=exist&name=fw&pid=" + fw).body.contains("ok"));
		// exist01 ignores the row being renamed, so fw may keep its own name, but the name clashes
		// for root.
		assertEquals("ok", b.get("/dataCategory?method=exist01&editName=fw&pid=" + root + "&id=" + fw).body);
		assertEquals("error", b.get("/dataCategory?method=exist01&editName=fw&pid=" + root + "&id=" + root).body);
		assertEquals("0", b.post("/dataCategory?method=editChild", "id", "" + fw, "editPid", "" + root, "editName", "firewall").body);
		assertEquals("firewall", app.query("select name from t_dataCategory where id=?", fw));

		// a category whose subtree holds a data model stays
		exec("insert into t_esIndex (indexName,tableName,createUid,categoryId) values ('fwlog','fw_t',1,?)", leaf);
		assertTrue(b.get("/dataCategory?method=selectNode&id=" + root).body.contains("fwlog"));
		assertTrue(b.get("/dataCategory?method=index&categoryId=" + leaf).body.contains("fw_t"));
		assertEquals("2", b.post("/dataCategory?method=deleteNode", "id", "" + fw, "pid", "" + root).body);
		exec("delete from t_esIndex");
		assertEquals("0", b.post("/dataCategory?method=deleteNode", "id", "" + fw, "pid", "" + root).body);
		// Only net is left, so deleting fw also removed its child fw-a.
		assertEquals(1L, ((Number) app.query("select count(*) from t_dataCategory")).longValue());
	}

	@Test
	public void aProjectUsedByAFlowIsNotDeleted() throws Exception {
		b.post("/user/project?method=save", "name", "ops");
		assertTrue(b.location.endsWith("/user/project?method=index"));
		int id = id("select id from t_project where name='ops'");
		assertTrue(b.get("/user/project?method=index&name=op").body.contains(">ops<"));
		assertTrue(b.get("/user/project?method=exist&name=ops").body.contains("error"));
		assertTrue(b.get("/user/project?method=exist&name=ops&id=" + id).body.contains("ok"));
		assertEquals(200, b.get("/user/project?method=edit&id=" + id).status);
		// The flowId is carried into the redirect.
		b.post("/user/project?method=save", "id", "" + id, "name", "ops2", "flowId", "3");
		assertTrue(b.location.endsWith("/user/project?method=index&flowId=3"));
		assertEquals("ops2", app.query("select name from t_project where id=?", id));

		exec("insert into t_flow (projectId,name,createtime,createUid) values (?,'f',now(),1)", id);
		// A flow that uses the project makes the delete answer with an alert script, and the row
		// stays.
		assertTrue(b.get("/user/project?method=deleteById&id=" + id).body.contains("alert("));
		assertEquals(id, id("select id from t_project where id=?", id));
		exec("delete from t_flow where projectId=?", id);
		assertTrue(b.get("/user/project?method=deleteById&id=" + id).location.endsWith("/user/project?method=index"));
		assertNull(app.query("select id from t_project where id=?", id));
	}

	@Test
	public void aLongSourceTypeAndTheShippedScriptAreTaken() throws Exception {
		StringBuilder fields = new StringBuilder();
		// Builds twenty comma-separated field objects, to check that a long source type is stored
		// whole.
		for (int i = 0; i < 20; i++) {
			fields.append(i == 0 ? "" : ",").append("{\"name\":\"field").append(i).append("\",\"type\":\"string\"}");
		}
		String st = "{\"name\":\"wide\",\"fields\":[" + fields + "]}";
		assertEquals("{\"status\":true}", b.post("/sourceType?method=save", "sourceType", st).body);
		int id = id("select id from t_sourceType where name='wide'");
		assertEquals(st, app.query("select sourceType from t_sourceType where id=?", id));
		b.get("/sourceType?method=deleteById&id=" + id);

		// The scripts directory lists this one file name, and toFmt accepts it.
		assertEquals("[\"time_host.py\"]", b.get("/datasources?method=getFilesByDir&dir=/script/").body);
		b.post("/datasources?method=toFmt", "source", "realTime", "sourceType", "localScript", "dir", "/script/", "files", "time_host.py");
		assertTrue(b.location, b.location.endsWith("/datasources/fmt.jsp?source=realTime&sourceType=localScript"));
	}

	@Test
	public void theCodesRefusalsShowOnTheErrorPagesInUtf8() throws Exception {
		AppServer.Browser fresh = app.browser();
		fresh.login("admin", "admin123");
		fresh.post("/datasources?method=toDone", "name", "none");
		assertEquals(500, fresh.status);
		assertTrue(fresh.body, fresh.body.contains("没有数据源草稿！"));
		assertEquals(404, fresh.get("/no/such/page.jsp").status);
		assertTrue(fresh.body, fresh.body.contains("<h1>404</h1>"));
	}

	// ---- edit pages filled, the template and value-mapping menus ----

	@Test
	public void editPagesShowTheStoredItemAndSaveItInPlace() throws Exception {
		// An Oracle connection with a mode, so the edit page must preselect both the type and the
		// mode.
		b.post("/user/connConf?method=save", "type", "Oracle", "name", "ora", "host", "10.1.1.1", "port", "1521", "username", "scott",
				"password", "tiger", "database", "orcl", "mode", "serviceName");
		String page = b.get("/user/connConf?method=edit&id=" + id("select id from t_connConf where name='ora'")).body;
		assertTrue(page, page.contains("<option selected>Oracle") && page.contains("value=\"10.1.1.1\"") && page.contains("value=\"tiger\"")
				&& page.contains("selected>serviceName"));
		// A data source written straight into the table, so its edit page is filled only from
		// sourceDetail.
		exec("insert into t_datasource (name,status,source,sourceType,sourceDetail,createUid) values ('ftpds','add','offLine','ftp',?,1)",
				"{\"rule\":\"*.log\",\"getMethod\":\"all\",\"range_type\":\"fix\",\"start_time\":\"2020-01-01\",\"stop_time\":\"\"}");
		page = b.get("/datasources/conn.jsp?method=edit&id=" + id("select id from t_datasource where name='ftpds'")).body;
		assertTrue(page, page.contains("value=\"*.log\"") && page.contains("<option selected>fix") && page.contains("value=\"2020-01-01\""));

		b.post("/user/keyvalue?method=save", "field", "port", "id", "0", "key", "a", "value", "1");
		int main = id("select id from t_keyvalueMain where field='port'");
		page = b.get("/user/keyvalue?method=edit&id=" + main).body;
		assertTrue(page, page.contains("value=\"port\""));
		// (?s) lets '.' cross newlines. The group takes the digits of the id field just before the
		// key "a"; with no match, replaceAll returns the whole page.
		String item = page.replaceAll("(?s).*name=\"id\" value=\"(\\d+)\"><input name=\"key\" value=\"a\".*", "$1");
		b.post("/user/keyvalue?method=save", "kvMainId", "" + main, "field", "port", "id", item, "key", "a", "value", "2");
		assertEquals("2", app.query("select `value` from t_keyvalueItem where kvMainId=? and `key`='a'", main));
	}

	@Test
	public void theTemplateAndValueMappingMenusListTheirItems() throws Exception {
		assertEquals("0", b.post("/datasources?method=saveToDsTemplateFunc", "tmpName", "tplA", "type", "hbase", "ruleConf", "{}").body);
		b.post("/keyvalue?method=save", "dsId", "8", "id", "0", "key", "k8", "value", "v8");
		String home = b.get("/index.jsp").body;
		// The menu link is found by its label on the home page, and its href is then followed.
		String templates = b.get(home.replaceAll("(?s).*href=\"([^\"]+)\">数据模板<.*", "$1")).body;
		assertTrue(templates, templates.contains("<td>tplA</td>"));
		String mappings = b.get(home.replaceAll("(?s).*href=\"([^\"]+)\">键值映射<.*", "$1")).body;
		assertTrue(mappings, mappings.contains("<td>k8</td><td>v8</td>"));
	}
}
