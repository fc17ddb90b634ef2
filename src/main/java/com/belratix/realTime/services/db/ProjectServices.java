/*
 * Reads and writes t_project rows with owner filtering that treats createUid 1 as unrestricted:
 * for it, paged listing, selectList, update and deleteById add no createUid condition. Paging runs
 * the page query and the count on one connection. Both share one where fragment and the setWhere
 * binder, so they see the same filters. insert and update append their SQL and affected count to
 * the given LogInfo and write it through LogUtils; deleteById only appends. createUid travels as a
 * string in most methods and as an int in selectList and deleteById.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.ProjectInfo;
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
 * Static data access for t_project. Uid 1 (admin) sees and changes every project, other users
 * only their own.
 */
public class ProjectServices extends CommonServices {

	static Logger logger = Logger.getLogger(ProjectServices.class);

	/**
	 * 分页查询项目
	 */
	public static PagerModel selectPagerList(String name, String createUid, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_project where 1=1 ");
			// The filter text is kept separate so the count query below can reuse it unchanged.
			StringBuilder where = new StringBuilder();
			if (StringUtils.isNotBlank(name)) {
				where.append(" and name like ? ");
			}
			// A blank createUid or "1" adds no owner clause.
			if (StringUtils.isNotBlank(createUid) && !"1".equals(createUid)) {
				where.append(" and createUid=? ");
			}
			sql.append(where).append(" order by id desc limit ?,? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// setWhere returns the last bound index, so the limit parameters follow it. Name "x"
			// with createUid "1" binds '%x%' at 1, offset at 2 and pageSize at 3; with createUid
			// "5", offset moves to 3.
			int i = setWhere(stmt, name, createUid);
			stmt.setInt(++i, pm.getOffset());
			stmt.setInt(++i, pm.getPageSize());
			rs = stmt.executeQuery();
			List<ProjectInfo> list = new LinkedList<ProjectInfo>();
			while (rs.next()) {
				list.add(readRes(rs));
			}
			pm.setList(list);
			// Null is passed for the connection so it stays open for the count. rs is cleared so
			// the finally block will not close the first result set again if the count query fails
			// before producing one.
			closeAll(null, stmt, rs);
			rs = null;

			stmt = conn.prepareStatement("select count(*) c from t_project where 1=1 " + where);
			setWhere(stmt, name, createUid);
			rs = stmt.executeQuery();
			// If no row comes back, the total keeps whatever pm already held; cacl runs only after
			// the list and total are set.
			if (rs.next()) {
				pm.setTotal(rs.getInt("c"));
			}
			pm.cacl();
			return pm;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Binds the filters of selectPagerList in clause order; returns the last index used.
	 */
	private static int setWhere(PreparedStatement stmt, String name, String createUid) throws SQLException {
		// Must test the same conditions in the same order as the clauses built in selectPagerList,
		// or values land on the wrong placeholders.
		int i = 0;
		if (StringUtils.isNotBlank(name)) {
			stmt.setString(++i, "%" + name + "%");
		}
		if (StringUtils.isNotBlank(createUid) && !"1".equals(createUid)) {
			stmt.setString(++i, createUid);
		}
		return i;
	}

	/**
	 * 用户的项目列表
	 */
	public static List<ProjectInfo> selectList(int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_project where 1=1 ");
			// For uid 1 the list holds every project; for any other uid, only that user's.
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			sql.append(" order by id");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			if (createUid != 1) {
				stmt.setInt(1, createUid);
			}
			rs = stmt.executeQuery();
			List<ProjectInfo> list = new LinkedList<ProjectInfo>();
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
	 * 同一用户下按名称查询项目，不存在返回null
	 */
	public static ProjectInfo selectExistByName(String name, String createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Exact name match per owner, with createUid bound as a string; uid 1 gets no special
			// case here.
			stmt = conn.prepareStatement("select * from t_project where name=? and createUid=? ");
			stmt.setString(1, name);
			stmt.setString(2, createUid);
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
	 * 新建项目，返回自增id
	 */
	public static int insert(ProjectInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int autoId = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			String sql = "insert into t_project (name,createUid,createUsername,createTime) values (?,?,?,now())";
			stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, info.getName());
			stmt.setString(2, info.getCreateUid());
			stmt.setString(3, info.getCreateUsername());
			int count = stmt.executeUpdate();

			// The log is written whatever the count, before the generated key is read. An
			// SQLException from executeUpdate skips it.
			logInfo.setStatus(count == 1);
			// The statement text and count are appended to the SQL the log already holds, ending
			// for example in "count=1;".
			logInfo.setSql(logInfo.getSql() + sql + " count=" + count + ";");
			LogUtils.write(logInfo);

			// autoId stays 0 when no row went in or no key came back, and that 0 is what the
			// caller receives.
			if (count == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					autoId = rs.getInt(1);
					info.setId(autoId);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return autoId;
	}

	/**
	 * 修改项目名称
	 */
	public static boolean update(ProjectInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_project set name=?,updateTime=now() where id=? ");
			// Owners other than "1" get the extra clause, so an id owned by someone else updates
			// nothing and returns false. The third parameter is bound only in that case.
			if (!"1".equals(info.getCreateUid())) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, info.getName());
			stmt.setInt(2, info.getId());
			if (!"1".equals(info.getCreateUid())) {
				stmt.setString(3, info.getCreateUid());
			}
			int count = stmt.executeUpdate();

			logInfo.setStatus(count == 1);
			logInfo.setSql(logInfo.getSql() + sql + " count=" + count + ";");
			LogUtils.write(logInfo);
			return count == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * 删除项目；日志由调用者写出
	 */
	public static boolean deleteById(int id, int createUid, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("delete from t_project where id=? ");
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if (createUid != 1) {
				stmt.setInt(2, createUid);
			}
			int count = stmt.executeUpdate();
			// The log's status is not set here, only its SQL text.
			logInfo.setSql(logInfo.getSql() + sql + " count=" + count + ";");
			return count == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * createUid and createTime are both read as strings.
	 */
	private static ProjectInfo readRes(ResultSet rs) throws SQLException {
		ProjectInfo info = new ProjectInfo();
		info.setId(rs.getInt("id"));
		info.setName(rs.getString("name"));
		info.setCreateUid(rs.getString("createUid"));
		info.setCreateUsername(rs.getString("createUsername"));
		info.setCreateTime(rs.getString("createTime"));
		return info;
	}
}
