/*
 * Reads and writes rows of the t_user table through JDBC prepared statements. Each query takes its
 * own pooled connection from C3p0.getInstance() and hands the connection, statement and result set
 * to closeAll in a finally block. Writes that receive a LogInfo set its status from the
 * affected-row count, append the executed SQL to it and pass it to LogUtils.write. Every
 * SQLException is printed and rethrown wrapped in a ServletException. Lookups share readRes for
 * column mapping and clear the password in every returned UserInfo except selectByAccount's, while
 * setIntOrNull turns the String org and role ids into INTEGER parameters.
 */
package com.belratix.realTime.services.db.sys;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.C3p0;
import com.belratix.realTime.services.db.CommonServices;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.util.MD5;
import com.belratix.realTime.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static data access for t_user (accounts). insert and update store the MD5 of the plain password
 * they are given; updatePwdAndGroupids stores the password as given (the caller hashes it).
 */
public class UserServices extends CommonServices {

	static Logger logger = Logger.getLogger(UserServices.class);

	/**
	 * Inserts an account (createTime=now()); a blank password is stored as NULL. The generated id is
	 * written back into info.
	 */
	public static boolean insert(UserInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int r = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// Nine placeholders are bound below: status is fixed to 'y' and both timestamps come
			// from the database clock, createAccount is the operator taken from logInfo, and
			// updateAccount comes from info.
			String sql = "insert into t_user (username,password,nickname,email,orgId,roleId,groupIds,status,"
					+ "createAccount,createTime,updateAccount,updateTime) values (?,?,?,?,?,?,?,'y',?,now(),?,now())";
			// RETURN_GENERATED_KEYS is what lets getGeneratedKeys below hand back the new id;
			// without it JDBC does not promise the key.
			stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, info.getUsername());
			// isNotBlank counts null, "" and whitespace-only text as blank; any other value goes
			// to MD5.GetMD5Code untrimmed.
			stmt.setString(2, StringUtils.isNotBlank(info.getPassword()) ? MD5.GetMD5Code(info.getPassword()) : null);
			stmt.setString(3, info.getNickname());
			stmt.setString(4, info.getEmail());
			// setIntOrNull binds NULL for a blank org or role id; text that is not an integer
			// raises NumberFormatException, which the SQLException handler below does not catch.
			setIntOrNull(stmt, 5, info.getOrgId());
			setIntOrNull(stmt, 6, info.getRoleId());
			stmt.setString(7, info.getGroupIds());
			stmt.setString(8, logInfo.getUsername());
			stmt.setString(9, info.getUpdateAccount());
			r = stmt.executeUpdate();

			// The log is written before the generated key is read, and its status is true only
			// when exactly one row was inserted.
			logInfo.setStatus(r == 1);
			// The SQL is appended to whatever the LogInfo already holds, so one LogInfo passed
			// through several calls collects a ';'-separated trail such as "...insert into t_user
			// ... count=1;".
			logInfo.setSql(logInfo.getSql() + sql + " count=" + r + ";");
			LogUtils.write(logInfo);

