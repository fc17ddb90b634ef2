/*
 * Test/CI helper, not project code: the outside hosts the app's jobs talk to, started on 127.0.0.1.
 * Real: an Elasticsearch 1.7.6 data node and an HDFS 2.6.0 MiniDFSCluster. Stand-ins: the remote
 * node agent / yict engine and the bus service (netty line servers, one JSON object per line each way).
 * Run it through maven after process-classes (the patched ES JvmInfo class is in target/classes):
 *   mvn -q test-compile exec:java@hosts        stop: kill $(cat target/hosts.pid)
 */
package stubs.hosts;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

public class Hosts {

	/** URI of the HDFS started by startHdfs (null before). */
	public static volatile String hdfsUri;

	/** Dir with core-site.xml, hdfs-site.xml, mapred-site.xml written by startHdfs (Const.hadoop_conf_dir). */
	public static volatile File hadoopConfDir;

	/** HTTP address of the ES node started by startElasticsearch. */
	public static volatile String esHttp = "http://127.0.0.1:9200";

	/** A client of the ES node started by startElasticsearch; the bus answers `sql` through it. */
	public static volatile Client esClient;

	/** A real ES 1.7.6 data node on 127.0.0.1; returns once the cluster is yellow or green. */
	public static Node startElasticsearch(File dataDir, String clusterName, int httpPort, int transportPort) {
		Node node = NodeBuilder.nodeBuilder().settings(ImmutableSettings.settingsBuilder()
				.put("cluster.name", clusterName)
				.put("network.host", "127.0.0.1")
				.put("http.port", httpPort)
				.put("transport.tcp.port", transportPort)
				.put("discovery.zen.ping.multicast.enabled", false)
				.put("path.home", dataDir.getAbsolutePath())
				.put("path.data", new File(dataDir, "data").getAbsolutePath())
				.put("index.number_of_replicas", 0)).node();
		node.client().admin().cluster().prepareHealth().setWaitForYellowStatus()
				.setTimeout(TimeValue.timeValueSeconds(60)).get();
		esHttp = "http://127.0.0.1:" + httpPort;
		esClient = node.client();
		return node;
	}

