/*
 * Reads and writes roles, each call taking its own pooled connection. readRes maps a role row and
 * is package-visible, while user rows come through UserServices.readRes. The paged list and its
 * count share appendFilters and bindFilters, so both queries always filter the same way. insert,
 * update and updateStatus write the log themselves; deleteById only appends its SQL. SQLExceptions
 * are printed and rethrown as ServletException.
 */
package com.belratix.realTime.services.db.sys;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.C3p0;
import com.belratix.realTime.services.db.CommonServices;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.sys.RoleInfo;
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

/**
 * Static data access for t_role (roles; id 1 is the super administrator).
 */
public class RoleServices extends CommonServices {

	static Logger logger = Logger.getLogger(RoleServices.class);

	/**
	 * Inserts a role (status y when not given, createTime=now()); the generated id is written back
	 * into info.
	 */
	public static boolean insert(RoleInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int r = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// desc is quoted with backticks because it is an SQL keyword.
			String sql = "insert into t_role (name,`desc`,status,orgId,createTime) values (?,?,?,?,now())";
			stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, info.getName());
			stmt.setString(2, info.getDesc());
			stmt.setString(3, StringUtils.isBlank(info.getStatus()) ? "y" : info.getStatus());
			// orgId binding is delegated to UserServices.setIntOrNull.
			UserServices.setIntOrNull(stmt, 4, info.getOrgId());
			r = stmt.executeUpdate();

			logInfo.setStatus(r == 1);
			logInfo.setSql(logInfo.getSql() + sql + " count=" + r + ";");
			LogUtils.write(logInfo);

			// If no key row comes back, info keeps its previous id.
			if (r == 1) {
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
		return r == 1;
	}

