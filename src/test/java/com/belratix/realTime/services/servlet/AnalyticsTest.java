/*
 * Integration tests that drive one deployed application over HTTP, mostly as the logged-in admin,
 * and check the results in the application database, the Hive metastore database, HDFS and
 * downloaded Excel and PDF files. The class setup builds a separate metastore database from a SQL
 * script, then deploys the app with the bus and HDFS and points its Hive JDBC URL at that
 * database. Every test shares the same static server and admin session, so rows, tables and HDFS
 * folders made by one test stay visible to the others. Small helpers wrap the repeated request
 * sequences: saving a model, running HBase SQL until done, listing, downloading and uploading.
 */
package com.belratix.realTime.services.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.AppServer;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import stubs.hosts.Hosts;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * SQL analytics (HBase through the Phoenix stand-in, Hive through the bus), its history,
 * the HBase menu, the HDFS browser, the Hive metastore tree, UDCs and scripts.
 */
public class AnalyticsTest {

	/**
	 * Name of the database that holds the metastore tables; it is dropped and rebuilt at each
	 * class start and spliced into both the DDL and the JDBC URL handed to the app.
	 */
	static final String HIVE_DB = "rt_it_analytics_hive";
	/**
	 * Shared by every test and stopped once in stop.
	 */
	static AppServer app;
	/**
	 * One admin login reused by all tests and helpers; download also borrows its cookie.
	 */
	static AppServer.Browser admin;

