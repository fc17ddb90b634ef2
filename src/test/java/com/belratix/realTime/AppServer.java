package com.belratix.realTime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.belratix.realTime.services.db.InstallServices;

import stubs.hosts.Hosts;

/**
 * Test helper: runs the app from its real web.xml, as the exploded war that `mvn package` built
 * (target/realTime), in an embedded Jetty 9.4, against a database made from darwin.sql by the
 * app's own script reader. Each test class gets its own copy of the war (the app rewrites its
 * settings files there) and its own database.
 */
public class AppServer {

	public static final String JDBC = "jdbc:mysql://127.0.0.1:3306/";
	public static final String JDBC_PARAMS = "?useUnicode=true&characterEncoding=utf8&useSSL=false&zeroDateTimeBehavior=convertToNull";
	static final File WAR = new File("target/realTime");

	public final File webapp;
	public final String db;
	private Server server;
	private WebAppContext ctx;
	public String base;

	private AppServer(File webapp, String db) {
		this.webapp = webapp;
		this.db = db;
	}

	/** A deployed copy of the war whose settings point at a fresh database `db`, installed or not. */
	public static AppServer deploy(String name, String db, boolean installed) throws Exception {
		File dir = new File("target/it/" + name);
		FileUtils.deleteDirectory(dir);
		copyTree(WAR.toPath(), dir.toPath());
		AppServer app = new AppServer(dir, db);
		if (installed) {
			freshDatabase(db);
		}
		app.setting("system.properties", "installed", String.valueOf(installed));
		app.setting("c3p0.properties", "druid.mysql.jdbcUrl", JDBC + db + JDBC_PARAMS);
		// the Phoenix stand-in keeps one database file per URL
		app.setting("c3p0.properties", "druid.phoenix.jdbcUrl", "jdbc:phoenix:" + name);
		return app;
	}

	/** The war's own libraries are linked, not copied. */
	private static void copyTree(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path rel = from.relativize(p);
				Path target = to.resolve(rel);
				if (rel.toString().equals("WEB-INF/lib")) {
					Files.createDirectories(target.getParent());
					Files.createSymbolicLink(target, p.toAbsolutePath());
				} else if (rel.startsWith("WEB-INF/lib")) {
					continue;
				} else if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	public File classes() {
		return new File(webapp, "WEB-INF/classes");
	}

	public String setting(String file, String key) throws Exception {
		return load(new File(classes(), file)).getProperty(key);
	}

	public void setting(String file, String key, String value) throws Exception {
		File f = new File(classes(), file);
		Properties p = load(f);
		p.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
	}

	private static Properties load(File f) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}

	/** Drops and makes `db` from darwin.sql through InstallServices' own line reader. */
	public static void freshDatabase(String db) throws Exception {
		List<String> lines;
		try (InputStream in = new FileInputStream(new File(WAR, "WEB-INF/classes/darwin.sql"))) {
			lines = IOUtils.readLines(in, "utf-8");
		}
		try (Connection conn = DriverManager.getConnection(JDBC + JDBC_PARAMS, "root", "");
				Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("DROP DATABASE IF EXISTS `" + db + "`");
			stmt.executeUpdate("CREATE DATABASE `" + db + "` DEFAULT CHARACTER SET UTF8");
			stmt.executeUpdate("use `" + db + "`");
			InstallServices.executeUpdateListSql(stmt, lines);
		}
	}

	public Connection connect() throws Exception {
		return DriverManager.getConnection(JDBC + db + JDBC_PARAMS, "root", "");
	}

