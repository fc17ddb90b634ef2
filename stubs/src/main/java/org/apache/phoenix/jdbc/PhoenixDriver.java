/*
 * Stand-in for Apache Phoenix's JDBC driver (org.apache.phoenix.jdbc.PhoenixDriver). It is not Phoenix:
 * HBase/Phoenix cannot run here, so this driver accepts jdbc:phoenix:<anything> URLs and hands the work to
 * an embedded H2 database (one file database per URL under the system property phoenix.h2.dir, default
 * target/phoenix). It rewrites UPSERT INTO to MERGE INTO and Phoenix's TO_CHAR/TO_DATE with Java date
 * patterns to H2's FORMATDATETIME/PARSEDATETIME, strips "cf." column-family prefixes and trailing table
 * options from CREATE TABLE, creates a CREATE TABLE's schema when missing, and makes
 * DatabaseMetaData.getTables/getColumns look like Phoenix's (TABLE_TYPE "TABLE", no schema for H2's
 * PUBLIC, extra COLUMN_FAMILY and KEY_SEQ columns, Phoenix type names).
 */
package org.apache.phoenix.jdbc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

/**
 * Builds a plain H2 connection and hands out a dynamic proxy around it, with Handler as the
 * proxy's logic. Every Statement, PreparedStatement, CallableStatement or DatabaseMetaData that
 * comes back is wrapped by the same Handler, so SQL given to execute, prepare, addBatch or
 * nativeSQL at any level passes through toH2 first. getConnection on those objects returns the
 * outer proxy, which connect stores in handler.conn only after the proxy exists.
 */
public class PhoenixDriver implements Driver {

	static final String PREFIX = "jdbc:phoenix:";

	static final Pattern UPSERT = Pattern.compile("^(\\s*)UPSERT(\\s+INTO\\s)", Pattern.CASE_INSENSITIVE);
	static final Pattern CREATE_TABLE = Pattern.compile(
			"^\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\"[^\"]+\"|\\w+)\\.", Pattern.CASE_INSENSITIVE);
	static final Pattern IS_CREATE_TABLE = Pattern.compile("^\\s*CREATE\\s+TABLE\\s", Pattern.CASE_INSENSITIVE);
	static final Pattern FAMILY = Pattern.compile("([(,]\\s*)(?:\"[^\"]+\"|\\w+)\\.(?=(?:\"[^\"]+\"|\\w+)\\s)");

	static final Pattern TO_CHAR = Pattern.compile("\\bTO_CHAR\\(\\s*(\\w+)\\s*,\\s*('[^']*')\\s*\\)",
			Pattern.CASE_INSENSITIVE);
	static final Pattern TO_DATE = Pattern.compile("\\bTO_DATE\\(", Pattern.CASE_INSENSITIVE);
	static final Pattern FROM = Pattern.compile("\\sFROM\\s", Pattern.CASE_INSENSITIVE);

	static final Map<String, String> TYPE_NAMES = new HashMap<String, String>();

