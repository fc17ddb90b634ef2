/*
 * Lists, creates, renames and deletes t_taskGroup rows. The paged list matches on name and ignores
 * the owner, while update and delete act only on a row whose createUid matches the given one. Each
 * method takes a connection from the C3p0 instance and closes its resources in finally.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.bean.TaskGroupInfo;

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
 * Static data access for t_taskGroup (task groups; not filtered by owner).
 */
public class TaskGroupServices extends CommonServices {

	static Logger logger = Logger.getLogger(TaskGroupServices.class);

	/**
	 * 任务组分页列表, names containing param's name when it is set
	 */
	public static PagerModel selectPagerList(TaskGroupInfo param, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A null name gives "%%", which matches every row whose name is not null; the name "ab"
		// gives "%ab%". The same pattern feeds both the page and the count query, so the total
		// fits the list.
		String name = "%" + (param.getName() == null ? "" : param.getName()) + "%";
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_taskGroup where name like ? order by id desc limit ?,?");
			stmt.setString(1, name);
			stmt.setInt(2, pm.getOffset());
			stmt.setInt(3, pm.getPageSize());
			rs = stmt.executeQuery();
			List<TaskGroupInfo> list = new LinkedList<TaskGroupInfo>();
			while (rs.next()) {
				TaskGroupInfo info = new TaskGroupInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setCreateUid(rs.getInt("createUid"));
				info.setCreateUsername(rs.getString("createUsername"));
				list.add(info);
			}
			pm.setList(list);
			// Only the statement and result set are closed here; the connection carries on for the
			// count.
			closeAll(null, stmt, rs);
			rs = null;

			stmt = conn.prepareStatement("select count(*) c from t_taskGroup where name like ?");
			stmt.setString(1, name);
			rs = stmt.executeQuery();
			if (rs.next()) {
				pm.setTotal(rs.getInt("c"));
			}
			// cacl is called after both the list and the total are set.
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
	 * 新建任务组，自增id写回info
	 */
	public static boolean insert(TaskGroupInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// count is declared outside the try so the result can be returned after the finally block
		// has closed everything.
		int count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(
					"insert into t_taskGroup (name,createUid,createUsername,createTime) values (?,?,?,now())",
					Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, info.getName());
			stmt.setInt(2, info.getCreateUid());
			stmt.setString(3, info.getCreateUsername());
			count = stmt.executeUpdate();
			// The generated id is written back only when one row went in and the driver returned a
			// key. When nothing was inserted the method returns false rather than throwing.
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
	 * 修改任务组名称, only a group of info's createUid
	 */
	public static boolean update(TaskGroupInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Because createUid is also matched, a missing id and one owned by another user both
			// give false.
			stmt = conn.prepareStatement("update t_taskGroup set name=? where id=? and createUid=?");
			stmt.setString(1, info.getName());
			stmt.setInt(2, info.getId());
			stmt.setInt(3, info.getCreateUid());
			return stmt.executeUpdate() == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * 删除任务组, only one of createUid's
	 */
	public static boolean deleteById(int id, int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Follows the same owner rule as update: false when no row matched both id and
			// createUid.
			stmt = conn.prepareStatement("delete from t_taskGroup where id=? and createUid=?");
			stmt.setInt(1, id);
			stmt.setInt(2, createUid);
			return stmt.executeUpdate() == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}
}
