/*
 * Static JDBC helpers for user groups and the links between users and groups. Each method takes
 * its own connection from the C3p0 singleton, runs prepared statements and passes the connection,
 * statement and any result set to the inherited closeAll in a finally block. A SQLException is
 * printed and rethrown wrapped in a ServletException. The reads share readRes to map a row to a
 * GroupInfo, and selectPagerList fills one page, then calls selectPagerListCount for the total
 * before pm.cacl().
 */
package com.belratix.realTime.services.db.sys;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.C3p0;
import com.belratix.realTime.services.db.CommonServices;
import com.belratix.realTime.services.db.bean.sys.GroupInfo;
import com.belratix.realTime.services.db.bean.sys.UgInfo;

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
 * Static data access for t_group (user groups with an HDFS space quota) and t_ug (user-group links).
 */
public class GroupServices extends CommonServices {

	static Logger logger = Logger.getLogger(GroupServices.class);

	/**
	 * Inserts a group (createTime=now()); the generated id is written back into info.
	 */
	public static boolean insert(GroupInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int r = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			String sql = "insert into t_group (name,total,unit,createTime) values (?,?,?,now())";
			// RETURN_GENERATED_KEYS lets getGeneratedKeys below return the new auto id; without it
			// the id could not be written back into info.
			stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, info.getName());
			stmt.setInt(2, info.getTotal());
			stmt.setString(3, info.getUnit());
			r = stmt.executeUpdate();
			logger.info("sql = " + sql + ",count=" + r);
			// The key is read only when exactly one row went in; otherwise info keeps its earlier
			// id and the method returns false.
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
	 * Renames group info.getId() (the quota is not changed here).
	 */
	public static boolean update(GroupInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("update t_group set name=? where id=?");
			stmt.setString(1, info.getName());
			stmt.setInt(2, info.getId());
			// Returns false when no row has this id (0 rows updated), true only when exactly one
			// row changed.
			return stmt.executeUpdate() == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * Deletes the group and its user links.
	 */
	public static boolean deleteById(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("delete from t_group where id=?");
			stmt.setInt(1, id);
			int r = stmt.executeUpdate();
			// The first statement is closed before stmt is reassigned, because finally closes only
			// the statement that stmt holds at the end.
			stmt.close();

			// The count from this delete is ignored; the result reports only the t_group delete,
			// so a group that had no user links still returns true.
			stmt = conn.prepareStatement("delete from t_ug where gid=?");
			stmt.setInt(1, id);
			stmt.executeUpdate();
			return r == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * Puts user info.getUid() into group info.getGid() (t_ug and the user's groupIds).
	 */
	public static boolean bindUG(UgInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("insert into t_ug (uid,gid) values (?,?)");
			stmt.setInt(1, info.getUid());
			stmt.setInt(2, info.getGid());
			int r = stmt.executeUpdate();
			stmt.close();
			// the user's own list, which the group delete check and the system tree read
			stmt = conn.prepareStatement("update t_user set groupIds=concat(ifnull(groupIds,''),?) where id=?");
			// The gid is appended with a trailing comma: gid 7 on groupIds "3," gives "3,7,", and
			// ifnull turns a null list into "" so the first bind gives "7,". Nothing stops the
			// same gid from being appended twice.
			stmt.setString(1, info.getGid() + ",");
			stmt.setInt(2, info.getUid());
			stmt.executeUpdate();
			// Reports only the t_ug insert; the t_user update's count is not checked, so an
			// unknown uid still yields true once the link row is in.
			return r == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * The group named name, or null.
	 */
	public static GroupInfo decideExists(String name) throws ServletException {
		// limit 1 takes just one of the matches if several groups share the name.
		return selectOne("select * from t_group where name=? limit 1", name);
	}

	/**
	 * The group with this id, or null.
	 */
	public static GroupInfo selectById(int id) throws ServletException {
		return selectOne("select * from t_group where id=?", id);
	}

	/**
	 * Binds its single parameter with setObject, so one helper serves both the String name lookup
	 * and the int id lookup; only the first row is read.
	 */
	private static GroupInfo selectOne(String sql, Object param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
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
	 * One page of groups, newest first, optionally only those whose name contains param.getName().
	 */
	public static PagerModel selectPagerList(GroupInfo param, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// "where 1=1" lets the optional name filter always be appended with "and".
			StringBuilder sql = new StringBuilder("select * from t_group where 1=1 ");
			if (StringUtils.isNotBlank(param.getName())) {
				sql.append(" and name like ? ");
			}
			// The limit uses the pager's offset and page size: offset 20 and size 10 return rows
			// 21 to 30 in descending id order.
			sql.append("order by id desc limit ?,? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// paramIndex counts the placeholders actually added, so without a name filter offset
			// and size bind to 1 and 2, and with one they bind to 2 and 3.
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getName())) {
				// The name is wrapped in % on both ends so it matches anywhere; a % or _ inside
				// the name also acts as a wildcard.
				stmt.setString(++paramIndex, "%" + param.getName() + "%");
			}
			stmt.setInt(++paramIndex, pm.getOffset());
			stmt.setInt(++paramIndex, pm.getPageSize());
			rs = stmt.executeQuery();
			List<GroupInfo> list = new LinkedList<GroupInfo>();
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
		// The count runs on a new connection after the page query's resources are closed, so a row
		// changed in between can make the total and the page disagree; pm.cacl() is called only
		// once both list and total are set.
		pm.setTotal(selectPagerListCount(param));
		pm.cacl();
		return pm;
	}

	public static int selectPagerListCount(GroupInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select count(*) c from t_group where 1=1 ");
			// Applies the same name filter as selectPagerList so that the total counts the same
			// rows the pages list.
			if (StringUtils.isNotBlank(param.getName())) {
				sql.append(" and name like ? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			if (StringUtils.isNotBlank(param.getName())) {
				stmt.setString(1, "%" + param.getName() + "%");
			}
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

	/**
	 * Package-visible so other classes in this package can reuse it; it reads only id, name, total
	 * and unit, so any other columns of the row, such as createTime, are not copied.
	 */
	static GroupInfo readRes(ResultSet rs) throws SQLException {
		GroupInfo info = new GroupInfo();
		info.setId(rs.getInt("id"));
		info.setName(rs.getString("name"));
		info.setTotal(rs.getInt("total"));
		info.setUnit(rs.getString("unit"));
		return info;
	}

}