	@BeforeClass
	public static void start() throws Exception {
		// the stand-in metastore, in its own database
		String schema = new String(Files.readAllBytes(new File("stubs/hive/metastore.sql").toPath()), StandardCharsets.UTF_8);
		// The URL names no database, so the session can drop and create HIVE_DB before switching
		// into it.
		try (Connection c = DriverManager.getConnection(AppServer.JDBC + AppServer.JDBC_PARAMS, "root", "");
				Statement s = c.createStatement()) {
			s.executeUpdate("DROP DATABASE IF EXISTS " + HIVE_DB);
			s.executeUpdate("CREATE DATABASE " + HIVE_DB + " DEFAULT CHARACTER SET UTF8");
			// Switches this session to the new database, so the unqualified statements of the
			// script create their tables there.
			s.executeUpdate("use " + HIVE_DB);
			// Full-line "--" comments are removed first (multiline mode makes ^ and $ match per
			// line), then the text is split at a semicolon followed by whitespace that ends in a
			// newline; "CREATE TABLE A(x int);\n\nCREATE TABLE B(y int);\n" yields two statements.
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
				// Pieces left blank, for example by a removed comment between two statements, are
				// skipped.
				if (!sql.trim().isEmpty()) {
					s.executeUpdate(sql);
				}
			}
		}
		app = AppServer.deploy("analytics", "rt_it_analytics", true).withBus().withHdfs();
		// Set between deploy and start so the started app reads the metastore from HIVE_DB.
		app.setting("c3p0.properties", "druid.hive.jdbcUrl", AppServer.JDBC + HIVE_DB + AppServer.JDBC_PARAMS);
		app.start();
		admin = app.browser().login("admin", "admin123");
	}

	@AfterClass
	public static void stop() throws Exception {
		// app stays null if start threw before deploy returned, and there is then nothing to stop.
		if (app != null) {
			app.stop();
		}
	}

	/** Saves a model; returns its id. */
	static int saveModel(String name, String type, String sql) throws Exception {
		// An empty id asks for a new row; projectId 1 matches the project row inserted by the
		// HBase menu test.
		admin.post("/analytics?method=save", "id", "", "name", name, "projectId", "1", "linktype", type, "sql", sql, "status", "y");
		assertEquals(302, admin.status);
		assertTrue(admin.location, admin.location.contains("analytics/edit.jsp?linktype=" + type + "&id="));
		// Takes the digits after "&id=" in the redirect, so
		// ".../analytics/edit.jsp?linktype=Hbase&id=12" gives 12; without a match replaceAll
		// returns the whole location and parseInt throws.
		return Integer.parseInt(admin.location.replaceAll(".*&id=(\\d+).*", "$1"));
	}

	/** Runs HBase SQL and waits until every statement is done; returns the job id. */
	static String runHbase(int id, String sql) throws Exception {
		// respStatus "0" means the job was accepted; its jobId keys the result rows and the
		// polling below.
		JSONObject r = JSON.parseObject(admin.post("/analytics?method=running", "linktype", "Hbase", "id", "" + id, "sql", sql).body);
		assertEquals("0", r.getString("respStatus"));
		String jobId = r.getString("jobId");
		// Polls at most 30 times with no pause, reading the log view of result 1; "success" marks
		// the job as finished rather than successful, since the explain test returns from here
		// with a stored status of faild.
		for (int i = 0; i < 30; i++) {
			JSONObject log = JSON.parseObject(admin.get("/analytics?method=analyticsResult&linktype=Hbase&isLog=true&resultId=1&resultJobId=" + jobId).body);
			if (log.getBooleanValue("success")) {
				return jobId;
			}
		}
		throw new AssertionError("job still running: " + jobId);
	}

	@Test
	public void aModelRunsThroughPhoenixAndItsRowsExportToExcelAndPdf() throws Exception {
		int id = saveModel("orders", "Hbase", "select * from ORDERS");
		assertEquals("select * from ORDERS", app.query("select `sql` from t_analytics where id=?", id));
		assertTrue(admin.get("/analytics?method=edit&linktype=Hbase&id=" + id).body.contains("select * from ORDERS"));

		runHbase(id, "create table ORDERS (ID varchar primary key, ITEM varchar)");
		// Two statements joined by ";" make one job whose result rows are numbered per statement,
		// so id=2 is the second upsert.
		String upsert = runHbase(id, "upsert into ORDERS values ('1','tea');upsert into ORDERS values ('2','rice')");
		assertEquals("success", app.query("select status from t_analyticsResult where jobId=? and id=2", upsert));
		// Ordered by ID, so row 0 of the grid is "tea" and row 1 is "rice".
		String select = runHbase(id, "select ID, ITEM from ORDERS order by ID");

		JSONObject grid = JSON.parseObject(admin.get("/analytics?method=analyticsResult&linktype=Hbase&resultId=1&resultJobId=" + select).body);
		JSONArray rows = grid.getJSONArray("data");
		assertEquals(2, rows.size());
		assertEquals("rice", rows.getJSONObject(1).getString("ITEM"));

		byte[] xls = download("/analytics?method=exportExcel&id=1&jobId=" + select);
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
		// The column order in the sheet is not fixed, so ITEM's column is found from the header in
		// row 0: 0 if cell 0 holds ITEM, otherwise 1; data then sits in rows 1 and 2.
		int item = "ITEM".equals(sheet.getRow(0).getCell(0).getStringCellValue()) ? 0 : 1;
		assertEquals("ITEM", sheet.getRow(0).getCell(item).getStringCellValue());
		assertEquals("tea", sheet.getRow(1).getCell(item).getStringCellValue());
		assertEquals("rice", sheet.getRow(2).getCell(item).getStringCellValue());

		byte[] pdf = download("/analytics?method=exportPdf&id=1&jobId=" + select);
		// the cells are in STSong-Light (UCS-2 codes), the titles in Helvetica
		PdfReader reader = new PdfReader(pdf);
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("ITEM"));
		// Decoding the whole content stream as UTF-16BE garbles the single-byte operators but
		// turns two-byte cell codes back into text, e.g. bytes 00 74 00 65 00 61 read as "tea".
		String content = new String(reader.getPageContent(1), StandardCharsets.UTF_16BE);
		assertTrue(content.contains("tea") && content.contains("rice"));

		// the runs are in the history, and one opens again in the editor
		assertTrue(admin.get("/anaHistory?method=index").body.contains("select ID, ITEM from ORDERS order by ID"));
		// The history row is found by its exact SQL text; running it redirects to the editor with
		// both the model id and the history id.
		Object historyId = app.query("select id from t_analyticsHistory where `sql`=?", "select ID, ITEM from ORDERS order by ID");
		admin.get("/anaHistory?method=run&id=" + historyId + "&anaId=" + id);
		assertTrue(admin.location, admin.location.endsWith("analytics/edit.jsp?id=" + id + "&historyId=" + historyId));
		assertTrue(admin.get("/analytics/edit.jsp?id=" + id + "&historyId=" + historyId).body.contains("select ID, ITEM from ORDERS order by ID"));
	}

	@Test
	public void anIndexNameIsCheckedAndAModelDeleted() throws Exception {
		// before any datasource exists the check still answers
		assertTrue(admin.get("/analytics?method=indexNameExist&id=0&indexName=idx11").body.contains("ok"));
		admin.post("/analytics?method=save", "id", "", "name", "indexed", "projectId", "1", "linktype", "Hbase", "sql", "select 1",
				"status", "y", "addLuceneIndex", "on", "indexName", "idx11");
		Object id = app.query("select id from t_analytics where indexName='idx11'");
		app.connect().createStatement().executeUpdate("INSERT INTO t_datasource (name) VALUES ('ds11')");
		// With a datasource row present, a new model (id 0) may not reuse idx11, but the model
		// that already owns it (its own id) may.
		assertTrue(admin.get("/analytics?method=indexNameExist&id=0&indexName=idx11").body.contains("error"));
		assertTrue(admin.get("/analytics?method=indexNameExist&id=" + id + "&indexName=idx11").body.contains("ok"));
		// Delete answers "0" in the body and removes the row.
		assertEquals("0", admin.post("/analytics?method=delete&id=" + id).body);
		assertNull(app.query("select id from t_analytics where id=?", id));
	}

	@Test
	public void aLimitQueryOverAliasedCommaJoinedTablesRuns() throws Exception {
		int id = saveModel("aj", "Hbase", "select * from AJ");
		runHbase(id, "create table AJ (ID varchar primary key)");
		runHbase(id, "upsert into AJ values ('1')");
		// Aliases over a comma join with a limit; status of the single statement (id=1) must be
		// success.
		String job = runHbase(id, "select A.ID from AJ A, AJ B where A.ID=B.ID limit 1");
		assertEquals("success", app.query("select status from t_analyticsResult where jobId=? and id=1", job));
		// a view made by "as select", with no column list (the Phoenix stand-in keeps an earlier run's view)
		runHbase(id, "drop view AJV");
		job = runHbase(id, "create view AJV as select * from AJ");
		assertEquals("success", app.query("select status from t_analyticsResult where jobId=? and id=1", job));
	}

	@Test
	public void aStatementPhoenixDoesNotRunEndsFailedNotRunning() throws Exception {
		// Uses model id 1 without saving one; the explain statement finishes but is refused.
		String job = runHbase(1, "explain select ID from T1 limit 1");
		// "faild" is the exact status text the app stores for a refused statement.
		assertEquals("faild", app.query("select status from t_analyticsResult where jobId=? and id=1", job));
		assertEquals("不支持此SQL语句！", app.query("select log from t_analyticsResult where jobId=? and id=1", job));
	}

	@Test
	public void theHiveTreeListsTheMetastoreTablesAndTheirColumns() throws Exception {
		try (Connection c = DriverManager.getConnection(AppServer.JDBC + HIVE_DB + AppServer.JDBC_PARAMS, "root", "");
				Statement s = c.createStatement()) {
			// Storage descriptor 17 points at column descriptor 27; table 7 in database 1 points
			// at SD 17; the column city belongs to CD 27, so the three rows link table to column.
			s.executeUpdate("INSERT INTO SDS (SD_ID,CD_ID) VALUES (17,27)");
			s.executeUpdate("INSERT INTO TBLS (TBL_ID,DB_ID,OWNER,SD_ID,TBL_NAME,TBL_TYPE) VALUES (7,1,'admin',17,'visits','MANAGED_TABLE')");
			s.executeUpdate("INSERT INTO COLUMNS_V2 (CD_ID,COLUMN_NAME,TYPE_NAME,INTEGER_IDX) VALUES (27,'city','string',0)");
		}
		// The keyword "visit" filters by table name, leaving only visits, whose children are named
		// "column(type)", e.g. "city(string)".
		JSONArray tree = JSON.parseArray(admin.get("/analytics?method=dsMenus&linktype=Hive&dsKeyword=visit").body);
		assertEquals(1, tree.size());
		assertEquals("visits", tree.getJSONObject(0).getString("name"));
		assertEquals("city(string)", tree.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("name"));
		// Without a keyword the whole tree comes back, including a bytes column of type bigint
		// that this test did not insert.
		assertTrue(admin.get("/analytics?method=dsMenus&linktype=Hive").body.contains("bytes(bigint)"));
	}

	@Test
	public void aHiveRunGoesOverTheBusAndItsRowsComeBack() throws Exception {
		int id = saveModel("hive sum", "Hive", "select 1+1 as TOTAL");
		JSONObject r = JSON.parseObject(admin.post("/analytics?method=running", "linktype", "Hive", "id", "" + id,
				"inte_type", "runJob", "sql", "select 40+2 as TOTAL").body);
		assertEquals("0", r.getString("respStatus"));
		// No polling: the Hive run's rows can be read right after the running call returns.
		JSONObject grid = JSON.parseObject(admin.get("/analytics?method=analyticsResult&linktype=Hive&resultId=1&resultJobId="
				+ r.getString("jobId")).body);
		// 42 shows the posted SQL is run, not the saved model's 1+1.
		assertEquals("42", grid.getJSONArray("data").getJSONObject(0).getString("TOTAL"));
		// a row whose last cell is empty
		r = JSON.parseObject(admin.post("/analytics?method=running", "linktype", "Hive", "id", "" + id,
				"inte_type", "runJob", "sql", "select 'x' as A, '' as B").body);
		grid = JSON.parseObject(admin.get("/analytics?method=analyticsResult&linktype=Hive&resultId=1&resultJobId="
				+ r.getString("jobId")).body);
		// An empty last cell comes back as "" rather than being dropped from the row.
		assertEquals("", grid.getJSONArray("data").getJSONObject(0).getString("B"));
		assertEquals("admin", app.query("select createAccount from t_analyticsHistory where anaId=? and `sql`=?", id, "select 40+2 as TOTAL"));

		// a spline chart is fed the same way
		app.connect().createStatement().executeUpdate("INSERT INTO t_chart (id,name,chartType,`sql`) VALUES (11,'c','spline','select 7 as V')");
		// One row of one column: each value followed by a tab, each row ended by a newline, giving
		// "7\t\n".
		assertEquals("7\t\n", admin.get("/analytics?method=runningOnChart&graphid=11").body);

		// a statement the back end refuses gives its status and no job
		r = JSON.parseObject(admin.post("/analytics?method=running", "linktype", "Hive", "id", "" + id,
				"inte_type", "runJob", "sql", "select * from no_such_table").body);
		// respStatus "1" reports the refusal, and no result row is stored under the returned
		// jobId.
		assertEquals("1", r.getString("respStatus"));
		assertNull(app.query("select id from t_analyticsResult where jobId=?", r.getString("jobId")));
	}

	@Test
	public void theHbaseMenuShowsTheModelsAndTheHdfsCapacity() throws Exception {
		// Row id 1 matches the projectId that saveModel posts.
		app.connect().createStatement().executeUpdate("INSERT INTO t_project (id,name,createUid,createUsername) VALUES (1,'p1',1,'admin')");
		saveModel("menu model", "Hbase", "select 1");
		assertTrue(admin.get("/hbase?method=getMenus").body.contains("menu model"));
		assertTrue(admin.get("/hbase?method=index").body.contains("/hbase?method=clusterInfo"));
		JSONObject capacity = JSON.parseObject(admin.get("/hbase?method=clusterInfo").body);
		// NodeCount counts the HDFS datanodes reported for the cluster the app is attached to;
		// usedPer is a percentage string.
		assertEquals(Integer.valueOf(1), capacity.getInteger("NodeCount"));
		assertTrue(capacity.getString("usedPer"), capacity.getString("usedPer").endsWith("%"));
	}

	@Test
	public void anHdfsFileIsUploadedListedRenamedDownloadedAndDeleted() throws Exception {
		String dir = "/realtime/files";
		admin.post("/config/hdfs?method=mkdir", "hdfsPath", "/realtime");
		// mkdir answers with the new folder's name in the body, so "/realtime/" + body is its
		// path; rename then moves it to dir.
		assertEquals("0", admin.post("/config/hdfs?method=rename", "oldPath", "/realtime/" + admin.body, "newPath", dir).body);
		byte[] bytes = "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8);
		assertEquals("0", upload(admin, dir, "data.csv", bytes));
		assertTrue(list(admin, dir).contains("data.csv"));
		// cat turns each newline into "</br>", so "a,b\n1,2\n" comes back as "a,b</br>1,2</br>".
		assertEquals("a,b</br>1,2</br>", admin.get("/config/hdfs?method=cat&offset=0&charset=utf-8&path=" + dir + "/data.csv").body);
		assertEquals("0", admin.post("/config/hdfs?method=rename", "oldPath", dir + "/data.csv", "newPath", dir + "/renamed.csv").body);
		String listed = list(admin, dir);
		assertTrue(listed, listed.contains("renamed.csv") && !listed.contains("data.csv"));
		// exportOrigFile returns the stored bytes unchanged.
		assertArrayEquals(bytes, download("/config/hdfs?method=exportOrigFile&charset=utf-8&path=" + dir + "/renamed.csv"));
		assertEquals("0", admin.post("/config/hdfs?method=delete", "path", dir + "/renamed.csv").body);
		assertTrue(!list(admin, dir).contains("renamed.csv"));
		// The browser page for dir carries an upload link for that same path.
		assertTrue(admin.get("/config/hdfs/index.jsp?hdfsPath=" + dir).body.contains("method=upload&hdfsPath=" + dir));
	}

	@Test
	public void theHbaseStorageUseComesFromHadoopFsDu() throws Exception {
		// stubs/bin/hadoop (on the PATH of this JVM) reads this HDFS's conf through HOSTS_DIR (pom.xml)
		java.nio.file.Path link = new File("target/it-hosts/hadoop-cmd").toPath();
		// createSymbolicLink fails when the link already exists, so an old one from an earlier run
		// is removed first.
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, Hosts.hadoopConfDir.getParentFile().getAbsoluteFile().toPath());
		FileSystem fs = FileSystem.get(URI.create(Hosts.hdfsUri), new Configuration());
		try (OutputStream out = fs.create(new Path("/hbase/data/default/T11/part"))) {
			// Writes 1234 zero bytes so the table folder's size is known.
			out.write(new byte[1234]);
		}
		JSONArray lines = JSON.parseArray(admin.get("/analytics?method=hbaseTablesSpace").body);
		assertEquals(1, lines.size());
		// One du line per table folder; the optional second 1234 accepts du output that also
		// prints space consumed, equal to the size here.
		assertTrue(lines.getString(0), lines.getString(0).matches("1234\\s+(1234\\s+)?/hbase/data/default/T11"));
	}

	@Test
	public void aUserIsKeptInsideHisOwnHdfsFolder() throws Exception {
		app.connect().createStatement().executeUpdate("INSERT INTO t_user (username,password,orgId,roleId,status) "
				+ "VALUES ('bob','" + org.apache.commons.codec.digest.DigestUtils.md5Hex("bob123") + "',1,2,'y')");
		admin.post("/config/hdfs?method=mkdir", "hdfsPath", "/realtime");
		// admin's mkdir reply names the new folder, which is renamed to bob's own folder.
		admin.post("/config/hdfs?method=rename", "oldPath", "/realtime/" + admin.body, "newPath", "/realtime/bob");
		AppServer.Browser bob = app.browser().login("bob", "bob123");
		assertEquals("0", upload(bob, "/realtime/bob", "mine.txt", "x".getBytes()));
		assertTrue(list(bob, "/realtime/bob").contains("mine.txt"));
		String tree = bob.get("/config/hdfs?method=getMenus").body;
		// Bob's tree starts at his folder; the base folder /realtime does not appear.
		assertTrue(tree, tree.contains("\"hdfsPath\":\"/realtime/bob\"") && !tree.contains("\"hdfsPath\":\"/realtime\""));

		// a folder shared with him is his to reach too
		admin.post("/config/hdfs?method=mkdir", "hdfsPath", "/realtime");
		admin.post("/config/hdfs?method=rename", "oldPath", "/realtime/" + admin.body, "newPath", "/realtime/team");
		app.connect().createStatement().executeUpdate("INSERT INTO t_share (type,resources,shareType,shareUsers,orgId,status,createUid) "
				+ "VALUES ('hdfs','/realtime/team','shareToUsers','bob,',1,'y',1)");
		assertEquals(200, bob.get("/config/hdfs?method=hdfsList&pageSize=10&curPage=1&rootPath=/realtime/team&hdfsPath=/realtime/team").status);
		assertTrue(bob.get("/config/hdfs?method=getMenus").body.contains("\"hdfsPath\":\"/realtime/team\""));

		// he opens the folders below his own and the shared one, not those of the whole base folder
		admin.post("/config/hdfs?method=mkdir", "hdfsPath", "/realtime/team");
		// The subfolder made by admin inside the shared folder shows up when bob opens it.
		assertTrue(bob.get("/config/hdfs?method=getMenus&rootPath=/realtime/team&hdfsPath=/realtime/team").body.contains("/realtime/team/"));
		bob.post("/config/hdfs?method=mkdir", "hdfsPath", "/realtime/bob");
		assertTrue(bob.get("/config/hdfs?method=getMenus&rootPath=/realtime/bob&hdfsPath=/realtime/bob").body.contains("/realtime/bob/"));
		// Opening the base folder itself gives bob an empty tree.
		assertEquals("[]", bob.get("/config/hdfs?method=getMenus&rootPath=/realtime&hdfsPath=/realtime").body);
	}

	@Test
	public void aUdcAndAScriptAreSavedWithTheirVersions() throws Exception {
		// A new UDC with version 1.0 and no old version; on success the redirect ends in
		// "udc?method=index".
		admin.post("/udc?method=save", "id", "", "name", "splitter", "version", "1.0", "versionOld", "", "type", "singleShell",
				"mainFile", "split.sh", "status", "online", "remark", "r", "files", "/f", "pamType", "text", "pamName", "sep", "pamRemark", "");
		assertEquals("udc?method=index", admin.location.replaceAll(".*/", ""));
		Object id = app.query("select id from t_udc where name='splitter'");
		// The posted type code is stored as its display label, not as "singleShell".
		assertEquals("单机shell", app.query("select type from t_udc where id=?", id));
		// Saving with the row's id and versionOld 1.0 updates the row to 2.0 and keeps 1.0 in
		// t_udcHistory under the same id.
		admin.post("/udc?method=save", "id", "" + id, "name", "splitter", "version", "2.0", "versionOld", "1.0", "type", "singleShell",
				"mainFile", "split.sh", "status", "online", "remark", "r", "files", "/f");
		assertEquals("2.0", app.query("select version from t_udc where id=?", id));
		assertEquals("1.0", app.query("select version from t_udcHistory where id=?", id));
		assertTrue(admin.get("/udc?method=index").body.contains("splitter"));
		String edit = admin.get("/udc?method=edit&id=" + id).body;
		// The edit form shows the current version as an input value and older ones as table cells.
		assertTrue(edit, edit.contains("value=\"2.0\"") && edit.contains("<td>1.0</td>"));

		// Scripts save the same way; version 3.1 is checked in the table, the list and the edit
		// form.
		admin.post("/script?method=save", "id", "", "name", "cleanup", "version", "3.1", "type", "singleShell", "mainFile", "c.sh",
				"status", "online", "remark", "", "files", "/s", "pamType", "text", "pamValue", "v");
		assertEquals("3.1", app.query("select version from t_script where name='cleanup'"));
		assertTrue(admin.get("/script?method=index").body.contains("cleanup"));
		Object script = app.query("select id from t_script where name='cleanup'");
		assertTrue(admin.get("/script?method=edit&id=" + script).body.contains("value=\"3.1\""));
	}

	static String list(AppServer.Browser b, String dir) throws Exception {
		// Page size 50 on page 1, with rootPath and hdfsPath both set to dir.
		return b.get("/config/hdfs?method=hdfsList&pageSize=50&curPage=1&rootPath=" + dir + "&hdfsPath=" + dir).body;
	}

	/**
	 * Reads the raw bytes through its own connection with admin's cookie, so binary files such as
	 * XLS and PDF arrive intact; any status but 200 fails.
	 */
	static byte[] download(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(app.base + path).openConnection();
		c.setRequestProperty("Cookie", AppServer.cookie(admin));
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return IOUtils.toByteArray(in);
		}
	}

	static String upload(AppServer.Browser b, String dir, String name, byte[] bytes) throws Exception {
		// dir is URL-encoded for the query string, e.g. "/realtime/files" becomes
		// "%2Frealtime%2Ffiles"; the returned body is "0" when the upload succeeded.
		app.upload(b, "/config/hdfs?method=upload&hdfsPath=" + URLEncoder.encode(dir, "UTF-8"), name, bytes);
		assertEquals(200, b.status);
		return b.body;
	}

	// ---- a model as stored ----

	@Test
	public void aModelWithALessThanRunsAgainFromItsEditPage() throws Exception {
		int id = saveModel("lt", "Hbase", "select ID from LT where ID < '2'");
		runHbase(id, "create table LT (ID varchar primary key)");
		String edit = admin.get("/analytics?method=edit&linktype=Hbase&id=" + id).body;
		// The edit page HTML-escapes the SQL inside its textarea; the (?s) regex takes the
		// textarea content and unescapeHtml turns "&lt;" back into "<".
		String sql = StringEscapeUtils.unescapeHtml(edit.replaceAll("(?s).*?<textarea name=\"sql\"[^>]*>(.*?)</textarea>.*", "$1"));
		assertEquals("select ID from LT where ID < '2'", sql);
		// Running the recovered text shows the stored SQL survives the round trip through the edit
		// page.
		runHbase(id, sql);
	}
}
