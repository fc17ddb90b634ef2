/*
 * Keeps three shared Druid connection pools (MySQL, Phoenix and the Hive metastore) built from the
 * c3p0.properties file at the classpath root. init loads that file and builds all three pools in
 * that order. It opens and closes one test connection on the MySQL and Phoenix pools, so a bad
 * setting fails the start. initPhoenix rebuilds only the Phoenix pool, the getters lend pooled
 * connections from the static pools, and closeAll shuts them down. checkPhoenix and
 * saveInstallNode work apart from the pools: the first probes a Phoenix URL on its own thread, the
 * second inserts node rows over a direct JDBC connection in one transaction.
 */
package com.belratix.realTime.services.db;

import org.apache.commons.io.FileUtils;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.servlet.InstallServlet;

import java.beans.PropertyVetoException;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * 
 * 使用db连接池（阿里的druid）
 *
 */
public class DruidSingle {
	
	/**
	 * Loads the same properties file and prints it twice, once as loaded and once copied into a
	 * TreeMap so the keys come out sorted.
	 */
	public static void main(String[] args) throws Exception {
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/c3p0.properties";
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(file);
		props.load(in);
		in.close();

		Map<String, String> map = new TreeMap<String, String>();
		Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Object> entry = it.next();
			map.put(entry.getKey().toString(), entry.getValue().toString());
		}
		System.out.println(props);
		System.out.println(map);
	}

	static Logger logger = Logger.getLogger(DruidSingle.class);

	/**
	 * Built eagerly when the class loads; the pools themselves are static, so every caller shares
	 * them.
	 */
	static DruidSingle instance = new DruidSingle();

	public static DruidSingle getInstance() {
		return instance;
	}

	/**
	 * Order matters: if the MySQL test connection throws, the Phoenix and Hive pools are never
	 * built. The exception is printed and rethrown, and the stream is closed in finally either
	 * way.
	 */
	public void init() throws Exception {
		logger.info("init DruidSingle...");
		Properties props = new Properties();
		FileInputStream in = null;
		try {
			String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/c3p0.properties";
			in = new FileInputStream(file);
			props.load(in);

			initMysql(props);
			initPhoenix0(props);
			initHive(props);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Reads the file again and replaces only the Phoenix pool, leaving the MySQL and Hive pools as
	 * they are.
	 */
	public void initPhoenix() throws Exception {
		logger.info("initPhoenix...");
		Properties props = new Properties();
		FileInputStream in = null;
		try {
			String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/c3p0.properties";
			in = new FileInputStream(file);
			props.load(in);

			initPhoenix0(props);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	static DruidDataSource dds;

	static DruidDataSource ddsPhoenix;

	static DruidDataSource ddsHive;

	/**
	 * A missing driver key fails on trim with a NullPointerException. A missing or non-numeric
	 * size or time key fails in Integer.valueOf or Long.valueOf, which aborts init.
	 */
	private void initMysql(Properties props) throws Exception {
		dds = new DruidDataSource();
		String driverClass = props.getProperty("druid.mysql.driverClass").trim();
		dds.setDriverClassName(driverClass);
		dds.setUrl(props.getProperty("druid.mysql.jdbcUrl"));
		dds.setUsername(props.getProperty("druid.mysql.user"));
		dds.setPassword(props.getProperty("druid.mysql.password"));
		dds.setInitialSize(Integer.valueOf(props.getProperty("druid.mysql.initialSize")));
		dds.setMinIdle(Integer.valueOf(props.getProperty("druid.mysql.minIdle")));
		dds.setMaxActive(Integer.valueOf(props.getProperty("druid.mysql.maxActive")));
		// Connections borrowed for more than 300 seconds without being returned are reclaimed.
		dds.setRemoveAbandoned(true); // 回收长时间未归还的连接
		dds.setRemoveAbandonedTimeout(300);
		dds.setLogAbandoned(false);

		// 配置获取连接等待超时的时间
		dds.setMaxWait(Long.valueOf(props.getProperty("druid.mysql.maxWait")));

		// 配置间隔多久才进行一次检测，检测需要关闭的空闲连接，单位是毫秒
		dds.setTimeBetweenEvictionRunsMillis(Long.valueOf(props.getProperty("druid.mysql.timeBetweenEvictionRunsMillis")));

		// 配置一个连接在池中最小生存的时间，单位是毫秒
		dds.setMinEvictableIdleTimeMillis(Long.valueOf(props.getProperty("druid.mysql.minEvictableIdleTimeMillis")));
		dds.setFilters(props.getProperty("druid.mysql.filters"));

		// The first getConnection also starts the pool, so a wrong URL or wrong credentials
		// surface here, at startup. The connection is closed straight away to return it.
		Connection conn = getInstance().getConnection();
		logger.info("mysqlConn=" + conn);
		conn.close();
	}

	/**
	 * Follows the MySQL setup but without trim on the driver class, abandoned-connection
	 * reclaiming or filters. It also ends with a test connection.
	 */
	private void initPhoenix0(Properties props) throws Exception {
		ddsPhoenix = new DruidDataSource();
		ddsPhoenix.setDriverClassName(props.getProperty("druid.phoenix.driverClass"));
		ddsPhoenix.setUrl(props.getProperty("druid.phoenix.jdbcUrl"));
		ddsPhoenix.setUsername(props.getProperty("druid.phoenix.user"));
		ddsPhoenix.setPassword(props.getProperty("druid.phoenix.password"));
		ddsPhoenix.setInitialSize(Integer.valueOf(props.getProperty("druid.phoenix.initialSize")));
		ddsPhoenix.setMinIdle(Integer.valueOf(props.getProperty("druid.phoenix.minIdle")));
		ddsPhoenix.setMaxActive(Integer.valueOf(props.getProperty("druid.phoenix.maxActive")));

		// 配置获取连接等待超时的时间
		ddsPhoenix.setMaxWait(Long.valueOf(props.getProperty("druid.phoenix.maxWait")));

		// 配置间隔多久才进行一次检测，检测需要关闭的空闲连接，单位是毫秒
		ddsPhoenix.setTimeBetweenEvictionRunsMillis(Long.valueOf(props.getProperty("druid.phoenix.timeBetweenEvictionRunsMillis")));

		// 配置一个连接在池中最小生存的时间，单位是毫秒
		ddsPhoenix.setMinEvictableIdleTimeMillis(Long.valueOf(props.getProperty("druid.phoenix.minEvictableIdleTimeMillis")));

		Connection conn = getInstance().getPhoenixConnection();
		logger.info("PhoenixConn=" + conn);
		conn.close();
	}

	/**
	 * Returns a JSON string. Only a successful check carries "status" true and an "ok" message; a
	 * failure or timeout carries only an "error" message.
	 */
	public String checkPhoenix(final String url) {
		final JSONObject json = new JSONObject();
		// The connection attempt runs on its own daemon thread so a hanging Phoenix connect cannot
		// block the caller beyond the 30-second wait below. The worker only reports the result;
		// the caller sets "status" and saves the URL after a successful connect.
		FutureTask<Boolean> f = new FutureTask<Boolean>(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A throwaway pool of exactly one connection for the URL under test, waiting at
				// most 30000 ms for it.
				DruidDataSource phoenix = new DruidDataSource();
				try {
					phoenix.setDriverClassName("org.apache.phoenix.jdbc.PhoenixDriver");
					phoenix.setUrl(url);
					phoenix.setInitialSize(1);
					phoenix.setMinIdle(1);
					phoenix.setMaxActive(1);
					phoenix.setMaxWait(30000L);

					DruidPooledConnection conn = phoenix.getConnection();
					logger.error("conn=" + conn);
					if (conn == null) {
						logger.error("conn is null");
						return false;
					}
					logger.error("conn.isClosed=" + conn.isClosed());
					if (conn.isClosed()) {
						return false;
					}

					conn.close();
					return true;
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					phoenix.close();
				}
				return false;
			}
		});
		Thread t = new Thread(f);
		t.setDaemon(true);
		t.setName("checkPhoenix");
		t.start();
		try {
			// Because call catches everything itself, get leaves mainly by TimeoutException after
			// 30 seconds or by interruption. The second catch also receives anything thrown by
			// saveDbPhoenix.
			Boolean ff = f.get(30, TimeUnit.SECONDS);
			if (ff) {
				json.put("status", true);
				// 验证成功才保存。
				InstallServlet.saveDbPhoenix(url);
				json.put("ok", "\u9a8c\u8bc1\u901a\u8fc7\uff01");
			} else {
				json.put("error", "\u83b7\u53d6\u8fde\u63a5\u5931\u8d25\uff01");
			}
		} catch (TimeoutException e) {
			e.printStackTrace();
			json.put("error", "\u83b7\u53d6\u8fde\u63a5\u8d85\u65f6!");
		} catch (Throwable e) {
			e.printStackTrace();
			json.put("error", "\u83b7\u53d6\u8fde\u63a5\u5931\u8d25\uff01\u5f02\u5e38:" + e.getMessage());
		} finally {
			// Interrupts the worker if it is still connecting after a timeout; once the task has
			// finished this has no effect.
			f.cancel(true);
		}
		return json.toJSONString();
	}

	/**
	 * Only the Hive pool is null-checked before closing.
	 */
	public void closeAll() {
		logger.error("cloasAll db conn pool.");
		dds.close();
		ddsPhoenix.close();
		if (ddsHive != null) {
			ddsHive.close();
		}
	}

	@Deprecated
	public static boolean checkMysql(String url, String username, String passowrd) throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		Connection conn = DriverManager.getConnection(url, username, passowrd);
		try {
			if (conn.isClosed()) {
				return false;
			}
			return true;
		} finally {
			conn.close();
		}
	}

	/**
	 * The Hive metastore database (druid.hive.*). No connection is opened here: the metastore is
	 * only needed by the Hive trees, so an unreachable one must not stop the start.
	 */
	public void initHive(Properties props) throws IOException, PropertyVetoException {
		ddsHive = new DruidDataSource();
		// The driver class is trimmed, so trailing spaces in the properties file do not break
		// class loading.
		ddsHive.setDriverClassName(props.getProperty("druid.hive.driverClass").trim());
		ddsHive.setUrl(props.getProperty("druid.hive.jdbcUrl"));
		ddsHive.setUsername(props.getProperty("druid.hive.user"));
		ddsHive.setPassword(props.getProperty("druid.hive.password"));
		ddsHive.setInitialSize(Integer.valueOf(props.getProperty("druid.hive.initialSize")));
		ddsHive.setMinIdle(Integer.valueOf(props.getProperty("druid.hive.minIdle")));
		ddsHive.setMaxActive(Integer.valueOf(props.getProperty("druid.hive.maxActive")));
		ddsHive.setMaxWait(Long.valueOf(props.getProperty("druid.hive.maxWait")));
		ddsHive.setTimeBetweenEvictionRunsMillis(Long.valueOf(props.getProperty("druid.hive.timeBetweenEvictionRunsMillis")));
		ddsHive.setMinEvictableIdleTimeMillis(Long.valueOf(props.getProperty("druid.hive.minEvictableIdleTimeMillis")));
	}
	
	/**
	 * Callers must close the returned connection to give it back to the pool. Before init has run,
	 * dds is null and this call throws NullPointerException.
	 */
	public Connection getConnection() throws SQLException {
		return dds.getConnection();
	}

	public Connection getPhoenixConnection() throws SQLException {
		return ddsPhoenix.getConnection();
	}

	public Connection getHiveConnection() throws SQLException {
		return ddsHive.getConnection();
	}
	
	/**
	 * 保存所有node。
	 */
	public static String saveInstallNode(String url, String username, String passowrd, List<NodeInfo> nodeList)
			throws Exception {
		// Uses its own direct connection, so it can run before the pools exist.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuilder error = new StringBuilder();
		try {
			Class.forName("com.mysql.jdbc.Driver");
			conn = DriverManager.getConnection(url, username, passowrd);
			// With autocommit off, every node in the list is committed together or rolled back
			// together. An empty list commits nothing and returns null.
			conn.setAutoCommit(false);
			for (int k = 0; k < nodeList.size(); k++) {
				NodeInfo info = nodeList.get(k);
				// Closes the previous node's result set and statement before a new statement is
				// prepared, so only one of each is open at a time.
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}

				// i steps through the nine placeholders, 1 to 9. createtime is filled by now() on
				// the server, which is why ten columns take nine bound values.
				int i = 0;
				StringBuilder sql = new StringBuilder(
						"insert into t_node (`type`,name,ip,`port`,`key`,`status`,flowNum,createtime,createAccount,sshPort) values (?,?,?,?,?,?,?,now(),?,?)");
				stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
				i++;
				stmt.setString(i, info.getType());
				i++;
				stmt.setString(i, info.getName());
				i++;
				stmt.setString(i, info.getIp());
				i++;
				stmt.setInt(i, info.getPort());
				i++;
				stmt.setString(i, info.getKey());
				i++;
				stmt.setString(i, info.getStatus());
				i++;
				stmt.setInt(i, info.getFlowNum());
				i++;
				stmt.setString(i, info.getCreateAccount());
				i++;
				stmt.setInt(i, info.getSshPort());

				// A single inserted row means one generated key, which is written back into the
				// caller's NodeInfo as its id.
				int count = stmt.executeUpdate();
				if (count == 1) {
					rs = stmt.getGeneratedKeys();
					if (rs.next()) {
						int autoId = rs.getInt(1);
						info.setId(autoId);
					}
				}
			}

			conn.commit();
		} catch (Throwable e) {
			if (conn != null) {
				conn.rollback();
			}
			e.printStackTrace();
			error.append(e.getMessage());
			throw new ServletException(e);
		} finally {
			// Closes the connection, statement and result set whether the transaction committed or
			// rolled back.
			CommonServices.closeAll(conn, stmt, rs);
		}
		// error is only filled on the catch path, which always throws, so a normal return is null.
		if (error.length() == 0) {
			return null;
		}
		return error.toString();
	}

}
