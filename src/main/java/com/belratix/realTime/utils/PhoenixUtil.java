/*
 * Wraps Phoenix JDBC access: running update statements, running queries into lists of maps or a
 * JSON table, and reading table, index and column descriptions from DatabaseMetaData. Each query
 * and metadata method takes a connection from DruidSingle through getConnection and closes it in a
 * finally block, so the class keeps no state between calls. Failures are printed and rethrown
 * wrapped in SQLException, while blank SQL or a blank table name is rejected up front with
 * NullPointerException. The metadata methods share one pattern: list matching tables, then fetch
 * columns by table name and keep only rows whose schema plus name match exactly.
 */
package com.belratix.realTime.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.db.DruidSingle;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PhoenixUtil {

	/**
	 * Created eagerly at class load; the class has no instance fields, so one shared instance
	 * serves all callers.
	 */
	private static PhoenixUtil instance = new PhoenixUtil();
	static Logger logger = Logger.getLogger(PhoenixUtil.class);

	/**
	 * 获取单例对象
	 * 
	 * @return
	 */
	public static PhoenixUtil getInstance() {
		return instance;
	}

	/**
	 * Source of connections for every method below; whoever calls it must close the connection, as
	 * each method here does in its finally block.
	 */
	public static Connection getConnection() throws SQLException {
		return DruidSingle.getInstance().getPhoenixConnection();
	}

	/**
	 * 增删改查
	 * 
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public int executeUpdate(String sql) throws SQLException {
		// Blank or null SQL is rejected before any connection is taken.
		if (StringUtils.isBlank(sql)) {
			throw new NullPointerException("sql is null");
		}
		// 取sql中的第三个词作为表名
		String tableName = sql.trim().split(" ")[2];
		// tableName is only logged; the split needs at least three space-separated words, so for
		// "create table huizihbase2 (...)" it logs huizihbase2, while a shorter statement throws
		// ArrayIndexOutOfBoundsException before connecting.
		logger.info("tableName="+tableName);
		Statement stmt = null;
		Connection conn = null;
		try {
			conn = PhoenixUtil.getConnection();
			stmt = conn.createStatement();
			int n = stmt.executeUpdate(sql);
			// Committed explicitly so the change takes effect on a connection that is not in
			// auto-commit mode; n is the driver's update count.
			conn.commit();
			return n;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a non-SQL one, reaches the caller wrapped in SQLException,
			// and the commit is skipped.
			throw new SQLException(e);
		} finally {
			// A failed statement close is only printed, so it does not replace the result or the
			// original exception; the connection is still closed after it.
			if (null != stmt) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.close();
			}
		}
	}
	
	/**
	 * Runs a query and returns its rows as maps from column name to string value. Element 0 is a
	 * header map whose keys and values are both the column names; data rows follow in result
	 * order. Because each map is a TreeMap, keys iterate alphabetically rather than in select
	 * order, and two result columns with the same name collapse into one key, the later column
	 * winning. A query with no rows returns just the header.
	 */
	public List<Map<String, String>> executeQuery(String sql)
			throws SQLException {
		if (StringUtils.isBlank(sql)) {
			throw new NullPointerException("sql is null");
		}
		Connection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		List<Map<String, String>> data = new LinkedList<Map<String, String>>();
		try {
			conn = PhoenixUtil.getConnection();
			stmt = conn.createStatement();
			PreparedStatement statement = conn.prepareStatement(sql);
			stmt.close();
			// stmt is repointed to the prepared statement so closeAll closes the statement that
			// produced the result set.
			stmt = statement;
			rset = statement.executeQuery();
			ResultSetMetaData metadata = rset.getMetaData();
			Map<String, String> metaRow = new TreeMap<String, String>();
			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				String columnName = metadata.getColumnName(i);
				metaRow.put(columnName, columnName);
			}
			data.add(metaRow);
	
			while (rset.next()) {
				Map<String, String> row = new TreeMap<String, String>();
				for (int i = 1; i <= metadata.getColumnCount(); i++) {
					String columnName = metadata.getColumnName(i);
					// getString returns null for SQL NULL, and the TreeMap stores that null under
					// the column name.
					row.put(columnName, rset.getString(columnName));
				}
				data.add(row);
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception in sql = "+sql);
			throw new SQLException(e);
		} finally {
			closeAll(conn, stmt, rset);
		}
	}
	
	/**
	 * Runs a query and returns a JSON object whose "heads" array holds column names in select
	 * order and whose "body" array holds one array of string values per row, read by column index
	 * so duplicate names keep separate cells. For columns ID and NAME with one row (1, 'a') the
	 * result is {"heads":["ID","NAME"],"body":[["1","a"]]}.
	 */
	public JSONObject executeQueryWhitLook(String sql)
			throws SQLException {
		if (StringUtils.isBlank(sql)) {
			throw new NullPointerException("sql is null");
		}
		Connection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		JSONObject json=new JSONObject();
		try {
			conn = PhoenixUtil.getConnection();
			stmt = conn.createStatement();
			PreparedStatement statement = conn.prepareStatement(sql);
			stmt.close();
			stmt = statement;
			rset = statement.executeQuery();
			ResultSetMetaData metadata = rset.getMetaData();
			JSONArray heads=new JSONArray();
			JSONArray body=new JSONArray();
			// The arrays are attached before they are filled; the object holds them by reference,
			// so the later adds appear in the returned JSON.
			json.put("heads", heads);
			json.put("body", body);
			
			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				String columnName = metadata.getColumnName(i);
				heads.add(columnName);
			}
			while (rset.next()) {
				JSONArray row = new JSONArray();
				for (int i = 1; i <= metadata.getColumnCount(); i++) {
					String columnName = metadata.getColumnName(i);
					row.add(rset.getString(i));
				}
				body.add(row);
			}
			return json;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			closeAll(conn, stmt, rset);
		}
	}

	/**
	 * Closes the statement, then the result set, then the connection, skipping any that is null,
	 * so it can run from a finally block even when setup stopped part way.
	 */
	private void closeAll(Connection conn, Statement stmt, ResultSet rset)
			throws SQLException {
		if (stmt != null) {
			stmt.close();
		}
		if (rset != null) {
			rset.close();
		}
		if (conn != null) {
			conn.close();
		}
	}

	/**
	 * Executes the whole query only to read the column count from its metadata; no row is read.
	 */
	public int getColumnCount(String sql) throws SQLException {
		if (StringUtils.isBlank(sql)) {
			throw new NullPointerException("sql is null");
		}

		Connection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		try {
			conn = PhoenixUtil.getConnection();
			stmt = conn.createStatement();
			PreparedStatement statement = conn.prepareStatement(sql);
			stmt.close();
			stmt = statement;
			rset = statement.executeQuery();
			ResultSetMetaData metadata = rset.getMetaData();
			return metadata.getColumnCount();
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			closeAll(conn, stmt, rset);
		}
	}

	/**
	 * 获取表的描述
	 * 
	 * @param table_schem
	 * @return
	 * @throws SQLException
	 */
	public static List<Map<String, Object>> getTables(String table_schem) throws SQLException {
		// The schema argument is normalized: "admin" becomes null, which under the JDBC contract
		// means no schema filter, so tables from every schema are listed; any other non-blank
		// value is upper-cased to match unquoted identifiers, which Phoenix stores upper-cased;
		// null or blank passes unchanged.
		logger.info("table_schem="+table_schem);
		if(StringUtils.isNotBlank(table_schem)){
			if(table_schem.equals("admin")){
				table_schem = null;
			}else{
				table_schem = table_schem.toUpperCase();
			}
		}
		Connection conn = null;
		try {
			conn = getConnection();
			DatabaseMetaData meta = conn.getMetaData();
			// Lists both ordinary tables and index tables; "%" matches every table name.
			ResultSet tablesSet = meta.getTables(null, table_schem, "%", new String[] { "TABLE", "INDEX" });
			List<Map<String, Object>> tableMap = new LinkedList<Map<String, Object>>();
			while (tablesSet.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("TABLE_SCHEM", tablesSet.getString("TABLE_SCHEM"));
				row.put("TABLE_NAME", tablesSet.getString("TABLE_NAME"));
				row.put("TABLE_TYPE", tablesSet.getString("TABLE_TYPE"));
				row.put("TYPE_NAME", tablesSet.getString("TYPE_NAME"));
				List<Map<String, String>> columnMap = new LinkedList<Map<String, String>>();
				// The table name is used as a pattern with no schema restriction, so same-named
				// tables in other schemas, and names matched by "_" acting as a one-character
				// wildcard, also return column rows; the check below drops them.
				ResultSet columnsSet = meta.getColumns(null, null, tablesSet.getString("TABLE_NAME"), null);
				String qualifiedName = null;
				String schemaPattern = tablesSet.getString("TABLE_SCHEM");
				if(StringUtils.isBlank(schemaPattern)){
					qualifiedName = tablesSet.getString("TABLE_NAME").toUpperCase();
				}else{
					// Schema and table are joined with no separator, for example schema LOG and
					// table HITS give LOGHITS, to compare against the column row's TABLE_SCHEM
					// plus TABLE_NAME.
					qualifiedName = schemaPattern.toUpperCase().concat(tablesSet.getString("TABLE_NAME").toUpperCase());
				}
				while (columnsSet.next()) {
					Map<String, String> columnRow = new HashMap<String, String>();
					// 跳过不属于当前表的字段
					if(StringUtils.isBlank(schemaPattern)){
						// Without a schema, a column row is kept only when it too has no schema
						// and its table name equals the upper-cased table name.
						if(StringUtils.isNotBlank(columnsSet.getString("TABLE_SCHEM")) || !qualifiedName.equals(columnsSet.getString("TABLE_NAME"))){
							continue;
						}
					}else{
						if(!qualifiedName.equals(columnsSet.getString("TABLE_SCHEM")+columnsSet.getString("TABLE_NAME"))){
							continue;
						}
					}

						columnRow.put("COLUMN_NAME", columnsSet.getString("COLUMN_NAME"));// 字段名称
						columnRow.put("DATA_TYPE", columnsSet.getString("DATA_TYPE"));// 字段类型
						columnRow.put("TYPE_NAME", columnsSet.getString("TYPE_NAME")); // 字段类型名称
						columnRow.put("COLUMN_FAMILY", columnsSet.getString("COLUMN_FAMILY"));// 所属列族名
						columnRow.put("KEY_SEQ", columnsSet.getString("KEY_SEQ"));// 对于主键是主键下标，否则为null
						columnRow.put("NULLABLE", columnsSet.getString("NULLABLE"));// 字段是否可为空
						columnRow.put("COLUMN_FAMILY", columnsSet.getString("COLUMN_FAMILY"));// 列族名称
						columnRow.put("COLUMN_SIZE", columnsSet.getString("COLUMN_SIZE"));// 列大小

					if(!columnRow.isEmpty()){
						columnMap.add(columnRow);
					}
				}
				columnsSet.close();
				// Each table entry carries its filtered column maps under "columns", beside the
				// four table fields.
				row.put("columns", columnMap);
				tableMap.add(row);
			}
			tablesSet.close();
			return tableMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			// The connection is closed whether the listing succeeds or throws.
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * 获取表的描述
	 * @param tableName
	 * @return
	 * @throws SQLException
	 */
	public static List<Map<String, Object>> getTableDescByTableName(String table_schem,String tableName) throws SQLException {
		// Same listing as getTables but narrowed by the given schema and table-name patterns,
		// which are used as given with no upper-casing or "admin" mapping, so callers supply names
		// in stored case; a null schema means any schema.
		Connection conn = null;
		try {
			conn = getConnection();
			DatabaseMetaData meta = conn.getMetaData();
			ResultSet tablesSet = meta.getTables(null, table_schem, tableName, new String[] { "TABLE", "INDEX" });
			List<Map<String, Object>> tableMap = new LinkedList<Map<String, Object>>();
			while (tablesSet.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("TABLE_SCHEM", tablesSet.getString("TABLE_SCHEM"));
				row.put("TABLE_NAME", tablesSet.getString("TABLE_NAME"));
				row.put("TABLE_TYPE", tablesSet.getString("TABLE_TYPE"));
				row.put("TYPE_NAME", tablesSet.getString("TYPE_NAME"));
				List<Map<String, String>> columnMap = new LinkedList<Map<String, String>>();
				ResultSet columnsSet = meta.getColumns(null, null, tablesSet.getString("TABLE_NAME"), null);
				String qualifiedName = null;
				String schemaPattern = tablesSet.getString("TABLE_SCHEM");
				if(StringUtils.isBlank(schemaPattern)){
					qualifiedName = tablesSet.getString("TABLE_NAME").toUpperCase();
				}else{
					qualifiedName = schemaPattern.toUpperCase().concat(tablesSet.getString("TABLE_NAME").toUpperCase());
				}
				while (columnsSet.next()) {
					Map<String, String> columnRow = new HashMap<String, String>();
					// 跳过不属于当前表的字段
					if(StringUtils.isBlank(schemaPattern)){
						if(StringUtils.isNotBlank(columnsSet.getString("TABLE_SCHEM")) || !qualifiedName.equals(columnsSet.getString("TABLE_NAME"))){
							continue;
						}
					}else{
						if(!qualifiedName.equals(columnsSet.getString("TABLE_SCHEM")+columnsSet.getString("TABLE_NAME"))){
							continue;
						}
					}

						columnRow.put("COLUMN_NAME", columnsSet.getString("COLUMN_NAME"));// 字段名称
						columnRow.put("DATA_TYPE", columnsSet.getString("DATA_TYPE"));// 字段类型
						columnRow.put("TYPE_NAME", columnsSet.getString("TYPE_NAME")); // 字段类型名称
						columnRow.put("COLUMN_FAMILY", columnsSet.getString("COLUMN_FAMILY"));// 所属列族名
						columnRow.put("KEY_SEQ", columnsSet.getString("KEY_SEQ"));// 对于主键是主键下标，否则为null
						columnRow.put("NULLABLE", columnsSet.getString("NULLABLE"));// 字段是否可为空
						columnRow.put("COLUMN_FAMILY", columnsSet.getString("COLUMN_FAMILY"));// 列族名称
						columnRow.put("COLUMN_SIZE", columnsSet.getString("COLUMN_SIZE"));// 列大小

					if(!columnRow.isEmpty()){
						columnMap.add(columnRow);
					}
				}
				columnsSet.close();
				row.put("columns", columnMap);
				tableMap.add(row);
			}
			tablesSet.close();
			return tableMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}
	

	/**
	 * Returns index tables with their columns in the same shape as getTables; the schema argument
	 * is normalized the same way, so "admin" or null lists indexes from every schema.
	 */
	public static List<Map<String, Object>> getIndexs(String table_schem) throws SQLException{
		logger.info("table_schem="+table_schem);
		if(StringUtils.isNotBlank(table_schem)){
			if(table_schem.equals("admin")){
				table_schem = null;
			}else{
				table_schem = table_schem.toUpperCase();
			}
		}
		Connection conn = null;
		try {
			conn = getConnection();
			DatabaseMetaData meta = conn.getMetaData();
			// Only the INDEX type is requested, so ordinary tables are left out.
			ResultSet tablesSet = meta.getTables(null, table_schem, "%", new String[] { "INDEX" });
			List<Map<String, Object>> tableMap = new LinkedList<Map<String, Object>>();
			while (tablesSet.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("TABLE_SCHEM", tablesSet.getString("TABLE_SCHEM"));
				row.put("TABLE_NAME", tablesSet.getString("TABLE_NAME"));
				row.put("TABLE_TYPE", tablesSet.getString("TABLE_TYPE"));
				row.put("TYPE_NAME", tablesSet.getString("TYPE_NAME"));
				List<Map<String, String>> columnMap = new LinkedList<Map<String, String>>();
				ResultSet columnsSet = meta.getColumns(null, null, tablesSet.getString("TABLE_NAME"), null);
				String qualifiedName = null;
				String schemaPattern = tablesSet.getString("TABLE_SCHEM");
				if(StringUtils.isBlank(schemaPattern)){
					qualifiedName = tablesSet.getString("TABLE_NAME").toUpperCase();
				}else{
					qualifiedName = schemaPattern.toUpperCase().concat(tablesSet.getString("TABLE_NAME").toUpperCase());
				}
				while (columnsSet.next()) {
					Map<String, String> columnRow = new HashMap<String, String>();
					// 跳过不属于当前表的字段
					if(StringUtils.isBlank(schemaPattern)){
						if(StringUtils.isNotBlank(columnsSet.getString("TABLE_SCHEM")) || !qualifiedName.equals(columnsSet.getString("TABLE_NAME"))){
							continue;
						}
					}else{
						if(!qualifiedName.equals(columnsSet.getString("TABLE_SCHEM")+columnsSet.getString("TABLE_NAME"))){
							continue;
						}
					}

						columnRow.put("COLUMN_NAME", columnsSet.getString("COLUMN_NAME"));// 字段名称
						columnRow.put("DATA_TYPE", columnsSet.getString("DATA_TYPE"));// 字段类型
						columnRow.put("TYPE_NAME", columnsSet.getString("TYPE_NAME")); // 字段类型名称
						columnRow.put("COLUMN_FAMILY", columnsSet.getString("COLUMN_FAMILY"));// 所属列族名
						columnRow.put("KEY_SEQ", columnsSet.getString("KEY_SEQ"));// 对于主键是主键下标，否则为null
						columnRow.put("NULLABLE", columnsSet.getString("NULLABLE"));// 字段是否可为空
						columnRow.put("COLUMN_FAMILY", columnsSet.getString("COLUMN_FAMILY"));// 列族名称
						columnRow.put("COLUMN_SIZE", columnsSet.getString("COLUMN_SIZE"));// 列大小

					if(!columnRow.isEmpty()){
						columnMap.add(columnRow);
					}
				}
				columnsSet.close();
				row.put("columns", columnMap);
				tableMap.add(row);
			}
			tablesSet.close();
			return tableMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * 
	 * @param schemaPattern
	 *            引用对象的架构的模式名称。
	 * @param tableName
	 *            ：引用对象的表名称
	 * @return 获取字段名称、数据类型、类型名称、列所在的列族名称、默认值等字段信息
	 * @throws SQLException
	 */
	public List<Map<String, String>> getColumns(String schemaPattern, String tableName) throws SQLException {
		// A table name is required; both names are upper-cased before the lookup, so lower-case
		// input finds unquoted Phoenix tables.
		if (StringUtils.isBlank(tableName))
			throw new NullPointerException();
		Connection conn = null;
		try {
			conn = getConnection();

			DatabaseMetaData meta = conn.getMetaData();
			List<Map<String, String>> columns = new LinkedList<Map<String, String>>();
			ResultSet columnsSet = null;
			String qualifiedName = null;
			if (StringUtils.isBlank(schemaPattern)) {
				// With no schema the lookup spans every schema, and the check below keeps only
				// columns of the schema-less table.
				columnsSet = meta.getColumns(null, null, tableName.toUpperCase(), null);
				qualifiedName = tableName.toUpperCase();
			} else {
				columnsSet = meta.getColumns(null, schemaPattern.toUpperCase(), tableName.toUpperCase(), null);
				qualifiedName = schemaPattern.toUpperCase().concat(tableName.toUpperCase());
			}
			while (columnsSet.next()) {
				Map<String, String> columnRow = new HashMap<String, String>();
				// 跳过不属于当前表的字段
				if(StringUtils.isBlank(schemaPattern)){
					if(StringUtils.isNotBlank(columnsSet.getString("TABLE_SCHEM")) || !qualifiedName.equals(columnsSet.getString("TABLE_NAME"))){
						continue;
					}
				}else{
					// With a schema, both pattern arguments may contain "_" wildcards, so the
					// exact comparison, for example LOGHITS against TABLE_SCHEM plus TABLE_NAME,
					// drops columns of other tables that merely match the pattern.
					if(!qualifiedName.equals(columnsSet.getString("TABLE_SCHEM")+columnsSet.getString("TABLE_NAME"))){
						continue;
					}
				}
					// Besides the fields gathered by getTables, this map adds size, precision,
					// nullability, auto-increment and default-value details.
					columnRow.put("COLUMN_SIZE", columnsSet.getString("COLUMN_SIZE"));
					columnRow.put("BUFFER_LENGTH", columnsSet.getString("BUFFER_LENGTH"));
					columnRow.put("DECIMAL_DIGITS", columnsSet.getString("DECIMAL_DIGITS"));
					columnRow.put("NULLABLE", columnsSet.getString("NULLABLE"));
					columnRow.put("IS_NULLABLE", columnsSet.getString("IS_NULLABLE"));
					columnRow.put("IS_AUTOINCREMENT", columnsSet.getString("IS_AUTOINCREMENT"));
					
					columnRow.put("COLUMN_NAME", columnsSet.getString("COLUMN_NAME"));// 字段名称
					columnRow.put("DATA_TYPE", columnsSet.getString("DATA_TYPE"));// 字段类型
					columnRow.put("TYPE_NAME", columnsSet.getString("TYPE_NAME")); // 字段类型名称
					columnRow.put("COLUMN_FAMILY", columnsSet.getString("COLUMN_FAMILY"));// 所属列族名
					columnRow.put("COLUMN_DEF", columnsSet.getString("COLUMN_DEF"));// 默认值


				if(!columnRow.isEmpty()){
					columns.add(columnRow);
				}
			}
			columnsSet.close();
			// An unknown table yields an empty list rather than an exception.
			return columns;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}
}