	/** The first column of the first row of a query, or null. */
	public Object query(String sql, Object... args) throws Exception {
		try (Connection conn = connect(); java.sql.PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				stmt.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** A count query's number. */
	public int count(String sql, Object... args) throws Exception {
		return ((Number) query(sql, args)).intValue();
	}

	public AppServer start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ctx = new WebAppContext(webapp.getAbsolutePath(), "/");
		ctx.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
		ctx.setThrowUnavailableOnStartupException(true);
		server.setHandler(ctx);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
		return this;
	}

	/** A class as the running app loaded it. */
	public Class<?> appClass(String name) throws Exception {
		return ctx.getClassLoader().loadClass(name);
	}

	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/** A browser: keeps the session cookie, follows no redirect. */
	public Browser browser() {
		return new Browser();
	}

	public class Browser {
		String cookie;
		public int status;
		public String location;
		public String body;

		public Browser get(String path) throws Exception {
			return send("GET", path, null);
		}

		public Browser post(String path, String... form) throws Exception {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i + 1 < form.length; i += 2) {
				if (b.length() > 0) {
					b.append('&');
				}
				b.append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			return send("POST", path, b.toString().getBytes(StandardCharsets.UTF_8));
		}

		public Browser send(String method, String path, byte[] body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(method);
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				c.getOutputStream().write(body);
			}
			status = c.getResponseCode();
			location = c.getHeaderField("Location");
			String setCookie = c.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				cookie = setCookie.split(";")[0];
			}
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				IOUtils.copy(in, buf);
			}
			this.body = buf.toString("UTF-8");
			return this;
		}

		/** Logs in through the app's own login form. */
		public Browser login(String account, String password) throws Exception {
			return post("/manage/user?method=doLogin", "username", account, "password", password);
		}
	}

	// ---- the hosts of stubs/, started at most once per test JVM, on free ports ----

	static Hosts.NodeAgent agent;
	static Hosts.Bus bus;
	static String esCluster;
	static int esHttpPort, esTransportPort;

	public static int freePort() throws Exception {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/** The node agent / yict stand-in. */
	public static synchronized Hosts.NodeAgent agent() throws Exception {
		if (agent == null) {
			agent = Hosts.startNodeAgent(freePort());
		}
		return agent;
	}

	/** The bus stand-in. */
	public static synchronized Hosts.Bus bus() throws Exception {
		if (bus == null) {
			bus = Hosts.startBus(freePort());
		}
		return bus;
	}

	/** A real Elasticsearch 1.7.6 node; returns its HTTP address. */
	public static synchronized String elasticsearch() throws Exception {
		if (esCluster == null) {
			esHttpPort = freePort();
			esTransportPort = freePort();
			// the surefire argLine's es.http.enabled=false is meant for the app's client node; the data
			// node keeps its HTTP port, which the app reaches with curl
			System.clearProperty("es.http.enabled");
			Hosts.startElasticsearch(new File("target/it-hosts/es-" + esHttpPort), "it-" + esHttpPort, esHttpPort, esTransportPort);
			System.setProperty("es.http.enabled", "false");
			esCluster = "it-" + esHttpPort;
		}
		return Hosts.esHttp;
	}

	/** A real HDFS; returns its URI. The app's Const reads the hadoop conf dir and root from these properties. */
	public static synchronized String hdfs() throws Exception {
		if (Hosts.hdfsUri == null) {
			int port = freePort();
			Hosts.startHdfs(new File("target/it-hosts/hdfs-" + port), port);
			System.setProperty("hadoop.conf.dir", Hosts.hadoopConfDir.getAbsolutePath());
			System.setProperty("hdfs.root", Hosts.hdfsUri);
		}
		return Hosts.hdfsUri;
	}

	/** Points this deployment at the Elasticsearch node. */
	public AppServer withElasticsearch() throws Exception {
		elasticsearch();
		setting("system.properties", "es_host", "127.0.0.1");
		setting("system.properties", "es_port", String.valueOf(esHttpPort));
		setting("system.properties", "es_clusterName", esCluster);
		setting("system.properties", "useGroupDiscovery", "false/127.0.0.1:" + esTransportPort);
		return this;
	}

	/** Points this deployment at the bus stand-in. */
	public AppServer withBus() throws Exception {
		setting("system.properties", "bus_server", "127.0.0.1:" + bus().port());
		return this;
	}

	/** Points this deployment at the HDFS. */
	public AppServer withHdfs() throws Exception {
		String uri = hdfs();
		setting("system.properties", "hdfs_url", uri);
		setting("system.properties", "darwin_common_hdfsRoot", uri);
		return this;
	}

	/** Posts one file as the multipart field "file" (name "" as a browser sends no file), in the browser's session. */
	public Browser upload(Browser b, String path, String name, byte[] content) throws Exception {
		String boundary = "----rt" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", b.cookie);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		c.getOutputStream().write(body.toByteArray());
		b.status = c.getResponseCode();
		b.location = c.getHeaderField("Location");
		InputStream in = b.status < 400 ? c.getInputStream() : c.getErrorStream();
		b.body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		return b;
	}

	/** The session cookie of a browser, for requests it cannot send itself (multipart uploads). */
	public static String cookie(Browser b) {
		return b.cookie;
	}
}