			// info keeps its previous id unless one row was inserted and the driver returned a
			// key.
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
		// Reached only when no exception was thrown; false means the insert did not affect exactly
		// one row.
		return r == 1;
	}

	/**
	 * Updates the account including its password (MD5 of info.getPassword()).
	 */
	public static boolean update(UserInfo info, LogInfo logInfo) throws ServletException {
		return update0(info, true, logInfo);
	}

	/**
	 * Updates the account and leaves the stored password as it is.
	 */
	public static boolean updateNotUpdataPassword(UserInfo info, LogInfo logInfo) throws ServletException {
		return update0(info, false, logInfo);
	}

	/**
	 * username, nickname, email and updateAccount are always written; roleId, orgId and groupIds only
	 * when not null.
	 */
	private static boolean update0(UserInfo info, boolean withPassword, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// The optional SET items are appended in the order password, roleId, orgId, groupIds,
			// and the binding block below tests the same conditions in the same order because i
			// counts placeholders by position. Example: no password, roleId "3", orgId null and
			// groupIds "1,2" give ",roleId=?,groupIds=? where id=?", with roleId bound at 5,
			// groupIds at 6 and the id at 7.
			StringBuilder sql = new StringBuilder("update t_user set username=?,nickname=?,email=?,updateAccount=?,updateTime=now()");
			if (withPassword) {
				sql.append(",password=?");
			}
			// Only null skips a column; an empty roleId or orgId still adds the item and
			// setIntOrNull then writes NULL, so "" clears the value while null keeps it.
			if (info.getRoleId() != null) {
				sql.append(",roleId=?");
			}
			if (info.getOrgId() != null) {
				sql.append(",orgId=?");
			}
			// groupIds is bound as a string, so an empty value stores "" rather than NULL, while
			// null leaves the column untouched.
			if (info.getGroupIds() != null) {
				sql.append(",groupIds=?");
			}
			sql.append(" where id=?");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			stmt.setString(++i, info.getUsername());
			stmt.setString(++i, info.getNickname());
			stmt.setString(++i, info.getEmail());
			stmt.setString(++i, info.getUpdateAccount());
			if (withPassword) {
				// Unlike insert, no blank check is made here: whatever info.getPassword() holds is
				// hashed and stored.
				stmt.setString(++i, MD5.GetMD5Code(info.getPassword()));
			}
			if (info.getRoleId() != null) {
				setIntOrNull(stmt, ++i, info.getRoleId());
			}
			if (info.getOrgId() != null) {
				setIntOrNull(stmt, ++i, info.getOrgId());
			}
			if (info.getGroupIds() != null) {
				stmt.setString(++i, info.getGroupIds());
			}
			// The id is always the last placeholder, matching the trailing " where id=?".
			stmt.setInt(++i, info.getId());
			int r = stmt.executeUpdate();

			logInfo.setStatus(r == 1);
			logInfo.setSql(logInfo.getSql() + sql + " count=" + r + ";");
			LogUtils.write(logInfo);
			// A missing id changes no row and returns false rather than throwing.
			return r == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * Sets groupIds and, when info.getPassword() is not blank, the password exactly as given (already
	 * hashed by the caller).
	 */
	public static boolean updatePwdAndGroupids(UserInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// With a blank password only groupIds and updateTime change; this method takes no
			// LogInfo and writes neither updateAccount nor a log entry.
			boolean withPassword = StringUtils.isNotBlank(info.getPassword());
			StringBuilder sql = new StringBuilder("update t_user set groupIds=?,updateTime=now()");
			if (withPassword) {
				sql.append(",password=?");
			}
			sql.append(" where id=?");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			// groupIds is bound unconditionally, so unlike update0 a null value is passed to the
			// statement instead of being skipped.
			stmt.setString(++i, info.getGroupIds());
			if (withPassword) {
				stmt.setString(++i, info.getPassword());
			}
			stmt.setInt(++i, info.getId());
			// True only when exactly one row with this id was updated.
			return stmt.executeUpdate() == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * Takes the role away from user id (roleId=NULL); account is the operator.
	 */
	public static boolean updateRoleId(int id, String account, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// Only roleId is cleared; the user's organisation, groups and password stay as they
			// are.
			String sql = "update t_user set roleId=NULL,updateAccount=?,updateTime=now() where id=?";
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, account);
			stmt.setInt(2, id);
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
	 * Deletes the account and its user-group links.
	 */
	public static boolean deleteById(int id, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			String sql = "delete from t_user where id=?";
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, id);
			int r = stmt.executeUpdate();
			// The first statement is closed here because the variable is reused, which leaves only
			// the second one for closeAll.
			stmt.close();

			// The t_ug links are deleted whatever the first count was, and their own count is
			// neither checked nor logged.
			String sql2 = "delete from t_ug where uid=?";
			stmt = conn.prepareStatement(sql2);
			stmt.setInt(1, id);
			stmt.executeUpdate();

			logInfo.setStatus(r == 1);
			logInfo.setSql(logInfo.getSql() + sql + " count=" + r + ";" + sql2 + ";");
			LogUtils.write(logInfo);
			// The result reflects only the t_user delete.
			return r == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * The account with this login name (including the stored password hash, for the login check), or
	 * null.
	 */
	public static UserInfo selectByAccount(String account) throws ServletException {
		return selectOne("select * from t_user where username=?", account);
	}

	/**
	 * The account with this id, or null. Like every list query it leaves the password out.
	 */
	public static UserInfo selectById(int id) throws ServletException {
		UserInfo info = selectOne("select * from t_user where id=?", id);
		if (info != null) {
			info.setPassword(null);
		}
		return info;
	}

	/**
	 * setObject lets this one helper bind either the username String or the boxed int id; only the
	 * first matching row is read, and null is returned when none matches.
	 */
	private static UserInfo selectOne(String sql, Object param) throws ServletException {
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
	 * Users having this role.
	 */
	public static List<UserInfo> selectByRoleId(String roleId) throws ServletException {
		List<Object> params = new LinkedList<Object>();
		// The role id is parsed before any connection is taken, so a blank or non-numeric value
		// throws NumberFormatException.
		params.add(Integer.valueOf(roleId));
		return selectList("select * from t_user where roleId=? order by id", params);
	}

	/**
	 * Users of organisation orgId, optionally only those of role roleId and those whose username or
	 * nickname contains search.
	 */
	public static List<UserInfo> selectByOrgId(String orgId, String roleId, String search) throws ServletException {
		List<Object> params = new LinkedList<Object>();
		params.add(Integer.valueOf(orgId));
		StringBuilder sql = new StringBuilder("select * from t_user where orgId=? ");
		appendFilters(sql, params, roleId, search);
		return selectList(sql.toString(), params);
	}

	/**
	 * Users of any of the organisations orgIds (not empty), with the same optional filters as
	 * selectByOrgId.
	 */
	public static List<UserInfo> selectByOrgIds(List<String> orgIds, String roleId, String search) throws ServletException {
		List<Object> params = new LinkedList<Object>();
		StringBuilder sql = new StringBuilder("select * from t_user where orgId in (");
		// One placeholder is added per id, e.g. ["4","7"] gives "orgId in (?,?) " with parameters
		// 4 and 7, followed by the filter parameters.
		for (int i = 0; i < orgIds.size(); i++) {
			sql.append(i == 0 ? "?" : ",?");
			params.add(Integer.valueOf(orgIds.get(i)));
		}
		sql.append(") ");
		appendFilters(sql, params, roleId, search);
		return selectList(sql.toString(), params);
	}

	/**
	 * Users without an organisation ("其他"), with the same optional filters as selectByOrgId.
	 */
	public static List<UserInfo> selectByOrgIdIsNull(String roleId, String search) throws ServletException {
		List<Object> params = new LinkedList<Object>();
		// The parentheses keep the or from absorbing the and-filters appended later; both NULL and
		// 0 count as no organisation.
		StringBuilder sql = new StringBuilder("select * from t_user where (orgId is null or orgId=0) ");
		appendFilters(sql, params, roleId, search);
		return selectList(sql.toString(), params);
	}

	/**
	 * Appends after a WHERE clause that already ends in a condition, adding parameters in the
	 * order roleId and then the search pattern twice, and always closes with order by id, so
	 * nothing may follow it. Example: roleId "2" and search "li" add " and roleId=? " and " and
	 * (username like ? or nickname like ?) " with parameters 2, "%li%", "%li%".
	 */
	private static void appendFilters(StringBuilder sql, List<Object> params, String roleId, String search) {
		if (StringUtils.isNotBlank(roleId)) {
			sql.append(" and roleId=? ");
			params.add(Integer.valueOf(roleId));
		}
		if (StringUtils.isNotBlank(search)) {
			sql.append(" and (username like ? or nickname like ?) ");
			params.add("%" + search + "%");
			params.add("%" + search + "%");
		}
		sql.append(" order by id");
	}

	private static List<UserInfo> selectList(String sql, List<Object> params) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				// JDBC parameter indexes start at 1, hence i + 1.
				stmt.setObject(i + 1, params.get(i));
			}
			rs = stmt.executeQuery();
			List<UserInfo> list = new LinkedList<UserInfo>();
			while (rs.next()) {
				UserInfo info = readRes(rs);
				// List results never carry the password hash.
				info.setPassword(null);
				list.add(info);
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
	 * The groupIds column of every user (comma lists, may be null).
	 */
	public static List<String> selectGroupsById() throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select groupIds from t_user");
			rs = stmt.executeQuery();
			List<String> list = new LinkedList<String>();
			// One entry per row, in whatever order the database returns them, with null entries
			// kept.
			while (rs.next()) {
				list.add(rs.getString("groupIds"));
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
	 * One page of users, newest first, optionally only those whose username contains name.
	 */
	public static PagerModel selectPagerList(String name, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_user where 1=1 ");
			if (StringUtils.isNotBlank(name)) {
				sql.append(" and username like ? ");
			}
			// limit ?,? takes the offset first and the page size second; offset 20 with pageSize
			// 10 returns the 21st to 30th users in descending id order.
			sql.append("order by id desc limit ?,? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(name)) {
				stmt.setString(++paramIndex, "%" + name + "%");
			}
			stmt.setInt(++paramIndex, pm.getOffset());
			stmt.setInt(++paramIndex, pm.getPageSize());
			rs = stmt.executeQuery();
			List<UserInfo> list = new LinkedList<UserInfo>();
			while (rs.next()) {
				UserInfo info = readRes(rs);
				info.setPassword(null);
				list.add(info);
			}
			pm.setList(list);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// The total comes from a second query on a new connection, using the same name filter so
		// it counts the rows this page is drawn from.
		pm.setTotal(selectPagerListCount(name));
		pm.cacl();
		return pm;
	}

	public static int selectPagerListCount(String name) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Same filter as selectPagerList without ordering or limit; the count is read through
			// the alias c.
			StringBuilder sql = new StringBuilder("select count(*) c from t_user where 1=1 ");
			if (StringUtils.isNotBlank(name)) {
				sql.append(" and username like ? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			if (StringUtils.isNotBlank(name)) {
				stmt.setString(1, "%" + name + "%");
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt("c");
			}
			// Returns 0 if the count query yields no row.
			return 0;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Binds a String holding an int column value; blank binds NULL.
	 */
	static void setIntOrNull(PreparedStatement stmt, int index, String value) throws SQLException {
		// isBlank covers null as well as empty and whitespace-only text.
		if (StringUtils.isBlank(value)) {
			stmt.setNull(index, Types.INTEGER);
		} else {
			// The value is trimmed before parsing, so " 12 " binds 12; non-numeric text throws
			// NumberFormatException.
			stmt.setInt(index, Integer.valueOf(value.trim()));
		}
	}

	/**
	 * Maps the row the cursor is on, so the caller must already have called rs.next(). The
	 * password column is copied, and each caller clears it where it must not be returned.
	 */
	static UserInfo readRes(ResultSet rs) throws SQLException {
		UserInfo info = new UserInfo();
		info.setId(rs.getInt("id"));
		info.setUsername(rs.getString("username"));
		info.setPassword(rs.getString("password"));
		info.setNickname(rs.getString("nickname"));
		info.setEmail(rs.getString("email"));
		info.setOrgId(rs.getString("orgId"));
		info.setRoleId(rs.getString("roleId"));
		info.setGroupIds(rs.getString("groupIds"));
		info.setUpdateAccount(rs.getString("updateAccount"));
		return info;
	}

}
