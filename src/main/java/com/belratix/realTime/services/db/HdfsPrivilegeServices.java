/*
 * Static data access for t_hdfsPrivilege rows that describe HDFS folders: insert, path update,
 * lookups by path or by table name, a listing of table rows by connection type and account, and
 * deletes by table name or path. Each method takes its own connection from C3p0.getInstance() and
 * binds values positionally. Connection, statement and result set go to closeAll in finally, and
 * exceptions are printed and rethrown as ServletException. Both delete methods first look the row
 * up with the matching select and return false, without deleting, when it is absent.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.db.bean.HdfsPrivilegeInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * 数据操作说明：<br>
 * 如果文件夹是表的话，则包含表名tableName(UPPER)，和路径path(/HIVE路径/库名/表名)<br>
 * 如果是权限文件夹的话，则不包含表名，只含路径path(/HIVE路径/库名/表名) tableName=null<br>
 */
@Deprecated
public class HdfsPrivilegeServices extends CommonServices {
	/**
	 * logger
	 */
	static Logger logger = Logger.getLogger(HdfsPrivilegeServices.class);
	/**
	 * 插入数据
	 * 
	 * @param info
	 * @return
	 * @throws ServletException
	 */
	public static boolean insert(HdfsPrivilegeInfo info) throws ServletException {
		logger.info(info);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean created = false;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("insert into t_hdfsPrivilege ");
			// createtime is filled by now(); the five placeholders are bound below in the same
			// column order.
			sql.append("(connType,tableName,type,path,createAccount,createtime) ");
			sql.append("values (?,?,?,?,?,now())");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			int i = 0;
			i++;
			stmt.setString(i, info.getConnType());
			i++;
			stmt.setString(i, info.getTableName());
			i++;
			stmt.setString(i, info.getType());
			i++;
			stmt.setString(i, info.getPath());
			i++;
			stmt.setString(i, info.getCreateAccount());
			int insert = stmt.executeUpdate();

			// The generated id is copied into info only when exactly one row was inserted; any
			// other outcome throws below, so the method never returns false.
			if (insert == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					int autoId = rs.getInt(1);
					info.setId(autoId);
					created = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		if (!created) {
			throw new ServletException("创建失败！");
		}
		return true;
	}

	/**
	 * 更新
	 * 
	 * @param info
	 * @param oldFolder
	 * @return
	 * @throws ServletException
	 */
	public static boolean update(HdfsPrivilegeInfo info,String oldFolder) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean updated = false;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			// The row is found by its old path; only path and updateTime change, and oldFolder
			// must equal the stored path exactly.
			sql.append("update t_hdfsPrivilege set path=?,updateTime=now() where path=?");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			// Logs the SQL text with its placeholders, not the bound values.
			logger.info(new StringBuilder("更新了hdfs").append(sql).toString());
			int i = 0;
			i++;
			stmt.setString(i, info.getPath());
			i++;
			stmt.setString(i, oldFolder);
			
			int update = stmt.executeUpdate();
			// Any count other than one, including several rows sharing the old path, ends in the
			// ServletException below.
			updated = update == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		if (!updated) {
			throw new ServletException("修改失败！");
		}
		return true;
	}

	/**
	 * 根据路径取出数据
	 * 
	 * @param path
	 * @return
	 * @throws ServletException
	 */
	public static HdfsPrivilegeInfo selectByPath(String path) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("select * from t_hdfsPrivilege where path=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, path);
			HdfsPrivilegeInfo info = new HdfsPrivilegeInfo();
			rs = stmt.executeQuery();
			// Only the first matching row is used; none gives null.
			if (!rs.next()) {
				return null;
			}
			// tableName and connType are not copied into the result.
			info.setId(rs.getInt("id"));
			info.setType(rs.getString("type"));
			info.setPath(rs.getString("path"));
			info.setCreateAccount(rs.getString("createAccount"));
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 按连接类型和创建账号获得表对应的配置(tableName不为空)
	 * 
	 * @param param
	 * @return
	 * @throws ServletException
	 */
	
	public static List<HdfsPrivilegeInfo> selectList(HdfsPrivilegeInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("select * from t_hdfsPrivilege where connType=? and createAccount=? and tableName is not null");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, param.getConnType());
			stmt.setString(2, param.getCreateAccount());
			// An empty list, not null, is returned when nothing matches.
			List<HdfsPrivilegeInfo> list = new LinkedList<HdfsPrivilegeInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				HdfsPrivilegeInfo info = new HdfsPrivilegeInfo();
				info.setId(rs.getInt("id"));
				info.setType(rs.getString("type"));
				info.setTableName(rs.getString("tableName"));
				info.setPath(rs.getString("path"));
				info.setCreateAccount(rs.getString("createAccount"));
				list.add(info);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据表名取出数据
	 * 
	 * @param tableName
	 * @return
	 * @throws ServletException
	 */
	public static HdfsPrivilegeInfo selectByTableName(String tableName) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("select * from t_hdfsPrivilege where tableName=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, tableName);
			// The returned object carries id, type, path and createAccount, but not the tableName
			// it was looked up by.
			HdfsPrivilegeInfo info = new HdfsPrivilegeInfo();
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			info.setId(rs.getInt("id"));
			info.setType(rs.getString("type"));
			info.setPath(rs.getString("path"));
			info.setCreateAccount(rs.getString("createAccount"));
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据表名删除数据
	 * 
	 * @param tableName
	 * @return
	 * @throws ServletException
	 */
	public static boolean deleteTable(String tableName) throws ServletException {
		// The lookup uses its own connection before the delete opens another; a missing table name
		// returns false with no delete.
		HdfsPrivilegeInfo info = selectByTableName(tableName);
		if (info == null) {
			return false;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("delete from t_hdfsPrivilege where tableName=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, tableName);
			int c = stmt.executeUpdate();
			// If several rows share the table name, all of them are deleted but false is returned,
			// since only a count of exactly one yields true.
			return c == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据路径删除数据
	 * 
	 * @param path
	 * @return
	 * @throws ServletException
	 */
	public static boolean deletePath(String path) throws ServletException {
		// As with deleteTable, an unknown path returns false without a delete being issued.
		HdfsPrivilegeInfo info = selectByPath(path);
		if (info == null) {
			return false;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("delete from t_hdfsPrivilege where path=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, path);
			logger.info(new StringBuilder("hdfs文件夹删除").append(sql).toString());
			int c = stmt.executeUpdate();
			// Returns true only when exactly one row with this path was removed.
			return c == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
}
