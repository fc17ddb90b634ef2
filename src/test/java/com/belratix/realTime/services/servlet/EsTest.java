/*
 * Integration tests for the "es" deployment, run against a live Elasticsearch node, the message
 * bus and an embedded JDBC table. Data models are created and dropped through the servlets and
 * checked in both the database and the ES mappings. Documents written straight to ES are read back
 * through the signed flow API, the search page, charts, panels and the dashboard data API. All
 * tests share one deployed app and one browser logged in as admin. The `logs()` helper lazily
 * builds a four-document model, so the counting tests do not depend on which test runs first.
 */
package com.belratix.realTime.services.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.AppServer;
import com.belratix.realTime.services.elasticsearch.proxy.EsSearchProxyService;
import com.belratix.realTime.utils.DesUtil;

/** [es]: data models, search, dashboards, panels, charts, the dashboard data API and saved queries. */
public class EsTest {

	/**
	 * The deployed application, shared by every test and stopped once in `stop()`.
	 */
	static AppServer app;
	/**
	 * One browser session logged in as admin in `start()`, reused by every test, so `b.body`,
	 * `b.status` and `b.location` always hold the latest response.
	 */
	static AppServer.Browser b;
	/**
	 * Base URL of the Elasticsearch node; tests call it directly to write documents and to read
	 * mappings.
	 */
	static String es;

