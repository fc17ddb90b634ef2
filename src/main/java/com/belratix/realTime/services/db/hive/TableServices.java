/*
 * Reads table and column metadata and turns it into browsing trees and JSON listings for a front
 * end. Hive metadata comes from SQL queries joining TBLS, SDS, COLUMNS_V2 and, in one case,
 * PARTITION_KEYS; rows are grouped into a per-table map before being turned into output.
 * Phoenix/HBase tables come from PhoenixUtil. The user's own tables come first, then tables shared
 * to them through ShareServices, and both pass through convertTablesToZtreeData. Each JDBC method
 * closes its connection, statement and result set in finally through the inherited closeAll.
 */
package com.belratix.realTime.services.db.hive;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.db.C3p0;
import com.belratix.realTime.services.db.CommonServices;
import com.belratix.realTime.services.db.ShareServices;
import com.belratix.realTime.services.db.bean.ShareInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.hive.bean.ColumnInfo;
import com.belratix.realTime.services.servlet.bean.AnaTree;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.PhoenixUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TableServices extends CommonServices {

	/**
	 * Shared class-level log4j logger, used by selectHbaseTablesTree to log the fetched tables and
	 * share records.
	 */
	static Logger logger = Logger.getLogger(TableServices.class);

	/**
	 * Only loads SystemProperties; it runs no query.
	 */
	public static void main(String[] args) throws Exception {
		SystemProperties.getInstance().load();
	}

	/**
	 * Builds one ColumnInfo per result row from its name and type columns, using C3p0's
	 * getConnection rather than the Hive connection the other queries use.
	 */
	@Deprecated
	public static List<ColumnInfo> selectColumns(String tableName)
			throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = C3p0.getInstance().getConnection();

			stmt = conn
					.prepareStatement("SELECT * FROM COLUMNS_V2 WHERE CD_ID = (SELECT TBL_ID FROM TBLS where TBL_NAME=?)");

			stmt.setString(1, tableName);

			rs = stmt.executeQuery();

			List<ColumnInfo> list = new LinkedList<ColumnInfo>();
			while (rs.next()) {
				ColumnInfo info = new ColumnInfo();
				info.setName(rs.getString("name"));
				info.setType(rs.getString("type"));

				list.add(info);
			}

			return list;

		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including SQL errors, reaches the caller as a ServletException
			// wrapping the cause.
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Returns one node per Hive table with one child per column. A blank keyword returns every
	 * table; otherwise only table names containing the keyword match.
	 */
	public static List<AnaTree> selectTablesTree(String dsKeyword)
			throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		StringBuilder sqlBuff = new StringBuilder(
				"SELECT c.*,t.TBL_NAME FROM COLUMNS_V2 c,SDS s,TBLS t where c.CD_ID = s.CD_ID and s.SD_ID = t.SD_ID ");
		if (StringUtils.isNotBlank(dsKeyword)) {
			// The placeholder is appended only for a non-blank keyword, so parameter index 1 below
			// must be bound under the same condition.
			sqlBuff.append(" and TBL_NAME like ?");
		}

		// Keyed by table name. Being a HashMap, the order of the resulting root nodes does not
		// follow the query's row order.
		Map<String, List<ColumnInfo>> map = new HashMap<String, List<ColumnInfo>>();
		try {
			conn = C3p0.getInstance().getHiveConnection();

			stmt = conn.prepareStatement(sqlBuff.toString());

			if (StringUtils.isNotBlank(dsKeyword)) {
				// Wrapping in % makes the LIKE a substring match, e.g. keyword "ord" becomes
				// "%ord%" and matches "orders" and "t_ord_log".
				stmt.setString(1, new StringBuilder("%").append(dsKeyword)
						.append("%").toString());
			}

			rs = stmt.executeQuery();

			while (rs.next()) {

				String COLUMN_NAME = rs.getString("COLUMN_NAME");
				String TYPE_NAME = rs.getString("TYPE_NAME");
				String TBL_NAME = rs.getString("TBL_NAME");

				// The first row seen for a table creates its list; later rows for that table
				// append to it.
				if (map.get(TBL_NAME) == null) {
					map.put(TBL_NAME, new LinkedList<ColumnInfo>());
				}

				List<ColumnInfo> columns = map.get(TBL_NAME);
				ColumnInfo info = new ColumnInfo();
				info.setName(COLUMN_NAME);
				info.setType(TYPE_NAME);
				columns.add(info);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}

		List<AnaTree> roots = new LinkedList<AnaTree>();

		Iterator<Map.Entry<String, List<ColumnInfo>>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<ColumnInfo>> item = it.next();
			AnaTree node1 = new AnaTree();
			node1.setName(item.getKey());
			node1.setChildren(new LinkedList<AnaTree>());

			for (int i = 0; i < item.getValue().size(); i++) {
				ColumnInfo column = item.getValue().get(i);
				AnaTree node2 = new AnaTree();
				node2.setId(String.valueOf(column.getId()));
				// Child label is "name(type)", e.g. "amount(double)". String.valueOf renders a
				// null name as "null".
				node2.setName(new StringBuilder(String.valueOf(column.getName())).append("(")
						.append(column.getType()).append(")").toString());
				node1.getChildren().add(node2);
			}

			roots.add(node1);
		}

		return roots;
	}

	/**
	 * Lists Phoenix tables of createAccount, then appends tables shared to this user. Returns null
	 * rather than an empty list if anything is thrown, including a NumberFormatException from a
	 * non-numeric org id.
	 */
	public static List<AnaTree> selectHbaseTablesTree(UserInfo user,
			String dsKeyword, String createAccount) {
		List<AnaTree> roots = new LinkedList<AnaTree>();
		try {

			List<Map<String, Object>> tables = PhoenixUtil.getTables(createAccount);

			logger.info(new StringBuilder("tables = ").append(
					JSON.toJSONString(tables)).toString());

			convertTablesToZtreeData(false, roots, tables);

			// Share records are filtered by user name, status "y", type "hbase" and the user's org
			// id.
			ShareInfo info = new ShareInfo();
			info.setShareUsers(user.getUsername());
			info.setStatus("y");
			info.setType("hbase");
			info.setOrgId(Integer.valueOf(user.getOrgId()));
			List<ShareInfo> shareList = ShareServices.selectList(info);

			logger.error(new StringBuilder("shareList").append(shareList)
					.toString());

			if (CollectionUtils.isNotEmpty(shareList)) {
				List<Map<String, Object>> shareTables = new LinkedList<Map<String, Object>>();

				for (int i = 0; i < shareList.size(); i++) {
					ShareInfo item = shareList.get(i);
					List<Map<String, Object>> tableDesc = null;
					// Resources holding a dot are read as "schema.table" and split at dots; only
					// the first two parts are used. A dotless value is looked up as a table with a
					// null schema.
					if (item.getResources().contains(".")) {
						String[] arr = item.getResources().split("\\.");
						tableDesc = PhoenixUtil
								.getTableDescByTableName(arr[0], arr[1]);
					} else {
						tableDesc = PhoenixUtil.getTableDescByTableName(null,
								item.getResources());
					}

					if (tableDesc != null) {
						shareTables.addAll(tableDesc);
					}
				}

				// Shared tables are added after the user's own tables in the same roots list,
				// marked as shared.
				convertTablesToZtreeData(true, roots, shareTables);
			} else {
				return roots;
			}

		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

		return roots;

	}

	/**
	 * Appends one node per table with columns to the caller's roots list, which it never clears,
	 * so repeated calls accumulate. Each table map must hold TABLE_NAME; otherwise toString
	 * throws.
	 */
	private static void convertTablesToZtreeData(boolean isShare,
			List<AnaTree> roots, List<Map<String, Object>> tables) {

		for (int i = 0; i < tables.size(); i++) {
			Map<String, Object> table = tables.get(i);
			@SuppressWarnings("unchecked")
			List<Map<String, String>> columns = (List<Map<String, String>>) table
					.get("columns");

			AnaTree node1 = new AnaTree();
			// A non-blank schema gives a qualified label such as "SALES.ORDERS"; otherwise the
			// bare table name is used.
			if (table.get("TABLE_SCHEM") != null
					&& StringUtils
							.isNotBlank(table.get("TABLE_SCHEM").toString())) {
				node1.setName(new StringBuilder(table.get("TABLE_SCHEM")
						.toString()).append(".")
						.append(table.get("TABLE_NAME").toString()).toString());
			} else {
				node1.setName(table.get("TABLE_NAME").toString());
			}
			if (isShare) {
				node1.setIcon("/resources/images/share.png");
			}
			node1.setShared(isShare);
			node1.setChildren(new LinkedList<AnaTree>());

			// tables without columns are left out of the tree
			if (columns == null || columns.size() == 0) {

			} else {
				StringBuilder fBuff = new StringBuilder();
				Iterator<Map<String, String>> it = columns.iterator();
				while (it.hasNext()) {
					Map<String, String> entry = it.next();
					AnaTree node2 = new AnaTree();
					// A non-blank KEY_SEQ marks a key column, which also gets the key icon instead
					// of the field icon.
					if (StringUtils.isNotBlank(entry.get("KEY_SEQ"))) {
						// p是primary key
						fBuff.append("【p】").append(entry.get("COLUMN_NAME"))
								.append("(").append(entry.get("TYPE_NAME"));
						node2.setIcon("/resources/images/key.png");
					} else {
						fBuff.append(entry.get("COLUMN_NAME")).append("(")
								.append(entry.get("TYPE_NAME"));
						node2.setIcon("/resources/images/field.png");
					}

					// Size is nested inside the type brackets. For COLUMN_NAME id, TYPE_NAME
					// VARCHAR, COLUMN_SIZE 20 and a KEY_SEQ, the label becomes
					// "【p】id(VARCHAR(20))"; without size it is "【p】id(VARCHAR)".
					if (StringUtils.isNotBlank(entry.get("COLUMN_SIZE"))) {
						fBuff.append("(")
								.append(entry.get("COLUMN_SIZE")).append(")");
					}
					fBuff.append(")");

					node2.setName(fBuff.toString());
					node1.getChildren().add(node2);

					// The builder is reused across columns, so clearing it here keeps each label
					// from carrying the previous column's text.
					fBuff.setLength(0);
				}

				roots.add(node1);
			}

		}
	}

	/**
	 * Same grouping and keyword filter as selectTablesTree, but partition keys are listed as
	 * fields too, and the result is JSON of the form [{"name": table, "fields": [{"name",
	 * "type"}]}].
	 */
	public static JSONArray selectTablesTree_dashApi(String dsKeyword)
			throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		StringBuilder sqlBuff = new StringBuilder(
				"SELECT c.*,t.TBL_NAME FROM ");
		// The union gives regular columns and partition keys a shared CD_ID, COLUMN_NAME and
		// TYPE_NAME shape, both keyed by table id, so the outer join on TBL_ID attaches each to
		// its table name.
		sqlBuff.append(" (SELECT t2.TBL_ID \"CD_ID\",c.COLUMN_NAME,c.TYPE_NAME FROM COLUMNS_V2 c,SDS s,TBLS t2 WHERE c.CD_ID = s.CD_ID AND s.SD_ID = t2.SD_ID union all SELECT p.TBL_ID  \"CD_ID\",p.PKEY_NAME \"COLUMN_NAME\",p.PKEY_TYPE \"TYPE_NAME\" FROM PARTITION_KEYS p) c, ");
		sqlBuff.append("  TBLS t where c.CD_ID = t.TBL_ID  ");

		if (StringUtils.isNotBlank(dsKeyword)) {
			sqlBuff.append(" and TBL_NAME like ?");
		}

		Map<String, List<ColumnInfo>> map = new HashMap<String, List<ColumnInfo>>();
		try {
			conn = C3p0.getInstance().getHiveConnection();

			stmt = conn.prepareStatement(sqlBuff.toString());

			if (StringUtils.isNotBlank(dsKeyword)) {
				stmt.setString(1, new StringBuilder("%").append(dsKeyword)
						.append("%").toString());
			}

			rs = stmt.executeQuery();

			while (rs.next()) {

				String COLUMN_NAME = rs.getString("COLUMN_NAME");
				String TYPE_NAME = rs.getString("TYPE_NAME");
				String TBL_NAME = rs.getString("TBL_NAME");

				if (map.get(TBL_NAME) == null) {
					map.put(TBL_NAME, new LinkedList<ColumnInfo>());
				}

				List<ColumnInfo> columns = map.get(TBL_NAME);
				ColumnInfo info = new ColumnInfo();
				info.setName(COLUMN_NAME);
				info.setType(TYPE_NAME);
				columns.add(info);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}

		JSONArray tables = new JSONArray();

		Iterator<Map.Entry<String, List<ColumnInfo>>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<ColumnInfo>> item = it.next();
			JSONObject table = new JSONObject();
			JSONArray fields = new JSONArray();
			table.put("name", item.getKey());
			table.put("fields", fields);
			for (int i = 0; i < item.getValue().size(); i++) {
				ColumnInfo column = item.getValue().get(i);
				JSONObject field = new JSONObject();
				field.put("name", column.getName());
				field.put("type", column.getType());

				fields.add(field);
			}

			tables.add(table);
		}

		return tables;
	}

	/**
	 * JSON counterpart of selectHbaseTablesTree for createAccount's own tables only. Names carry
	 * no schema prefix, and field entries hold only name and type, without key marks or sizes.
	 */
	public static JSONArray selectHbaseTablesTree_dashApi(String createAccount)
			throws ServletException {
		try {
			JSONArray roots = new JSONArray();

			List<Map<String, Object>> tables = PhoenixUtil.getTables(createAccount);
			for (int i = 0; i < tables.size(); i++) {
				Map<String, Object> table = tables.get(i);
				@SuppressWarnings("unchecked")
				List<Map<String, String>> columns = (List<Map<String, String>>) table
						.get("columns");

				JSONObject table1 = new JSONObject();
				table1.put("name", table.get("TABLE_NAME").toString());

				if (columns == null || columns.size() == 0) {
					table1.put("fields", "");
				} else {
					JSONArray table2 = new JSONArray();
					Iterator<Map<String, String>> it = columns.iterator();
					while (it.hasNext()) {
						Map<String, String> entry = it.next();
						JSONObject f = new JSONObject();
						f.put("name", entry.get("COLUMN_NAME"));
						f.put("type", entry.get("TYPE_NAME"));

						table2.add(f);
					}
					
					table1.put("fields", table2);
					roots.add(table1);
				}
			}

			return roots;

		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	/**
	 * Looks up columns of one Hive table by exact name through the same three-table join. An
	 * unknown name yields an empty list, not an error.
	 */
	public static List<ColumnInfo> columns(String tableName)
			throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		StringBuilder sqlBuff = new StringBuilder(
				"SELECT c.*,t.TBL_NAME FROM COLUMNS_V2 c,SDS s,TBLS t where c.CD_ID = s.CD_ID and s.SD_ID = t.SD_ID and t.TBL_NAME=?");

		List<ColumnInfo> columns = new LinkedList<ColumnInfo>();
		try {
			conn = C3p0.getInstance().getHiveConnection();

			stmt = conn.prepareStatement(sqlBuff.toString());

			stmt.setString(1, tableName);
			rs = stmt.executeQuery();

			while (rs.next()) {

				String COLUMN_NAME = rs.getString("COLUMN_NAME");
				String TYPE_NAME = rs.getString("TYPE_NAME");

				ColumnInfo info = new ColumnInfo();
				info.setName(COLUMN_NAME);
				info.setType(TYPE_NAME);
				columns.add(info);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}

		return columns;
	}
}