	/**
	 * A real HDFS (MiniDFSCluster, 1 datanode, no permission checks) on hdfs://127.0.0.1:nameNodePort,
	 * data under baseDir/hdfs; writes baseDir/hadoop-conf/{core,hdfs,mapred}-site.xml (see hadoopConfDir)
	 * and baseDir/classpath.txt for stubs/bin/hadoop.
	 */
	public static MiniDFSCluster startHdfs(File baseDir, int nameNodePort) throws IOException {
		Configuration conf = new Configuration();
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(baseDir, "hdfs").getAbsolutePath());
		conf.setBoolean("dfs.permissions.enabled", false);
		MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).nameNodePort(nameNodePort).numDataNodes(1).build();
		cluster.waitActive();
		hdfsUri = "hdfs://127.0.0.1:" + nameNodePort;
		File confDir = new File(baseDir, "hadoop-conf");
		confDir.mkdirs();
		write(new File(confDir, "core-site.xml"), "<?xml version=\"1.0\"?>\n<configuration>\n  <property><name>fs.defaultFS</name><value>"
				+ hdfsUri + "</value></property>\n</configuration>\n");
		write(new File(confDir, "hdfs-site.xml"), "<?xml version=\"1.0\"?>\n<configuration>\n</configuration>\n");
		write(new File(confDir, "mapred-site.xml"), "<?xml version=\"1.0\"?>\n<configuration>\n</configuration>\n");
		write(new File(baseDir, "classpath.txt"), classpath());
		hadoopConfDir = confDir;
		return cluster;
	}

	/** The node agent / yict engine stand-in on 127.0.0.1:port. */
	public static NodeAgent startNodeAgent(int port) throws InterruptedException {
		NodeAgent agent = new NodeAgent();
		agent.start(port);
		return agent;
	}

	/** The bus service stand-in on 127.0.0.1:port. */
	public static Bus startBus(int port) throws InterruptedException {
		Bus bus = new Bus();
		bus.start(port);
		return bus;
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(System.getProperty("hosts.dir", "target/hosts"));
		// the install appends "_<namenode host>" to the es_clusterName setting
		String cluster = args.length > 0 ? args[0] : "realtime-es_127.0.0.1";
		int esHttpPort = Integer.getInteger("hosts.es.http.port", 9200);
		int esTcpPort = Integer.getInteger("hosts.es.transport.port", 9300);
		int hdfsPort = Integer.getInteger("hosts.hdfs.port", 8020);
		int agentPort = Integer.getInteger("hosts.agent.port", 18098);
		int yictPort = Integer.getInteger("hosts.yict.port", 18099);
		int busPort = Integer.getInteger("hosts.bus.port", 18012);
		dir.mkdirs();
		final Node es = startElasticsearch(new File(dir, "es"), cluster, esHttpPort, esTcpPort);
		final MiniDFSCluster hdfs = startHdfs(dir, hdfsPort);
		final NodeAgent agent = startNodeAgent(agentPort);
		final NodeAgent yict = startNodeAgent(yictPort);
		final Bus bus = startBus(busPort);
		File[] scripts = new File(System.getProperty("hosts.bin", "stubs/bin")).listFiles();
		for (int i = 0; scripts != null && i < scripts.length; i++) {
			scripts[i].setExecutable(true);
		}
		final File pidFile = new File(dir.getParentFile(), "hosts.pid");
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		write(pidFile, pid + "\n");
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				bus.close();
				yict.close();
				agent.close();
				hdfs.shutdown();
				es.close();
				pidFile.delete();
			}
		});
		System.out.println("hosts up: es http 127.0.0.1:" + esHttpPort + " transport " + esTcpPort + " cluster " + cluster
				+ ", hdfs " + hdfsUri + " conf " + hadoopConfDir.getAbsolutePath() + ", agent " + agentPort
				+ ", yict " + yictPort + ", bus " + busPort + ", pid " + pid);
		Thread.currentThread().join();
	}

	/** Server side of the line protocol: one JSON object per line in, one reply line out with the same msg_id. */
	public abstract static class LineServer {
		final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
		EventLoopGroup group;
		Channel channel;
		int port;

		void start(int port) throws InterruptedException {
			this.port = port;
			group = new NioEventLoopGroup();
			channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						protected void initChannel(SocketChannel ch) {
							ch.pipeline().addLast(new DelimiterBasedFrameDecoder(Integer.MAX_VALUE, Delimiters.lineDelimiter()),
									new StringDecoder(StandardCharsets.UTF_8), new StringEncoder(StandardCharsets.UTF_8),
									new SimpleChannelInboundHandler<String>() {
										protected void channelRead0(ChannelHandlerContext ctx, String line) {
											if (line.trim().isEmpty() || "exit".equalsIgnoreCase(line.trim())) {
												return;
											}
											ctx.writeAndFlush(handle(line).toJSONString() + "\n");
										}
									});
						}
					}).bind("127.0.0.1", port).sync().channel();
		}

		JSONObject handle(String line) {
			JSONObject req;
			try {
				req = JSON.parseObject(line);
			} catch (RuntimeException e) {
				req = new JSONObject();
				req.put("unparsed", line);
			}
			received.add(req);
			JSONObject r = new JSONObject();
			r.put("msg_id", req.containsKey("msg_id") ? req.get("msg_id") : req.get("msgID"));
			if (req.containsKey("msgID")) {
				r.put("msgID", req.get("msgID"));
			}
			r.put("api", req.getString("api"));
			r.put("status", "0");
			r.put("statusinfo", "");
			try {
				JSONObject params = req.getJSONObject("params");
				if (!answer(String.valueOf(req.getString("api")), params == null ? new JSONObject() : params, req, r)) {
					r.put("status", "1");
					r.put("statusinfo", "unknown api: " + req.getString("api"));
				}
			} catch (Exception e) {
				r.put("status", "1");
				r.put("statusinfo", e.toString());
			}
			return r;
		}

		/** Fills the reply for one request; false for an api this host does not know. */
		abstract boolean answer(String api, JSONObject params, JSONObject req, JSONObject reply) throws Exception;

		public int port() {
			return port;
		}

		/** Every message received so far (a line that is not JSON is kept as {"unparsed": line}). */
		public List<JSONObject> received() {
			return received;
		}

		public void close() {
			channel.close().awaitUninterruptibly();
			group.shutdownGracefully();
		}
	}

	/**
	 * Stand-in for the remote node agent (service "agent") and the yict engine (service "yict"): a flow
	 * sent online/offline (on_process/off_process), run or killed, or back-filled is logged per flow id
	 * and check_log answers those lines; the runs and the triggers' firings are written by its Engine.
	 */
	public static class NodeAgent extends LineServer {
		public final Engine engine = new Engine();
		String remoteHdfs;
		final Set<String> alertsOn = ConcurrentHashMap.newKeySet();
		/** Per flow id: {period or null for all periods, text} of each manual_process/recover_period received. */
		final Map<String, List<String[]>> flowLog = new ConcurrentHashMap<String, List<String[]>>();

		/** What check_hdfs answers as remote_hdfs (default: Hosts.hdfsUri). */
		public void setRemoteHdfs(String remoteHdfs) {
			this.remoteHdfs = remoteHdfs;
		}

		/** Ids of the alerts switched on by on_alert and not off again. */
		public Set<String> alertsOn() {
			return alertsOn;
		}

		boolean answer(String api, JSONObject p, JSONObject req, JSONObject r) throws Exception {
			if ("check_hdfs".equals(api)) {
				r.put("remote_hdfs", remoteHdfs != null ? remoteHdfs : hdfsUri);
			} else if ("recover_period".equals(api)) {
				int count = engine.recover(p.getString("processId"), time(p.getString("start_time")), time(p.getString("end_time")),
						req.getIntValue("to_node"));
				r.put("period_count", count);
				log(p.getString("processId"), null, "recover_period " + p.getString("start_time") + " - "
						+ p.getString("end_time") + ": " + count + " periods");
			} else if ("manual_process".equals(api)) {
				log(p.getString("id"), p.getString("period"), "manual_process " + p.getString("type") + " period " + p.getString("period"));
				engine.manual(p.getString("id"), p.getString("type"), p.getString("period"), req.getIntValue("to_node"));
			} else if ("on_process".equals(api) || "off_process".equals(api)) {
				if ("on_process".equals(api)) {
					engine.flows.put(p.getString("id"), p);
				}
				log(p.getString("id"), null, api + (p.containsKey("comps") ? " " + p.getJSONArray("comps").size() + " components" : ""));
			} else if ("check_log".equals(api)) {
				r.put("log", checkLog(p));
			} else if ("on_alert".equals(api)) {
				alertsOn.add(p.getString("id"));
				engine.alertOn(p);
			} else if ("off_alert".equals(api)) {
				alertsOn.remove(p.getString("id"));
				engine.alertOff(p.getString("id"));
			} else {
				return "update_config".equals(api) || "start_service".equals(api) || "stop_service".equals(api)
						|| "check_node".equals(api);
			}
			return true;
		}

		static long time(String s) throws ParseException {
			try {
				return new SimpleDateFormat("yyyyMMdd_HHmmss").parse(s).getTime();
			} catch (ParseException e) {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
			}
		}

		void log(String flowId, String period, String text) {
			List<String[]> lines = flowLog.get(flowId);
			if (lines == null) {
				flowLog.putIfAbsent(flowId, new CopyOnWriteArrayList<String[]>());
				lines = flowLog.get(flowId);
			}
			lines.add(new String[] { period, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text });
		}

		/** The lines kept for the flow (its period, or all periods), headed by flow/component/period; offset -1 = tail. */
		String checkLog(JSONObject p) {
			String period = p.getString("period");
			StringBuilder b = new StringBuilder("flow " + p.getString("processId") + " component " + p.getString("id")
					+ " period " + period + "\n");
			List<String[]> lines = flowLog.get(p.getString("processId"));
			for (int i = 0; lines != null && i < lines.size(); i++) {
				if (lines.get(i)[0] == null || lines.get(i)[0].equals(period)) {
					b.append(lines.get(i)[1]).append('\n');
				}
			}
			int offset = p.getIntValue("offset");
			int length = p.containsKey("length") ? p.getIntValue("length") : b.length();
			if (offset < 0) {
				return b.substring(Math.max(0, b.length() - length));
			}
			return b.substring(Math.min(offset, b.length()), Math.max(Math.min(offset, b.length()), Math.min(length, b.length())));
		}
	}

	/** Stand-in for the bus service that socket.Client talks to. */
	public static class Bus extends LineServer {

		boolean answer(String api, JSONObject p, JSONObject req, JSONObject r) throws Exception {
			if ("sql".equals(api)) {
				EsSql.answer(esClient, p.getString("sql"), r);
			} else if ("dfs_healthy".equals(api)) {
				if (hdfsUri == null) {
					throw new IllegalStateException("HDFS not started");
				}
				FileSystem fs = FileSystem.get(URI.create(hdfsUri), new Configuration());
				FsStatus status = fs.getStatus();
				r.put("Capacity", status.getCapacity());
				r.put("Used", status.getUsed());
				r.put("Remaining", status.getRemaining());
				r.put("NodeCount", ((DistributedFileSystem) fs).getDataNodeStats().length);
			} else if ("getFieldsString".equals(api)) {
				r.put("type", req.getString("type"));
				r.put("pid", req.getString("pid"));
				r.put("fields", EsSql.fields(req.getString("spl")));
			} else if ("analysis".equals(api)) {
				// a Hive analysis: run in an in-memory H2 "warehouse", answered as rows (cells \t, rows \n)
				r.put("jobId", java.util.UUID.randomUUID().toString());
				StringBuilder fmt = new StringBuilder(), rows = new StringBuilder();
				try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:hive;DB_CLOSE_DELAY=-1");
						java.sql.Statement s = c.createStatement()) {
					if (s.execute(p.getString("sql"))) {
						java.sql.ResultSet rs = s.getResultSet();
						int n = rs.getMetaData().getColumnCount();
						for (int i = 1; i <= n; i++) {
							fmt.append(rs.getMetaData().getColumnLabel(i)).append(',');
						}
						while (rs.next()) {
							for (int i = 1; i <= n; i++) {
								rows.append(rs.getString(i)).append('\t');
							}
							rows.append('\n');
						}
					}
				}
				r.put("resultFmt", fmt.toString());
				r.put("result", rows.toString());
			} else if ("getDateQueue".equals(api)) {
				r.put("data", earlier("stageID", req));
			} else if ("getOrigData".equals(api)) {
				r.put("data", lines(earlier("stageID", req)));
			} else if ("getDsOrigData".equals(api)) {
				r.put("data", lines(earlier("dsID", req)));
			} else {
				return "manual".equals(api) || "online_rt".equals(api) || "offline_rt".equals(api) || "check_node".equals(api);
			}
			return true;
		}

		/** Earlier messages (before req) with the same value of key as req. */
		JSONArray earlier(String key, JSONObject req) {
			JSONArray out = new JSONArray();
			for (JSONObject m : received) {
				if (m != req && m.get(key) != null && String.valueOf(m.get(key)).equals(String.valueOf(req.get(key)))) {
					out.add(m);
				}
			}
			return out;
		}

		static String lines(JSONArray messages) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < messages.size(); i++) {
				b.append(messages.getJSONObject(i).toJSONString()).append('\n');
			}
			return b.toString();
		}
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The classpath Hosts was loaded from: its class loader's URLs (as under exec:java), else java.class.path. */
	static String classpath() {
		if (!(Hosts.class.getClassLoader() instanceof URLClassLoader)) {
			return System.getProperty("java.class.path") + "\n";
		}
		List<String> parts = new ArrayList<String>();
		for (URL u : ((URLClassLoader) Hosts.class.getClassLoader()).getURLs()) {
			parts.add(new File(URI.create(u.toString())).getAbsolutePath());
		}
		return String.join(File.pathSeparator, parts) + "\n";
	}
}