	/**
	 * Everything the app reads at startup has to exist before `app.start()`: the resource key
	 * setting and the HITS table with seven rows.
	 */
	@BeforeClass
	public static void start() throws Exception {
		es = AppServer.elasticsearch();
		// Deploys with ES and the bus attached, because model saves write ES mappings and counts
		// go through the bus.
		app = AppServer.deploy("es", "rt_it_es_main", true).withElasticsearch().withBus();
		// Grants the key "it-key" the index/type pair rt_weblog/access; the flow API query later
		// is signed with this key.
		app.setting("resourcekey.properties", "it-key", "rt_weblog/access");
		// a table in the Phoenix stand-in, for the paged panel
		FileUtils.deleteQuietly(new File("target/phoenix/es.mv.db"));
		Properties p = new Properties();
		try (Connection c = new org.apache.phoenix.jdbc.PhoenixDriver().connect("jdbc:phoenix:es", p);
				Statement s = c.createStatement()) {
			// HITS gets IDs 1 to 7, one row each; the paged panel test relies on exactly seven
			// rows.
			s.executeUpdate("CREATE TABLE HITS (ID INTEGER PRIMARY KEY, HOST VARCHAR)");
			for (int i = 1; i <= 7; i++) {
				s.executeUpdate("UPSERT INTO HITS VALUES (" + i + ", 'h" + i + "')");
			}
		}
		// Started only after the database file was deleted and the table rebuilt, so every run
		// begins with the same seven rows.
		app.start();
		b = app.browser();
		b.login("admin", "admin123");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	/**
	 * Sends a raw HTTP request and returns the status code, a space, then the body. For status 400
	 * and up it reads the error stream, so a missing index yields text that starts with "404" and
	 * does not throw. A null stream gives an empty body.
	 */
	static String http(String method, String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// `getResponseCode()` sends the request, so a body must already be written by this point.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return c.getResponseCode() + " " + (in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Runs one statement on the app's own database; the connection and statement are closed after
	 * each call.
	 */
	static void update(String sql) throws Exception {
		try (Connection c = app.connect(); Statement s = c.createStatement()) {
			s.executeUpdate(sql);
		}
	}

	/**
	 * Walks a model through its whole life: create, add a second table, check names, search,
	 * count, delete table by table.
	 */
	@Test
	public void aModelIsCreatedSearchedAndDeletedFromEsAndTheDatabase() throws Exception {
		// Repeated pamName/pamType/pamRemark triples define one column each, here host as text and
		// bytes as long.
		b.post("/es?method=saveTree", "indexName", "WebLog", "tableName", "Access", "charset", "UTF-8", "categoryId", "0",
				"pamName", "host", "pamType", "text", "pamRemark", "", "pamName", "bytes", "pamType", "long", "pamRemark", "size");
		assertEquals("/es?method=index", new URL(b.location).getFile());
		assertTrue(b.get("/es?method=index").body.contains("/es?method=saveTree"));
		// The model was posted as WebLog/Access, but the row is looked up in lower case, and the
		// ES index is named with the rt_ prefix.
		Object id = app.query("select id from t_esIndex where indexName='weblog' and tableName='access'");
		assertTrue(String.valueOf(app.query("select columnNames from t_esIndex where id=?", id)).contains("bytes"));
		String mapping = http("GET", es + "/rt_weblog/_mapping", null);
		// A text column becomes an unanalysed string in the mapping, and a long column stays long.
		assertTrue(mapping, mapping.contains("\"host\":{\"type\":\"string\",\"index\":\"not_analyzed\"}") && mapping.contains("\"bytes\":{\"type\":\"long\"}"));
		// a second table of the same index
		b.post("/es?method=saveTree", "type", "indexName", "indexName", "weblog", "tableName", "errors", "pamName", "code",
				"pamType", "integer", "pamRemark", "");
		assertTrue(http("GET", es + "/rt_weblog/_mapping", null).contains("\"errors\""));
		assertTrue(b.get("/es?method=indexTree").body, b.body.contains("\"weblog\"") && b.body.contains("\"errors\""));
		// names: a taken index, a name not starting with a letter
		assertTrue(b.get("/es?method=exist&indexName=weblog").body.contains("error"));
		assertTrue(b.get("/es?method=exist&indexName=9logs").body.contains("error"));
		assertTrue(b.get("/es?method=exist&indexName=other").body.contains("ok"));

		// documents written to the table are found by the search service (EsApi client node)
		long now = System.currentTimeMillis();
		// Document i has host "h" + i, i * 100 bytes and a timestamp i seconds before now. The
		// refresh flag makes each one searchable at once.
		for (int i = 1; i <= 3; i++) {
			http("PUT", es + "/rt_weblog/access/" + i + "?refresh=true",
					"{\"host\":\"h" + i + "\",\"bytes\":" + (i * 100) + ",\"@timestamp\":" + (now - i * 1000) + "}");
		}
		// The search window runs from one hour before now to one hour after, in the
		// yyyyMMdd_HHmmss form, so it covers all three documents.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss");
		JSONObject conf = new JSONObject();
		conf.put("index", "rt_weblog");
		conf.put("type", "access");
		conf.put("from", "0");
		conf.put("size", "2");
		conf.put("where", "*");
		conf.put("rfield", "host,bytes");
		conf.put("startTime", f.format(new Date(now - 3600000)));
		conf.put("endTime", f.format(new Date(now + 3600000)));
		// The sign is the current time, the key name and the proxy's apikey, separated by
		// semicolons and encrypted under that apikey.
		String sign = DesUtil.encrypt(System.currentTimeMillis() + ";it-key;" + EsSearchProxyService.apikey, EsSearchProxyService.apikey);
		JSONObject r = JSON.parseObject(b.post("/api/flow?method=query", "conf", conf.toJSONString(), "sign", sign).body);
		assertEquals(b.body, 100, r.getIntValue("returnCode"));
		// `total` counts every match (3), while `hits` holds only the requested page of size 2.
		assertEquals(3, r.getIntValue("total"));
		// h1 carries the latest timestamp, and the test expects it as the first hit.
		assertEquals("h1", r.getJSONArray("hits").getJSONObject(0).getString("host"));
		assertEquals(2, r.getJSONArray("hits").size());
		// an index outside the resource key is refused
		conf.put("index", "rt_other");
		sign = DesUtil.encrypt(System.currentTimeMillis() + ";it-key;" + EsSearchProxyService.apikey, EsSearchProxyService.apikey);
		r = JSON.parseObject(b.post("/api/flow?method=query", "conf", conf.toJSONString(), "sign", sign).body);
		// it-key covers only rt_weblog/access, so a query on rt_other comes back with returnCode
		// 102 instead of 100.
		assertEquals(b.body, 102, r.getIntValue("returnCode"));
		// a key added to resourcekey.properties while the app runs is taken up by the file watch
		app.setting("resourcekey.properties", "it-key2", "rt_web*/*");
		conf.put("index", "rt_weblog");
		for (int i = 0; i < 30 && r.getIntValue("returnCode") != 100; i++) {
			Thread.sleep(1000);
			sign = DesUtil.encrypt(System.currentTimeMillis() + ";it-key2;" + EsSearchProxyService.apikey, EsSearchProxyService.apikey);
			r = JSON.parseObject(b.post("/api/flow?method=query", "conf", conf.toJSONString(), "sign", sign).body);
		}
		// If the new key is never taken up, `r` still holds a refusal and this total check fails.
		assertEquals(b.body, 3, r.getIntValue("total"));

		// the search page: the field tree from ES and a count through the bus
		assertTrue(b.get("/search?method=menus").body, b.body.contains("host[string]") && b.body.contains("\"access\""));
		// With a full range, the count covers all three documents written above.
		assertEquals("3", b.post("/search?method=sqlMethod", "sql", "select count(*) from rt_weblog", "rangeType", "full").body);

		// deleting one of two tables drops only that type; the last one drops the index
		Object errorsId = app.query("select id from t_esIndex where indexName='weblog' and tableName='errors'");
		// Deleting answers "0". With two tables on the index, only the errors type leaves the
		// mapping.
		assertEquals("0", b.post("/es?method=delete", "id", String.valueOf(errorsId), "name", "errors", "nodeType", "tableName").body);
		mapping = http("GET", es + "/rt_weblog/_mapping", null);
		assertTrue(mapping, mapping.contains("\"access\"") && !mapping.contains("\"errors\""));
		assertEquals("0", b.post("/es?method=delete", "id", String.valueOf(id), "name", "access", "nodeType", "tableName").body);
		// Once the last table is deleted, no row remains for the model and the ES index itself is
		// gone.
		assertNull(app.query("select id from t_esIndex where indexName='weblog'"));
		assertTrue(http("GET", es + "/rt_weblog/_mapping", null).startsWith("404"));
	}

	/**
	 * Covers a chart from a search saved two ways, its data counted through the bus, and then
	 * placed on and taken off dashboard 7.
	 */
	@Test
	public void aChartFromASearchGoesOnADashboardPanelAndIsDeleted() throws Exception {
		b.post("/chart?method=createFromSearch", "sql", "select count(*) from rt_pie", "rangeType", "full", "startTime", "",
				"stopTime", "", "columns", "host,bytes");
		// `createFromSearch` redirects to the chart editor page and offers the searched columns as
		// options there.
		assertEquals("/chart/p3.jsp", new URL(b.location).getPath());
		for (String page : new String[] { "/chart?method=index", "/chart?method=edit", "/dashBoard?method=edit" }) {
			assertTrue(page, b.get(page).body.contains("select count(*) from rt_pie") || b.body.contains("createFromSearch"));
		}
		assertTrue(b.get("/chart/p3.jsp").body, b.body.contains("<option>bytes</option>"));
		// Saving through the dashboard servlet redirects to /chart and stores the searched
		// statement on the chart row.
		b.post("/dashBoard?method=save", "name", "hits", "chartType", "pie", "groupFields", "", "quota", "*", "quotaFunc", "count");
		assertEquals("/chart", new URL(b.location).getPath());
		Object chartId = app.query("select id from t_chart where name='hits'");
		assertEquals("select count(*) from rt_pie", app.query("select `sql` from t_chart where id=?", chartId));
		assertTrue(b.get("/chart?method=index2").body.contains("select count(*) from rt_pie"));
		// a saved chart's data is counted through the bus
		http("PUT", es + "/rt_pie/t/1?refresh=true", "{\"a\":1}");
		// With one document in rt_pie, the count(*) chart's first data point has value 1.
		JSONObject data = JSON.parseObject(b.get("/search?method=loadIndexData&graphid=" + chartId).body);
		assertEquals(b.body, 1, data.getJSONArray("data").getJSONObject(0).getIntValue("value"));
		// the chart servlet keeps the searched statement for quotaFunc "old"
		b.post("/chart?method=save", "name", "old", "chartType", "column", "groupFields", "", "quota", "*", "quotaFunc", "old");
		assertEquals("select count(*) from rt_pie", app.query("select `sql` from t_chart where name='old'"));

		// The panel save answers "0" on success.
		assertEquals("0", b.post("/panel?method=save", "dashBoardId", "7", "chartId", String.valueOf(chartId), "name", "Hits panel", "html", "<div/>").body);
		Object panelId = app.query("select id from t_panel where dashBoardId=7");
		b.get("/dashBoard?method=index&id=7");
		// The dashboard page embeds the panel config as HTML-escaped JSON, where &#034; is the
		// encoded double quote around chartId.
		assertTrue(b.body, b.status == 200 && b.body.contains("Hits panel") && b.body.contains("&#034;chartId&#034;:" + chartId));
		assertEquals("0", b.post("/panel?method=deletePanel", "panelid", String.valueOf(panelId)).body);
		assertFalse(b.get("/dashBoard?method=index&id=7").body.contains("Hits panel"));
		// `deleteById` on the dashboard servlet removes the chart row and redirects to the chart
		// list.
		b.post("/dashBoard?method=deleteById", "id", String.valueOf(chartId));
		assertEquals("/chart?method=index2", new URL(b.location).getFile());
		assertNull(app.query("select id from t_chart where id=?", chartId));
	}

	/**
	 * Reports are ES documents under search-int/dashboard, keyed by title. The page lists them,
	 * and deleting one removes the document.
	 */
	@Test
	public void savedReportsAreListedAndDeletedInEs() throws Exception {
		http("PUT", es + "/search-int/dashboard/Traffic?refresh=true", "{\"title\":\"Traffic\",\"user\":\"admin\",\"group\":\"guest\",\"dashboard\":\"{}\"}");
		assertTrue(b.get("/dashBoard?method=report").body, b.body.contains("<td>Traffic</td>"));
		b.post("/dashBoard?method=deleteReport", "title", "Traffic");
		assertEquals("/dashBoard?method=report", new URL(b.location).getFile());
		// A 404 from ES shows that the report document itself was deleted.
		assertTrue(http("GET", es + "/search-int/dashboard/Traffic", null).startsWith("404"));
	}

	/**
	 * Trigger history 51 points at monitor 41, and its lastCond statement reads the HITS table
	 * built in `start()`.
	 */
	@Test
	public void aPanelTableReturnsTheAskedPageAndTheAlertBoardListsTheItems() throws Exception {
		update("insert into t_monitor (id,name,type) values (41,'slow hosts','hbase')");
		update("insert into t_triggerItemHistory (id,triggerId,triggerDateTime,monitorId,type,lastCond) values "
				+ "(51,9,'2024-05-06 07:08:09',41,'hbase','select count(ID) from HITS order by ID')");
		// Page 2 with page size 3 covers rows (2-1)*3+1 through 2*3, that is IDs 4, 5 and 6, out
		// of 7 rows.
		String q = "{\"queryType\":\"hbasePageQuery\",\"triggerItemHistoryId\":51,\"p\":\"2\",\"pagesize\":\"3\"}";
		JSONObject r = JSON.parseObject(b.post("/dashBoardApi?method=getpaneldata", "query", q).body);
		JSONArray body = r.getJSONObject("result").getJSONArray("body");
		// Each row comes back as an array of string cells, one ID each.
		assertEquals(b.body, "[[\"4\"],[\"5\"],[\"6\"]]", body.toJSONString());
		assertEquals(b.body, 7, r.getIntValue("total"));

		// The trigger time is sent as epoch milliseconds, parsed in the JVM's default zone from
		// the same text that was inserted.
		long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 07:08:09").getTime();
		// Looking up trigger 9 at that time yields a board whose first row has one panel per
		// matching history item. The panel is titled with the monitor's name.
		JSONObject board = JSON.parseObject(b.get("/dashBoardApi?method=look&triggerId=9&triggerDateTime=" + at).body);
		JSONArray panels = board.getJSONArray("rows").getJSONObject(0).getJSONArray("panels");
		assertEquals(b.body, 1, panels.size());
		assertEquals("slow hosts", panels.getJSONObject(0).getString("title"));
		assertEquals(51, panels.getJSONObject(0).getIntValue("triggerItemHistoryId"));
	}

	/**
	 * Six queries are saved, one per host, and each save answers with "true".
	 */
	@Test
	public void savedQueriesAreListedLoadedAndDeleted() throws Exception {
		for (int i = 1; i <= 6; i++) {
			assertTrue(b.post("/kbnQuery?method=save", "query_name", "q" + i, "query", "host:h" + i).body.contains("true"));
		}
		// Filtering on "q" matches all six. The answer reports total 6 and a pager size of 5, with
		// q1 listed first.
		JSONObject page = JSON.parseObject(b.get("/kbnQuery?method=index&name=q&offset=5").body);
		assertEquals(6, page.getIntValue("total"));
		assertEquals(5, page.getIntValue("pagerSize"));
		assertEquals("q1", page.getJSONArray("list").getJSONObject(0).getString("name"));
		String id = page.getJSONArray("list").getJSONObject(0).getString("id");
		assertEquals("host:h1", JSON.parseObject(b.get("/kbnQuery?method=select&id=" + id).body).getString("query"));
		assertTrue(b.post("/kbnQuery?method=deleteById", "id", id).body.contains("true"));
		// After the delete, `select` for the same id answers with status false.
		assertFalse(JSON.parseObject(b.get("/kbnQuery?method=select&id=" + id).body).getBooleanValue("status"));
		assertTrue(b.get("/kbnQuery?method=edit").body.contains("query_name"));
	}

	// ---- the search statements computed on ES (bus `sql`): the model idx/logs, web1 (100, 200), web2 (300), web3 (400) ----

	static boolean logs;

	/**
	 * Builds the idx/logs model once for every test that needs it; the flag and the lock keep a
	 * second caller from saving it again. Documents 0 to 3 get bytes 100, 200, 300 and 400 and
	 * hosts web1, web1, web2 and web3.
	 */
	static synchronized void logs() throws Exception {
		if (!logs) {
			b.post("/es?method=saveTree", "indexName", "idx", "tableName", "logs", "charset", "UTF-8", "categoryId", "0",
					"pamName", "host", "pamType", "text", "pamRemark", "", "pamName", "bytes", "pamType", "long", "pamRemark", "");
			String[] hosts = { "web1", "web1", "web2", "web3" };
			for (int i = 0; i < hosts.length; i++) {
				http("PUT", es + "/rt_idx/logs/" + i + "?refresh=true", "{\"host\":\"" + hosts[i] + "\",\"bytes\":" + (i + 1) * 100 + "}");
			}
			logs = true;
		}
	}

	/**
	 * Returns the bus count for rt_idx/logs, over the full range, with the given where clause
	 * appended.
	 */
	static String count(String where) throws Exception {
		return b.post("/search?method=sqlMethod", "sql", "select count(*) from rt_idx/logs " + where, "rangeType", "full").body;
	}

	@Test
	public void theSearchCountIsComputedOnEs() throws Exception {
		logs();
		assertEquals("1", count("where host='web2'"));
	}

	/**
	 * A pie grouped by host should have one slice per host, each holding that host's document
	 * count.
	 */
	@Test
	public void aPieGroupedByHostHasASliceAHost() throws Exception {
		logs();
		b.post("/chart?method=createFromSearch", "sql", "select count(*) from rt_idx/logs", "rangeType", "full", "startTime", "",
				"stopTime", "", "columns", "host,bytes");
		b.post("/chart?method=save", "name", "by host", "chartType", "pie", "groupFields", "host", "quota", "*", "quotaFunc", "old");
		Object chartId = app.query("select id from t_chart where name='by host'");
		JSONArray data = JSON.parseObject(b.get("/search?method=loadIndexData&graphid=" + chartId).body).getJSONArray("data");
		// Slices go into a TreeMap keyed by label, so the comparison does not depend on the order
		// the data comes back in.
		java.util.Map<String, Integer> slices = new java.util.TreeMap<String, Integer>();
		for (int i = 0; i < data.size(); i++) {
			slices.put(data.getJSONObject(i).getString("label"), data.getJSONObject(i).getInteger("value"));
		}
		// web1 has two documents (100 and 200 bytes); web2 and web3 have one each.
		assertEquals(b.body, "{web1=2, web2=1, web3=1}", slices.toString());

		// a column chart has the same bars
		b.post("/chart?method=createFromSearch", "sql", "select count(*) from rt_idx/logs", "rangeType", "full", "startTime", "",
				"stopTime", "", "columns", "host,bytes");
		b.post("/chart?method=save", "name", "host bars", "chartType", "column", "groupFields", "host", "quota", "*", "quotaFunc", "old");
		chartId = app.query("select id from t_chart where name='host bars'");
		data = JSON.parseObject(b.get("/search?method=loadIndexData&graphid=" + chartId).body).getJSONArray("data");
		// A missing data array counts as zero bars, so the assertion fails with a message instead
		// of a NullPointerException.
		assertEquals(b.body, 3, data == null ? 0 : data.size());
	}

	@Test
	public void theWhereClauseFiltersAndGroupsAreCounted() throws Exception {
		logs();
		// Of the two web1 documents only the 200-byte one passes `bytes > 100`, so the count is 1.
		assertEquals("1", count("where host='web1' and bytes > 100"));
		assertEquals("2", count("where host='web2' or host='web3'"));
		assertEquals("3", count("where host in ('web1','web3')"));
		assertEquals("2", count("where host like 'web%' and host not in ('web1')"));
		assertEquals("1", count("where host like '%2'"));
		// AND binds tighter than OR. The 100-byte document fails both sides; 200 and 400 pass the
		// left side; 300 fails the left side but matches `bytes = 300`. That makes 3.
		assertEquals("3", count("where bytes >= 200 and not (host = 'web2' and bytes <= 300) or bytes = 300"));
		// grouped: the count page adds up the groups' counts
		assertEquals("3", count("where bytes >= 200 group by host"));
	}
}
