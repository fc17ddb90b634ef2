/*
 * Reads and writes rows of t_dsTemplate over pooled C3p0 connections. Each method opens its own
 * connection and releases it through closeAll in a finally block. Queries map rows with readRes.
 * The list and delete methods add an owner condition unless the uid is 1, which covers all rows.
 * insert records its SQL and writes the log itself, while deleteById only appends its SQL to
 * logInfo and leaves writing the log to the caller.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.DsTemplateInfo;
import com.belratix.realTime.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * Static data access for t_dsTemplate (parse-rule templates of type es or hbase). Uid 1 (admin)
 * sees and deletes every template, other users only their own.
 */
public class DsTemplateServices extends CommonServices {

	static Logger logger = Logger.getLogger(DsTemplateServices.class);

	/**
	 * 模板列表（按类型）
	 */
	public static List<DsTemplateInfo> selectList(int createUid, String type) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// type is quoted with backticks, MySQL identifier quoting, in this and the other
			// statements.
			StringBuilder sql = new StringBuilder("select * from t_dsTemplate where `type`=? ");
			// Uid 1 gets no owner filter. Any other uid sees only its own rows, and only then does
			// parameter index 2 exist.
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			// Highest id first.
			sql.append(" order by id desc");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, type);
			if (createUid != 1) {
				stmt.setInt(2, createUid);
			}
			rs = stmt.executeQuery();
			List<DsTemplateInfo> list = new LinkedList<DsTemplateInfo>();
			while (rs.next()) {
				list.add(readRes(rs));
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 按id查询模板，不存在返回null
	 */
	public static DsTemplateInfo selectById(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_dsTemplate where id=?");
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			// Only the first row is read; an unknown id yields null rather than an exception.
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
	 * 同一用户、同一类型下同名的模板，不存在返回null
	 */
	public static DsTemplateInfo checkExist(DsTemplateInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Matches name, type and owner together, so the same name may exist under another user
			// or another type.
			stmt = conn.prepareStatement("select * from t_dsTemplate where name=? and `type`=? and createUid=?");
			stmt.setString(1, info.getName());
			stmt.setString(2, info.getType());
			stmt.setString(3, info.getCreateUid());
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
	 * 保存模板，自增id写回info
	 */
	public static boolean insert(DsTemplateInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			String sql = "insert into t_dsTemplate (name,`type`,ruleConf,createUid,createUsername,createTime) values (?,?,?,?,?,now())";
			stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, info.getName());
			stmt.setString(2, info.getType());
			stmt.setString(3, info.getRuleConf());
			stmt.setString(4, info.getCreateUid());
			stmt.setString(5, info.getCreateUsername());
			count = stmt.executeUpdate();

			// The log is written before the generated key is read, so it records the insert count
			// even if reading the key then throws.
			logInfo.setStatus(count == 1);
			logInfo.setSql(logInfo.getSql() + sql + " count=" + count + ";");
			LogUtils.write(logInfo);

			// The new id is copied into info only when exactly one row went in; otherwise info
			// keeps its id and false is returned.
			if (count == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					info.setId(rs.getInt(1));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return count == 1;
	}

	/**
	 * 删除模板（id, createUid）；日志由调用者写出
	 */
	public static boolean deleteById(DsTemplateInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("delete from t_dsTemplate where id=? ");
			// createUid is a string here, so admin is recognised only by the exact text 1. Any
			// other value, null included, adds the owner condition.
			if (!"1".equals(info.getCreateUid())) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, info.getId());
			if (!"1".equals(info.getCreateUid())) {
				stmt.setString(2, info.getCreateUid());
			}
			int count = stmt.executeUpdate();
			// Only the SQL and the count are appended; the status and LogUtils.write are left to
			// the caller.
			logInfo.setSql(logInfo.getSql() + sql + " count=" + count + ";");
			return count == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			// No ResultSet is opened here, so null is passed in its place.
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * Copies the columns one to one; createUid is read as a string to match DsTemplateInfo.
	 */
	private static DsTemplateInfo readRes(ResultSet rs) throws SQLException {
		DsTemplateInfo info = new DsTemplateInfo();
		info.setId(rs.getInt("id"));
		info.setName(rs.getString("name"));
		info.setType(rs.getString("type"));
		info.setRuleConf(rs.getString("ruleConf"));
		info.setCreateUid(rs.getString("createUid"));
		info.setCreateUsername(rs.getString("createUsername"));
		return info;
	}
}
