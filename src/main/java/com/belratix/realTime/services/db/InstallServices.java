/*
 * Builds, restores or upgrades a MySQL database by running SQL script files from disk. initDB and
 * rollbackDB drop and recreate the named database, then run a full script, while upgradeDB runs an
 * upgrade script against the existing database and records a failure in the version record instead
 * of throwing. All three read the script line by line and pass the lines to executeUpdateListSql.
 * That method rebuilds whole statements, splits single-line multi-row INSERTs through sqlParser,
 * and runs each statement on one Statement. Connections come from the DruidSingle pool, which must
 * be initialised after SystemProperties is loaded, as main does.
 */
package com.belratix.realTime.services.db;

import org.apache.commons.io.FileUtils;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.VersionInfo;
import com.belratix.realTime.services.servlet.InstallServlet;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.UpLogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InstallServices extends CommonServices {

	static Logger logger = Logger.getLogger(ProjectServices.class);

	public static void main(String[] args) throws Exception {
		SystemProperties.getInstance().load();
		DruidSingle.getInstance().init();
		initDB("sample_db");
	}

	/**
	 * 初始化数据库，安装用
	 * 
	 * @throws Exception
	 * @throws SQLException
	 */
	public static void initDB(String dbname) throws Exception {
		logger.error("initDB...");
		// The script is darwin.sql in the classpath root, so that root must be a directory
		// reachable through a file: URL for FileUtils.toFile to return a File.
		String path = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/darwin.sql";
		logger.error("path = " + path);
		File file = new File(path);
                List<String> sqlList = IOUtils.readLines(new FileInputStream(file), "utf-8");

		Connection conn = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// 获取连接
			conn = DruidSingle.getInstance().getConnection();
			// 开启事务
			conn.setAutoCommit(false);
			stmt = conn.createStatement();

			// Drop, recreate with UTF8, then switch to the database, so that the script's
			// unqualified table names are created inside it.
			stmt.executeUpdate("DROP DATABASE IF EXISTS`" + dbname + "`");
			stmt.executeUpdate("CREATE DATABASE IF NOT EXISTS `" + dbname + "` DEFAULT CHARACTER SET UTF8");
			stmt.executeUpdate("use " + dbname);

			// 逐句执行sql
			executeUpdateListSql(stmt, sqlList);
			// 提交事务
			conn.commit();
		} catch (SQLException e) {
			// 回滚事务
			conn.rollback();
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			// Connection连接是珍贵的资源，不可浪费...
			closeAll(conn, stmt, rs);
		}
	}

        /**
         * 回滚数据库，版本升级失败用
         *
         * @param path
         * @throws Exception
         * @throws SQLException
         */
        public static void rollbackDB(String path, String dbname) throws Exception {
                logger.error("rollbackDB...");
                
                // The backup script bak_sql.sql is read from the directory passed in, and replaces
                // the whole database the same way initDB does.
                path = path + File.separator + "bak_sql.sql";
                logger.error("path = " + path);
                File file = new File(path);
                List<String> sqlList = IOUtils.readLines(new FileInputStream(file), "utf-8");
                
                Connection conn = null;
                ResultSet rs = null;
                Statement stmt = null;
                try {
                        // 获取连接
                        conn = DruidSingle.getInstance().getConnection();
                        // 开启事务
                        conn.setAutoCommit(false);
                        stmt = conn.createStatement();

                        stmt.executeUpdate("DROP DATABASE IF EXISTS`" + dbname + "`");
                        stmt.executeUpdate("CREATE DATABASE IF NOT EXISTS `" + dbname + "` DEFAULT CHARACTER SET UTF8");
                        stmt.executeUpdate("use " + dbname);

                        // 逐句执行sql
                        executeUpdateListSql(stmt, sqlList);
                        // 提交事务
                        conn.commit();
                        
                        UpLogUtils.write("回滚数据库成功！");
                        
                } catch (SQLException e) {
                        // 回滚事务
                        conn.rollback();
                        e.printStackTrace();
                        
                        UpLogUtils.write("回滚数据库失败！");
                        
                        throw new SQLException(e);
                } finally {
                        // Connection连接是珍贵的资源，不可浪费...
                        closeAll(conn, stmt, rs);
                }
        }
        
	/**
	 * 升级数据库，升级用
	 * 
	 * @throws Exception
	 * @throws SQLException
	 */
	public static boolean upgradeDB(String path, String dbname, VersionInfo versionInfo, LogInfo logInfo) throws Throwable {
		UpLogUtils.write("开始升级数据库...");
		logger.error("upgradeDB...");
		// Unlike the other two methods, this does not drop anything: the upgrade statements run
		// against whatever the database already holds.
		path += "/darwin-upgrade.sql";
		logger.error("path = " + path);

		File file = new File(path);
		InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
		BufferedReader read = new BufferedReader(isr);
		List<String> sqlList = IOUtils.readLines(read);
        
		Connection conn = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// 获取连接
			conn = DruidSingle.getInstance().getConnection();
			// 开启事务
			conn.setAutoCommit(false);
			stmt = conn.createStatement();

			stmt.executeUpdate("use " + dbname);

			// 逐句执行sql
			executeUpdateListSql(stmt, sqlList);

			UpLogUtils.write("升级数据库成功...");
		} catch (Throwable e) {
			// 回滚事务
			conn.rollback();
			UpLogUtils.write("升级数据库失败...");
			e.printStackTrace();
			StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
			UpLogUtils.write(sw.toString());
			// Appends the failure text to the existing logs, sets status "upfailed" and saves both
			// through VersionServices, so callers can see the failure without an exception.
			versionInfo.setLogs(versionInfo.getLogs() + "升级数据库失败！！...<br>退出升级" );
			versionInfo.setStatus("upfailed");
			VersionServices.updateStatusAndLogs(versionInfo, logInfo);
			return false;
		} finally {
			// 提交事务
			conn.commit();
			// Connection连接是珍贵的资源，不可浪费...
			closeAll(conn, stmt, rs);
		}
                
                // Reached only when every statement in the script has run without error.
                return true;
	}

	/**
	 * 执行批量的SQL语句
	 * 
	 * @param stmt
	 *            Statement对象
	 * @param sqlList
	 *            SQL语句集合
	 * @throws SQLException
	 */
	public static void executeUpdateListSql(Statement stmt, List<String> sqlList) throws SQLException {
		// Turns raw script lines into complete statements, then executes them in file order; the
		// first failing statement throws and the rest are not run.
		logger.error("executeUpdateListSql..." + sqlList.size());
		StringBuilder buffSql = new StringBuilder();
		List<String> sqls = new LinkedList<String>();

		// 拼接成完整的sql
		for (int i = 0; i < sqlList.size(); i++) {
			String sql = sqlList.get(i);
			// 跳过注释和空行...
			if (StringUtils.isBlank(sql) || sql.startsWith("--")) {
				continue;
			}
			sql = sql.trim();
			// A single-line multi-row INSERT is split into one INSERT per row; an INSERT spread
			// over several lines goes through the buffer unchanged.
			if (sql.startsWith("INSERT INTO") && sql.endsWith(";")) {
				List<String> newSqls = sqlParser(sql);
				sqls.addAll(newSqls);
			} else if (!sql.endsWith(";")) {
				// the lines of a statement are joined by a line break, so words at their ends stay apart
				buffSql.append(sql).append('\n');
			} else {
				// A line ending in ";" closes the buffered statement: lines "CREATE TABLE t (",
				// "id int", ");" become "CREATE TABLE t (\nid int\n);".
				if (buffSql.length() > 0 && sql.endsWith(";")) {
					buffSql.append(sql);
				}
				if (buffSql.length() > 0) {
					sqls.add(buffSql.toString());
				} else {
					sqls.add(sql);
				}
				// Clears the buffer so the next statement starts empty.
				buffSql.setLength(0);
			}
		}

		// 逐句执行sql
		logger.error("executeUpdate sql..." + sqls.size());
		for (int i = 0; i < sqls.size(); i++) {
			String sql = sqls.get(i);
			stmt.executeUpdate(sql);
		}
	}

	/**
	 * Splits "INSERT INTO t VALUES (1,'a'),(2,'b');" into "INSERT INTO t VALUES (1,'a');" and
	 * "INSERT INTO t VALUES (2,'b');".
	 */
	private static List<String> sqlParser(String sql) {
		String values = "VALUES";
		int VALUESIndex = StringUtils.indexOfIgnoreCase(sql, values);
		// left keeps everything up to the first "VALUES", in any case, plus the one character
		// after it, normally the space.
		String left = sql.substring(0, VALUESIndex + values.length() + 1);
		String right = sql.substring(VALUESIndex + values.length() + 1);
		// 获取要执行的多条sql: split at the "),"s that end a row, not at those inside quoted strings
		List<String> rows = new LinkedList<String>();
		boolean quoted = false;
		int rowStart = 0;
		for (int i = 0; i < right.length(); i++) {
			char c = right.charAt(i);
			// Inside quotes, a backslash skips the next character, so an escaped quote does not
			// end the string.
			if (quoted && c == '\\') {
				i++;
			} else if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && right.startsWith("),", i)) {
				rows.add(right.substring(rowStart, i));
				rowStart = i + 2;
			}
		}
		// The last row keeps the script's closing ");".
		rows.add(right.substring(rowStart));
		String[] rightArr = rows.toArray(new String[rows.size()]);
		List<String> sqls = new LinkedList<String>();
		for (int i = 0; i < rightArr.length; i++) {
			if (rightArr[i].endsWith(");")) {
				sqls.add(left + rightArr[i]);
			} else {
				// Rows cut at "),", lose their closing parenthesis, so ");" is added back.
				sqls.add(left + rightArr[i] + ");");
			}
		}
		return sqls;
	}

}