	/**
	 * Renames role info.getId(); desc and status are written only when given (desc not null, status
	 * not blank).
	 */
	public static boolean update(RoleInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			StringBuilder sql = new StringBuilder("update t_role set name=?");
			// A null desc leaves the column unchanged, but an empty string overwrites it. A blank
			// status is never written.
			if (info.getDesc() != null) {
				sql.append(",`desc`=?");
			}
			if (StringUtils.isNotBlank(info.getStatus())) {
				sql.append(",status=?");
			}
			sql.append(" where id=?");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// The bind order must mirror the append order above.
			int i = 0;
			stmt.setString(++i, info.getName());
			if (info.getDesc() != null) {
				stmt.setString(++i, info.getDesc());
			}
			if (StringUtils.isNotBlank(info.getStatus())) {
				stmt.setString(++i, info.getStatus());
			}
			stmt.setInt(++i, info.getId());
			int r = stmt.executeUpdate();

			logInfo.setStatus(r == 1);
			logInfo.setSql(logInfo.getSql() + sql + " count=" + r + ";");
			LogUtils.write(logInfo);
			return r == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * Sets the status (y online / n offline) of role info.getId().
	 */
	public static boolean updateStatus(RoleInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			String sql = "update t_role set status=? where id=?";
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			// The status is written as given, with no default.
			stmt.setString(1, info.getStatus());
			stmt.setInt(2, info.getId());
			int r = stmt.executeUpdate();

			logInfo.setStatus(r == 1);
			logInfo.setSql(logInfo.getSql() + sql + " count=" + r + ";");
			LogUtils.write(logInfo);
			return r == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * Deletes the role and its privileges. The caller writes the log.
	 */
	public static boolean deleteById(int id, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			String sql = "delete from t_role where id=?";
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, id);
			// The role row is removed before its privileges. Only the role count is logged, and
			// the status is left to the caller.
			int r = stmt.executeUpdate();
			stmt.close();

			String sql2 = "delete from t_privilege where rid=?";
			stmt = conn.prepareStatement(sql2);
			stmt.setInt(1, id);
			stmt.executeUpdate();

			logInfo.setSql(logInfo.getSql() + sql + " count=" + r + ";" + sql2 + ";");
			return r == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * The role named name, or null.
	 */
	public static RoleInfo decideExist(String name) throws ServletException {
		// An exact name match; when several rows share the name, the first returned is used.
		return selectOne("select * from t_role where name=? limit 1", name);
	}

	/**
	 * The role with this id, or null.
	 */
	public static RoleInfo selectById(int id) throws ServletException {
		return selectOne("select * from t_role where id=?", id);
	}

	private static RoleInfo selectOne(String sql, Object param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			// setObject lets one helper bind either the String name or the Integer id.
			stmt.setObject(1, param);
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
	 * One page of roles, newest first, filtered by name (contains) and status when given.
	 */
	public static PagerModel selectPagerList(RoleInfo param, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// "where 1=1" lets every filter start with " and".
			StringBuilder sql = new StringBuilder("select * from t_role where 1=1 ");
			appendFilters(sql, param);
			// MySQL-style limit offset,count, e.g. offset 20 and page size 10 return rows 21–30 of
			// the newest-first list.
			sql.append("order by id desc limit ?,? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = bindFilters(stmt, param);
			stmt.setInt(++paramIndex, pm.getOffset());
			stmt.setInt(++paramIndex, pm.getPageSize());
			rs = stmt.executeQuery();
			List<RoleInfo> list = new LinkedList<RoleInfo>();
			while (rs.next()) {
				list.add(readRes(rs));
			}
			pm.setList(list);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// The total comes from a separate count query on another connection, after the page has
		// been read.
		pm.setTotal(selectPagerListCount(param));
		pm.cacl();
		return pm;
	}

	public static int selectPagerListCount(RoleInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select count(*) c from t_role where 1=1 ");
			appendFilters(sql, param);
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			bindFilters(stmt, param);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt("c");
			}
			return 0;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	private static void appendFilters(StringBuilder sql, RoleInfo param) {
		// The conditions here and in bindFilters must match one for one, or placeholders and
		// values drift.
		if (StringUtils.isNotBlank(param.getName())) {
			sql.append(" and name like ? ");
		}
		if (StringUtils.isNotBlank(param.getStatus())) {
			sql.append(" and status=? ");
		}
	}

	/**
	 * Binds the parameters appendFilters added; returns the last index used.
	 */
	private static int bindFilters(PreparedStatement stmt, RoleInfo param) throws SQLException {
		int paramIndex = 0;
		if (StringUtils.isNotBlank(param.getName())) {
			// Wrapped in % for a contains match, so % or _ typed in the name also act as
			// wildcards.
			stmt.setString(++paramIndex, "%" + param.getName() + "%");
		}
		if (StringUtils.isNotBlank(param.getStatus())) {
			stmt.setString(++paramIndex, param.getStatus());
		}
		return paramIndex;
	}

	/**
	 * One page of the users (UserInfo) having role param.getId(), newest first.
	 */
	public static PagerModel selectPagerListById(RoleInfo param, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Only param's id is used, as the role filter.
			stmt = conn.prepareStatement("select * from t_user where roleId=? order by id desc limit ?,?");
			stmt.setInt(1, param.getId());
			stmt.setInt(2, pm.getOffset());
			stmt.setInt(3, pm.getPageSize());
			rs = stmt.executeQuery();
			List<UserInfo> list = new LinkedList<UserInfo>();
			while (rs.next()) {
				UserInfo info = UserServices.readRes(rs);
				// The password is cleared on every returned user.
				info.setPassword(null);
				list.add(info);
			}
			pm.setList(list);
			rs.close();
			stmt.close();

			// The count runs on the same connection after the page statement is closed.
			stmt = conn.prepareStatement("select count(*) c from t_user where roleId=?");
			stmt.setInt(1, param.getId());
			rs = stmt.executeQuery();
			pm.setTotal(rs.next() ? rs.getInt("c") : 0);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		pm.cacl();
		return pm;
	}

	static RoleInfo readRes(ResultSet rs) throws SQLException {
		RoleInfo info = new RoleInfo();
		info.setId(rs.getInt("id"));
		info.setName(rs.getString("name"));
		info.setDesc(rs.getString("desc"));
		info.setStatus(rs.getString("status"));
		// orgId is read as a String, so SQL NULL stays null instead of becoming 0.
		info.setOrgId(rs.getString("orgId"));
		return info;
	}

}
