/*
 * Static data access for t_sourceType rows: each method borrows a pooled connection from C3p0,
 * runs one prepared statement, maps rows into SourceTypeInfo through readRes, and releases
 * everything through the inherited closeAll in a finally block. Several methods treat a user id of
 * 1 specially by dropping the createUid filter, so that id sees every row while any other id sees
 * only rows it created. Writes that take a LogInfo append the executed SQL and the affected count
 * to it and pass it to LogUtils.write. SQLExceptions are rethrown wrapped in ServletException,
 * except in getFlowCompIds, which scans flow components for a source type name and only prints
 * errors.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.FlowCompInfo;
import com.belratix.realTime.services.db.bean.SourceTypeInfo;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SourceTypeServices extends CommonServices {

	static Logger logger = Logger.getLogger(ProjectServices.class);

	/**
	 * Manual check: loads system properties and initializes the pool before any connection is
	 * requested, then prints the rows for createUid 1. That is every row, since selectList adds no
	 * owner filter for that id; the name and sourceType set here are not read by selectList.
	 */
	public static void main(String[] args) throws Exception {
		SystemProperties.getInstance().load();

		C3p0.getInstance().init();
		SourceTypeInfo info = new SourceTypeInfo();
		JSONObject json = new JSONObject();
		json.put("key", "value");
		json.put("key2", "value中文");
		info.setSourceType(json.toJSONString());

		info.setCreateUid(1);
		info.setName("name");
		info.setCreateUid(1);
		System.out.println(selectList(info));
	}

	public static boolean insert(SourceTypeInfo pro, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int r = 0;
		int autoId = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// createtime is filled by the database's now(), so the caller never supplies it.
			StringBuilder sql = new StringBuilder("insert into t_sourceType (name,sourceType,"
					+ "createUid,`createtime`) values (?,?,?,now())");
			// RETURN_GENERATED_KEYS is what makes getGeneratedKeys below return the new id.
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, pro.getName());
			stmt.setString(2, pro.getSourceType());
			stmt.setInt(3, pro.getCreateUid());
			r = stmt.executeUpdate();

			// Success is recorded only for exactly one inserted row; the log's SQL keeps its
			// earlier text with this statement and its count appended, e.g. "...values
			// (?,?,?,now()) count=1;", with placeholders rather than values.
			logInfo.setStatus(r == 1);
			logInfo.setSql(logInfo.getSql() + sql.toString() + " count=" + r + ";");
			LogUtils.write(logInfo);

			logger.info("sql = " + sql + ",count=" + r);
			// The new id is read back only after a one-row insert; otherwise pro keeps the id it
			// already had.
			if (r == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					autoId = rs.getInt(1);
					pro.setId(autoId);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return r == 1;
	}

	/**
	 * Only createUid of info is used as a filter; an empty result gives an empty list, not null.
	 */
	public static List<SourceTypeInfo> selectList(SourceTypeInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		logger.error(info.toString());
		
		try {
			StringBuilder sql = new StringBuilder("select * from t_sourceType where 1=1 ");
			// Example: createUid 7 gives "... where 1=1 and createUid=?" with 7 bound at index 1;
			// createUid 1 adds no placeholder and returns all rows.
			if (info.getCreateUid() != 1) {
				sql.append(" and createUid=? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			
			// Must repeat the exact test used when building the SQL, or the bound parameters would
			// not match the placeholders.
			if (info.getCreateUid() != 1) {
				stmt.setInt(1, info.getCreateUid());
			}
			rs = stmt.executeQuery();
			List<SourceTypeInfo> list = new LinkedList<SourceTypeInfo>();

			while (rs.next()) {
				list.add(readRes(rs));
			}
			
			logger.error("list="+list.size());
			
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Overwrites name, sourceType and createUid of the row with info's id, with no owner filter
	 * and no log entry; true only when exactly one row changed.
	 */
	public static boolean update(SourceTypeInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"update t_sourceType set name=?,`sourceType`=?," + "`createUid`=? where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, info.getName());
			stmt.setString(2, info.getSourceType());
			stmt.setInt(3, info.getCreateUid());
			stmt.setInt(4, info.getId());
			return stmt.executeUpdate() == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Deletes by id; for any createUid other than 1 the row must also belong to that user, e.g.
	 * (5, 7) binds 5 then 7, while (5, 1) binds only 5. A missing or foreign row gives count 0,
	 * logged as a failure and returned as false.
	 */
	public static boolean deleteById(int id, int createUid, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("delete from t_sourceType where id=? ");
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if (createUid != 1) {
				stmt.setInt(2, createUid);
			}
			int count = stmt.executeUpdate();

			logInfo.setStatus(count == 1);
			logInfo.setSql(logInfo.getSql() + sql.toString() + " count=" + count + ";");
			LogUtils.write(logInfo);

			return count == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Same owner rule as deleteById: null both when the id does not exist and when it belongs to
	 * another user.
	 */
	public static SourceTypeInfo selectById(int id, int uid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_sourceType where 1=1 and id=? ");
			if (uid != 1) {
				sql.append(" and createUid=? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if (uid != 1) {
				stmt.setInt(2, uid);
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return readRes(rs);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Same lookup with no owner filter; null when no row has that id.
	 */
	public static SourceTypeInfo selectById2(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_sourceType where 1=1 and id=?");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			SourceTypeInfo data = readRes(rs);
			return data;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Columns are read by name, so the select * queries above work regardless of column order.
	 */
	private static SourceTypeInfo readRes(ResultSet rs) throws SQLException {
		SourceTypeInfo data = new SourceTypeInfo();
		data.setId(rs.getInt("id"));
		data.setCreateUid(rs.getInt("createUid"));
		data.setName(rs.getString("name"));
		data.setSourceType(rs.getString("sourceType"));
		data.setCreatetime(rs.getString("createtime"));
		return data;
	}

	/**
	 * Replaces only sourceType. Unlike the other owner-scoped methods it always filters by
	 * createUid, so user 1 can change only rows it created itself.
	 */
	public static boolean updateSourceType(SourceTypeInfo s, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_sourceType set `sourceType`=? where id=? and createUid=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, s.getSourceType());
			stmt.setInt(2, s.getId());
			stmt.setInt(3, s.getCreateUid());
			int count = stmt.executeUpdate();

			logInfo.setStatus(count == 1);
			logInfo.setSql(logInfo.getSql() + sql.toString() + " count=" + count + ";");
			LogUtils.write(logInfo);
			return count == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Returns true when some realtimeReceive flow component other than the one with id compId has
	 * storeinfo.esconfig.sourceType equal to sourceTypeName. A ServletException while loading the
	 * components is printed and the result is false.
	 */
	public static boolean getFlowCompIds(String sourceTypeName, String compId) {
		boolean flg = false;
		try {
			List<FlowCompInfo> list = FlowCompServices.selectRealtimeReceiveList();
			for (int i = 0; i < list.size(); i++) {
				FlowCompInfo info = list.get(i);
				String sourceType = "";
				// 当前组建类型
				String code = info.getCode();
				String config = info.getConfig();
				// Components with a blank config are skipped without parsing.
				if (StringUtils.isNotBlank(config)) {
					JSONObject storeinfo = JSON.parseObject(config).getJSONObject("storeinfo");
					// Only realtimeReceive components get a source type read from their config.
					if ("realtimeReceive".equals(code)) {
						sourceType = storeinfo.getJSONObject("esconfig").getString("sourceType");
					}
					// compId is compared with the id's decimal text, e.g. id 12 equals "12", so
					// the component with that id is never counted against itself.
					if (sourceTypeName.equals(sourceType) && !(info.getId() + "").equals(compId)) {
						flg = true;
						// The first match settles the answer, so the scan stops there.
						break;
					}
				}

			}
		} catch (ServletException e) {
			e.printStackTrace();
		}
		return flg;
	}
}