	static {
		TYPE_NAMES.put("CHARACTER VARYING", "VARCHAR");
		TYPE_NAMES.put("CHARACTER", "CHAR");
		TYPE_NAMES.put("BINARY VARYING", "VARBINARY");
		TYPE_NAMES.put("DOUBLE PRECISION", "DOUBLE");
		TYPE_NAMES.put("REAL", "FLOAT");
		TYPE_NAMES.put("NUMERIC", "DECIMAL");
		try {
			DriverManager.registerDriver(new PhoenixDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String key = url.substring(PREFIX.length()).replaceAll("[^A-Za-z0-9]", "_");
		File dir = new File(System.getProperty("phoenix.h2.dir", "target/phoenix"));
		// Unlike Phoenix, which reads a ZooKeeper quorum from the URL and reaches HBase, this
		// driver uses the URL text only to name a local H2 file: "jdbc:phoenix:zk1:2181" becomes
		// the file zk1_2181 under the directory, and a bare "jdbc:phoenix:" becomes default.
		String h2Url = "jdbc:h2:" + new File(dir, key.length() == 0 ? "default" : key).getAbsolutePath()
				+ ";NON_KEYWORDS=KEY,VALUE,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND";
		Properties h2Info = new Properties();
		h2Info.setProperty("user", "sa");
		h2Info.setProperty("password", "");
		Connection h2 = new org.h2.Driver().connect(h2Url, h2Info);
		Handler handler = new Handler(h2, h2, null);
		Connection conn = (Connection) Proxy.newProxyInstance(PhoenixDriver.class.getClassLoader(),
				new Class<?>[] { Connection.class }, handler);
		handler.conn = conn;
		return conn;
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	/**
	 * Fixed at 4.3 here, whatever the Phoenix release the callers expect.
	 */
	public int getMajorVersion() {
		return 4;
	}

	public int getMinorVersion() {
		return 3;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	static Object wrap(Class<?> type, Object target, Connection h2, Object conn) {
		return Proxy.newProxyInstance(PhoenixDriver.class.getClassLoader(), new Class<?>[] { type },
				new Handler(target, h2, conn));
	}

	/** Phoenix SQL to H2 SQL; a CREATE TABLE in a schema first creates the schema. */
	static String toH2(Connection h2, String sql) throws SQLException {
		if (sql == null) {
			return null;
		}
		sql = dateFunctions(sql);
		Matcher m = UPSERT.matcher(sql);
		if (m.find()) {
			return m.replaceFirst("$1MERGE$2");
		}
		if (!IS_CREATE_TABLE.matcher(sql).find()) {
			return sql;
		}
		m = CREATE_TABLE.matcher(sql);
		if (m.find()) {
			Statement st = h2.createStatement();
			try {
				st.execute("CREATE SCHEMA IF NOT EXISTS " + m.group(1));
			} finally {
				st.close();
			}
		}
		int open = sql.indexOf('(');
		if (open < 0) {
			return sql;
		}
		int depth = 0;
		int close = -1;
		boolean quoted = false;
		for (int i = open; i < sql.length() && close < 0; i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')' && --depth == 0) {
				close = i;
			}
		}
		if (close < 0) {
			return sql;
		}
		String body = FAMILY.matcher(sql.substring(open, close + 1)).replaceAll("$1");
		return sql.substring(0, open) + body;
	}

	/**
	 * Phoenix's TO_CHAR(col, 'java pattern') and TO_DATE('text', 'java pattern') as H2's FORMATDATETIME and
	 * PARSEDATETIME; a TO_CHAR in the select list keeps Phoenix's column label TO_CHAR(COL).
	 */
	static String dateFunctions(String sql) {
		// Only a TO_CHAR whose first argument is a single word is rewritten; a TO_CHAR over an
		// expression, which Phoenix accepts, reaches H2 unchanged.
		Matcher m = TO_CHAR.matcher(sql);
		Matcher f = FROM.matcher(sql);
		int from = f.find() ? f.start() : sql.length();
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String alias = "";
			if (m.start() < from && sql.substring(m.end()).matches("(?is)\\s*(,|FROM\\s).*")) {
				alias = " \"TO_CHAR(" + m.group(1).toUpperCase() + ")\"";
			}
			m.appendReplacement(sb, Matcher.quoteReplacement("FORMATDATETIME(" + m.group(1) + "," + m.group(2) + ")" + alias));
		}
		m.appendTail(sb);
		return TO_DATE.matcher(sb).replaceAll("PARSEDATETIME(");
	}

	/** Copies an H2 metadata result, turning its rows into what Phoenix would answer. */
	static ResultSet copy(ResultSet rs, boolean columns, List<String> types, DatabaseMetaData meta) throws SQLException {
		SimpleResultSet out = new SimpleResultSet();
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		for (int i = 1; i <= n; i++) {
			out.addColumn(md.getColumnLabel(i), md.getColumnType(i), md.getPrecision(i), md.getScale(i));
		}
		if (columns) {
			out.addColumn("COLUMN_FAMILY", java.sql.Types.VARCHAR, 255, 0);
			out.addColumn("KEY_SEQ", java.sql.Types.SMALLINT, 5, 0);
		}
		Map<String, Integer> keys = new HashMap<String, Integer>();
		try {
			while (rs.next()) {
				String schema = rs.getString("TABLE_SCHEM");
				if ("INFORMATION_SCHEMA".equals(schema)) {
					continue;
				}
				Object[] row = new Object[columns ? n + 2 : n];
				for (int i = 1; i <= n; i++) {
					row[i - 1] = rs.getObject(i);
				}
				row[rs.findColumn("TABLE_SCHEM") - 1] = "PUBLIC".equals(schema) ? null : schema;
				if (!columns) {
					int t = rs.findColumn("TABLE_TYPE") - 1;
					if ("BASE TABLE".equals(row[t])) {
						row[t] = "TABLE";
					}
					if (types != null && !types.contains(row[t])) {
						continue;
					}
				} else {
					String table = rs.getString("TABLE_NAME");
					String column = rs.getString("COLUMN_NAME");
					String pkKey = schema + "." + table;
					if (!keys.containsKey(pkKey + ".")) {
						keys.put(pkKey + ".", 0);
						ResultSet pk = meta.getPrimaryKeys(null, schema, table);
						while (pk.next()) {
							keys.put(pkKey + "." + pk.getString("COLUMN_NAME"), pk.getInt("KEY_SEQ"));
						}
						pk.close();
					}
					Integer seq = keys.get(pkKey + "." + column);
					row[n] = seq == null ? "0" : null;
					row[n + 1] = seq == null ? null : Short.valueOf(seq.shortValue());
					int t = rs.findColumn("TYPE_NAME") - 1;
					String typeName = TYPE_NAMES.get(row[t]);
					if (typeName != null) {
						row[t] = typeName;
					}
					int s = rs.findColumn("COLUMN_SIZE") - 1;
					if ("VARCHAR".equals(row[t]) && row[s] != null && ((Number) row[s]).intValue() == 1000000000) {
						row[s] = null;
					}
				}
				out.addRow(row);
			}
		} finally {
			rs.close();
		}
		return out;
	}

	static class Handler implements InvocationHandler {
		final Object target;
		final Connection h2;
		Object conn;

		Handler(Object target, Connection h2, Object conn) {
			this.target = target;
			this.h2 = h2;
			this.conn = conn;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("equals") && args != null && args.length == 1) {
				return proxy == args[0];
			}
			if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("execute")
					|| name.equals("addBatch") || name.startsWith("prepare") || name.equals("nativeSQL"))) {
				args[0] = toH2(h2, (String) args[0]);
			}
			if (name.equals("getConnection") && conn != null) {
				return conn;
			}
			if (target instanceof DatabaseMetaData && (name.equals("getTables") || name.equals("getColumns"))) {
				if (args[1] != null && ((String) args[1]).length() == 0) {
					args[1] = "PUBLIC";
				}
				boolean columns = name.equals("getColumns");
				List<String> types = null;
				if (!columns) {
					types = args[3] == null ? null : Arrays.asList((String[]) args[3]);
					args[3] = null;
				}
				ResultSet rs = (ResultSet) call(method, args);
				return copy(rs, columns, types, (DatabaseMetaData) target);
			}
			Object result = call(method, args);
			if (result instanceof DatabaseMetaData) {
				return wrap(DatabaseMetaData.class, result, h2, conn);
			}
			if (result instanceof Statement) {
				Class<?> type = result instanceof CallableStatement ? CallableStatement.class
						: result instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
				return wrap(type, result, h2, conn);
			}
			return result;
		}

		Object call(Method method, Object[] args) throws Throwable {
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}
}
