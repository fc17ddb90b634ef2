/*
 * Reads and writes dictionary header rows in t_keyvalueMain through static JDBC methods. Each
 * method takes its own connection from the C3p0 instance and hands the connection, statement and
 * result set to closeAll in finally. Paged listing runs the page query, then calls
 * selectPagerListCount with the same param for the total. Rows become KeyValueMainInfo objects
 * through readRes. Deletion alone uses a transaction, removing the header and then its
 * t_keyvalueItem rows under one commit.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.bean.KeyValueMainInfo;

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
 * Static data access for t_keyvalueMain, the headers of the key/value dictionaries (the entries
 * live in t_keyvalueItem, see KeyValueItemServices).
 */
public class KeyValueMainServices extends CommonServices {

	static Logger logger = Logger.getLogger(KeyValueMainServices.class);

	/**
	 * 分页查询字典
	 * 
	 * @throws ServletException
	 */
	public static PagerModel selectPagerList(KeyValueMainInfo param, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_keyvalueMain where 1=1 ");
			if (StringUtils.isNotBlank(param.getField())) {
				sql.append(" and field like ? ");
			}
			// A createUid of 0, a negative one or 1 adds no owner clause, so those callers list
			// every dictionary.
			if (param.getCreateUid() > 0 && param.getCreateUid() != 1) {
				sql.append(" and createUid=? ");
			}
			sql.append("order by id desc limit ?,? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());

			// Parameters are bound by the same two tests that built the clauses, so indexes stay
			// aligned. For field "ab" and createUid 5 the binding is 1='%ab%', 2=5, 3=offset,
			// 4=pageSize; without the owner clause, offset moves to index 2.
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getField())) {
				// Wrapping the value in % on both sides matches it anywhere inside field.
				stmt.setString(++paramIndex, "%" + param.getField() + "%");
			}
			if (param.getCreateUid() > 0 && param.getCreateUid() != 1) {
				stmt.setInt(++paramIndex, param.getCreateUid());
			}
			stmt.setInt(++paramIndex, pm.getOffset());
			stmt.setInt(++paramIndex, pm.getPageSize());

			rs = stmt.executeQuery();
			List<KeyValueMainInfo> list = new LinkedList<KeyValueMainInfo>();
			while (rs.next()) {
				list.add(readRes(rs));
			}
			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// The count runs only after the page query's resources are closed, on a fresh connection.
		// cacl is called once both list and total are set.
		pm.setTotal(selectPagerListCount(param));
		pm.cacl();
		return pm;
	}

	/**
	 * 分页查询字典的总条数（与selectPagerList条件一致）
	 * 
	 * @throws ServletException
	 */
	public static int selectPagerListCount(KeyValueMainInfo param) throws ServletException {
		// Builds the same where clauses as selectPagerList, without ordering or limit. A filter
		// changed in one method needs the same change here, or the total will not match the listed
		// rows.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select count(*) c from t_keyvalueMain where 1=1 ");
			if (StringUtils.isNotBlank(param.getField())) {
				sql.append(" and field like ? ");
			}
			if (param.getCreateUid() > 0 && param.getCreateUid() != 1) {
				sql.append(" and createUid=? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getField())) {
				stmt.setString(++paramIndex, "%" + param.getField() + "%");
			}
			if (param.getCreateUid() > 0 && param.getCreateUid() != 1) {
				stmt.setInt(++paramIndex, param.getCreateUid());
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt("c");
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据字段名称和创建者查询字典（名称重复校验），没有则返回null
	 * 
	 * @throws ServletException
	 */
	public static KeyValueMainInfo selectExistByName(String field, String createUid) throws ServletException {
		// Matches field exactly rather than with like, and binds createUid as a string. Only the
		// first matching row is returned.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_keyvalueMain where field=? and createUid=?");
			stmt.setString(1, field);
			stmt.setString(2, createUid);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return readRes(rs);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据ID查询，没有则返回null
	 * 
	 * @throws ServletException
	 */
	public static KeyValueMainInfo selectById(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_keyvalueMain where id=?");
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return readRes(rs);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 添加，自增ID写回info
	 * 
	 * @throws ServletException
	 */
	public static boolean insert(KeyValueMainInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int i = 0;
			conn = C3p0.getInstance().getConnection();
			// createTime is filled by the database's now(), not taken from info.
			StringBuilder sql = new StringBuilder("insert into t_keyvalueMain (`field`,`dsId`,`createUid`,`createTime`) values (?,?,?,now())");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getField());
			stmt.setInt(++i, info.getDsId());
			stmt.setInt(++i, info.getCreateUid());
			int count = stmt.executeUpdate();
			// True is returned only after one inserted row; any other count falls out of the try
			// and throws, so callers never see false. The id is written back only if the driver
			// returned a generated key.
			if (count == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					info.setId(rs.getInt(1));
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		throw new ServletException("创建字典失败！");
	}

	/**
	 * 修改字段名称
	 * 
	 * @throws ServletException
	 */
	public static boolean update(KeyValueMainInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int i = 0;
			conn = C3p0.getInstance().getConnection();
			// Only field and dsId change; createUid and createTime keep their stored values, and
			// no owner condition is applied.
			stmt = conn.prepareStatement("update t_keyvalueMain set `field`=?,`dsId`=? where id=?");
			stmt.setString(++i, info.getField());
			stmt.setInt(++i, info.getDsId());
			stmt.setInt(++i, info.getId());
			return stmt.executeUpdate() == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 删除字典及其全部子项（同一事务）
	 * 
	 * @param id
	 *            字典ID
	 * @param createUid
	 *            创建者ID
	 * @return boolean 字典是否删除
	 * @throws ServletException
	 */
	public static boolean deleteById(int id, int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Auto-commit is off so that both deletes commit or roll back together.
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement("delete from t_keyvalueMain where id = ? and createUid = ?");
			stmt.setInt(1, id);
			stmt.setInt(2, createUid);
			int count = stmt.executeUpdate();
			// The first statement is closed before stmt is reassigned, because the finally block
			// closes only the statement stmt holds last.
			stmt.close();
			// Items are removed only when the header delete matched both id and createUid. A
			// non-matching request deletes nothing, still commits and returns false.
			if (count == 1) {
				stmt = conn.prepareStatement("delete from t_keyvalueItem where kvMainId = ?");
				stmt.setInt(1, id);
				stmt.executeUpdate();
			}
			conn.commit();
			return count == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Maps id, field, dsId and createUid; createTime is not read, so returned objects carry no
	 * creation time.
	 */
	private static KeyValueMainInfo readRes(ResultSet rs) throws SQLException {
		KeyValueMainInfo info = new KeyValueMainInfo();
		info.setId(rs.getInt("id"));
		info.setField(rs.getString("field"));
		info.setDsId(rs.getInt("dsId"));
		info.setCreateUid(rs.getInt("createUid"));
		return info;
	}
}
