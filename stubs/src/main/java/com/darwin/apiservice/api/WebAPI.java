/*
 * Stand-in for com.darwin.apiservice.api.WebAPI of the platform's own back-end library, which no public
 * registry serves. What is local work is done for real: service config files, file download,
 * this machine's resources, HDFS status (hadoop FileSystem API), the local version file. The
 * service start/stop/check calls only keep the state in memory. Adding a node installs nothing but
 * fails for a blank host or one whose agent port can't be reached; the other calls that would
 * command other machines (delete/trust/update/rollback nodes) do nothing and report success.
 */
package com.darwin.apiservice.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.darwin.util.def.Const;

public class WebAPI {

	private static final Log LOG = LogFactory.getLog(WebAPI.class);

	/** service name + id -> running */
	private static final Map<String, Boolean> SERVICES = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Config dir (-Ddarwin.conf.dir), default darwinHomePath/conf.
	 */
	private static File confDir() {
		return new File(System.getProperty("darwin.conf.dir", Const.darwinHomePath + File.separator + "conf"));
	}

	/**
	 * Writes each "configure" entry {fileKey: {k: v}} of the json to
	 * confDir/(biz|service)/type/fileKey.properties (flag true: biz, false: service);
	 * is_update "1" merges into the existing file, otherwise the file is replaced.
	 * Returns 0 on success, 1 when a file cannot be written.
	 */
	public static int updateServiceConfig(String json, boolean flag) throws Exception {
		JSONObject params = JSON.parseObject(json);
		String type = params.getString("type");
		boolean merge = "1".equals(params.getString("is_update"));
		JSONObject configure = params.getJSONObject("configure");
		if (configure == null) {
			return 0;
		}
		File dir = new File(new File(confDir(), flag ? "biz" : "service"), type);
		try {
			for (String fileKey : configure.keySet()) {
				File file = new File(dir, fileKey + ".properties");
				Properties prop = new Properties();
				if (merge && file.exists()) {
					InputStream in = new FileInputStream(file);
					try {
						prop.load(in);
					} finally {
						in.close();
					}
				}
				JSONObject values = configure.getJSONObject(fileKey);
				for (String key : values.keySet()) {
					String value = values.getString(key);
					prop.setProperty(key, value == null ? "" : value);
				}
				dir.mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					prop.store(out, "updateServiceConfig " + type);
				} finally {
					out.close();
				}
				LOG.info("updateServiceConfig wrote " + file + " keys=" + values.keySet());
			}
			return 0;
		} catch (IOException e) {
			LOG.error("updateServiceConfig failed", e);
			return 1;
		}
	}

	/**
	 * Resources of this machine (ip, port, isYarn are not used):
	 * {totalVCores, totalMB, allocatedMB, allocatedVCores}; the allocated values, which the callers
	 * use as the usable maximum, are the totals.
	 */
	@SuppressWarnings("restriction")
	public static String getClusterRes(String ip, int port, boolean isYarn) throws Exception {
		int cores = Runtime.getRuntime().availableProcessors();
		long totalMB = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
				.getTotalPhysicalMemorySize() / (1024 * 1024);
		JSONObject json = new JSONObject();
		json.put("totalVCores", cores);
		json.put("totalMB", totalMB);
		json.put("allocatedMB", totalMB);
		json.put("allocatedVCores", cores);
		return json.toJSONString();
	}

	/**
	 * Capacity, Used and Remaining of the HDFS at Const.hdfs_root (as Const.hdfsSuperUser).
	 */
	public static Map<String, Object> getDFSHealthy() throws Exception {
		Configuration conf = new Configuration();
		conf.addResource(new Path(Const.hadoop_conf_dir + File.separator + "core-site.xml"));
		conf.addResource(new Path(Const.hadoop_conf_dir + File.separator + "hdfs-site.xml"));
		FileSystem fs = FileSystem.newInstance(new URI(Const.hdfs_root), conf, Const.hdfsSuperUser);
		try {
			FsStatus status = fs.getStatus();
			Map<String, Object> healthy = new HashMap<String, Object>();
			healthy.put("Capacity", status.getCapacity());
			healthy.put("Used", status.getUsed());
			healthy.put("Remaining", status.getRemaining());
			return healthy;
		} finally {
			fs.close();
		}
	}

	public static String getDefaultHdfsRoot() {
		return Const.hdfs_root;
	}

	/**
	 * Downloads the url into destFile.
	 */
	public static void downLoadFile(String url, String destFile) throws IOException {
		LOG.info("downLoadFile " + url + " -> " + destFile);
		FileUtils.copyURLToFile(new URL(url), new File(destFile), 10000, 600000);
	}

	/**
	 * Records the version in darwinHomePath/version.
	 */
	public static void setLocalDarwinVersion(String version) throws IOException {
		FileUtils.writeStringToFile(new File(Const.darwinHomePath, "version"), version, StandardCharsets.UTF_8);
	}

	/** 0 when the service of the json {id, service_name} was started here, else 1. */
	public static int checkService(String json) {
		return Boolean.TRUE.equals(SERVICES.get(serviceKey(json))) ? 0 : 1;
	}

	/** Marks the service running; 0. */
	public static int startService(String json) {
		SERVICES.put(serviceKey(json), Boolean.TRUE);
		LOG.info("startService (stand-in) " + json);
		return 0;
	}

	/** Marks the service stopped; 0. */
	public static int stopService(String json) {
		SERVICES.put(serviceKey(json), Boolean.FALSE);
		LOG.info("stopService (stand-in) " + json);
		return 0;
	}

	private static String serviceKey(String json) {
		JSONObject params = JSON.parseObject(json);
		return params.getString("service_name") + "#" + params.getString("id");
	}

	/**
	 * Installs nothing: succeeds when the agent on host:communicatePort answers a connection, and
	 * fails, like the agent's installer, for a blank host or one that can't be reached.
	 */
	public static boolean addDarwinNode(String host, int communicatePort, String rootPwd, int sshdPort) {
		LOG.info("addDarwinNode (stand-in) host=" + host + ", port=" + communicatePort + ", sshd=" + sshdPort);
		if (host == null || host.trim().isEmpty()) {
			return false;
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host.trim(), communicatePort), 3000);
			return true;
		} catch (IOException e) {
			LOG.info("addDarwinNode (stand-in) " + host + ":" + communicatePort + " can't be reached: " + e);
			return false;
		}
	}

	public static boolean deleteDarwinNode(String host, String rootPwd, int sshdPort) {
		LOG.info("deleteDarwinNode (stand-in, nothing done) host=" + host + ", sshd=" + sshdPort);
		return true;
	}

	public static boolean makeTrustDarwinNode(String host, int communicatePort, String rootPwd, int sshdPort) {
		LOG.info("makeTrustDarwinNode (stand-in, nothing done) host=" + host + ", port=" + communicatePort + ", sshd=" + sshdPort);
		return true;
	}

	public static boolean updateDarwinNode(String[] hosts, String[] rootPwds, String[] agentPorts, String[] sshPorts,
			int selfIdx, String oldVersion, String newVersion) {
		LOG.info("updateDarwinNode (stand-in, nothing done) hosts=" + Arrays.toString(hosts) + ", " + oldVersion + " -> " + newVersion);
		return true;
	}

	public static boolean rollbackDarwinNode(String[] hosts, String[] rootPwds, String[] agentPorts, String[] sshPorts,
			int selfIdx, String oldVersion, String newVersion) {
		LOG.info("rollbackDarwinNode (stand-in, nothing done) hosts=" + Arrays.toString(hosts) + ", " + newVersion + " -> " + oldVersion);
		return true;
	}
}
