package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.ClearRuleInfo;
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
 * 数据清理规则：keep-N-days rules for ES indices/types and HDFS dirs, table t_clearRule.
 * A createUid of 1 sees and changes every user's rules.
 */
public class ClearRuleServices extends CommonServices {
	static Logger logger = Logger.getLogger(ClearRuleServices.class);

	/**
	 * 分页查询
	 * @param param filters: type, dir (substring), createUid
	 * @param pm
	 * @return
	 * @throws ServletException
	 */
	public static PagerModel selectPagerList(ClearRuleInfo param, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_clearRule where 1=1 ");
			if (StringUtils.isNotBlank(param.getType())) {
				sql.append(" and `type`=? ");
			}
			if (StringUtils.isNotBlank(param.getDir())) {
				sql.append(" and dir like ? ");
			}
			if (param.getCreateUid() != 1) {
				sql.append(" and createUid=? ");
			}
			sql.append(" order by id desc limit ?,?");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getType())) {
				paramIndex++;stmt.setString(paramIndex, param.getType());
			}
			if (StringUtils.isNotBlank(param.getDir())) {
				paramIndex++;stmt.setString(paramIndex, "%" + param.getDir() + "%");
			}
			if (param.getCreateUid() != 1) {
				paramIndex++;stmt.setInt(paramIndex, param.getCreateUid());
			}
			paramIndex++;stmt.setInt(paramIndex, pm.getOffset());
			paramIndex++;stmt.setInt(paramIndex, pm.getPageSize());
			rs = stmt.executeQuery();
			List<ClearRuleInfo> list = new LinkedList<ClearRuleInfo>();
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
		pm.setTotal(selectPagerListCount(param));
		pm.cacl();
		return pm;
	}

	/**
	 * 分页总数，same filters as selectPagerList
	 * @param param
	 * @return
	 * @throws ServletException
	 */
	public static int selectPagerListCount(ClearRuleInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select count(*) c from t_clearRule where 1=1 ");
			if (StringUtils.isNotBlank(param.getType())) {
				sql.append(" and `type`=? ");
			}
			if (StringUtils.isNotBlank(param.getDir())) {
				sql.append(" and dir like ? ");
			}
			if (param.getCreateUid() != 1) {
				sql.append(" and createUid=? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getType())) {
				paramIndex++;stmt.setString(paramIndex, param.getType());
			}
			if (StringUtils.isNotBlank(param.getDir())) {
				paramIndex++;stmt.setString(paramIndex, "%" + param.getDir() + "%");
			}
			if (param.getCreateUid() != 1) {
				paramIndex++;stmt.setInt(paramIndex, param.getCreateUid());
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
	 * 新建
	 * @param info type, dir, days, status, createUid
	 * @param logInfo 日志
	 * @return true when one row was inserted; info gets the new id
	 * @throws ServletException
	 */
	public static boolean insert(ClearRuleInfo info, LogInfo logInfo) throws ServletException {
		logger.info(info);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("insert into t_clearRule (`type`,dir,days,status,createUid,createTime) values (?,?,?,?,?,now())");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			int i = 0;
			i++;stmt.setString(i, info.getType());
			i++;stmt.setString(i, info.getDir());
			i++;stmt.setInt(i, info.getDays());
			i++;stmt.setString(i, info.getStatus());
			i++;stmt.setInt(i, info.getCreateUid());
			count = stmt.executeUpdate();

			//写日志
			logInfo.setStatus(count == 1);
			logInfo.setSql(logInfo.getSql() + sql.toString() + " count=" + count + ";");
			LogUtils.write(logInfo);

			if (count == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					info.setId(rs.getInt(1));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return count == 1;
	}

	/**
	 * 修改保留天数
	 * @param info id, days, createUid (1 may change any rule, others only their own)
	 * @param logInfo 日志
	 * @return true when one row was changed
	 * @throws ServletException
	 */
	public static boolean update(ClearRuleInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_clearRule set days=? where id=?");
			if (info.getCreateUid() != 1) {
				sql.append(" and createUid=?");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, info.getDays());
			stmt.setInt(2, info.getId());
			if (info.getCreateUid() != 1) {
				stmt.setInt(3, info.getCreateUid());
			}
			int count = stmt.executeUpdate();

			//写日志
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
	 * 启用/停用
	 * @param info id, status, createUid (1 may change any rule, others only their own)
	 * @return true when one row was changed
	 * @throws ServletException
	 */
	public static boolean updateStatus(ClearRuleInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_clearRule set status=? where id=?");
			if (info.getCreateUid() != 1) {
				sql.append(" and createUid=?");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, info.getStatus());
			stmt.setInt(2, info.getId());
			if (info.getCreateUid() != 1) {
				stmt.setInt(3, info.getCreateUid());
			}
			return stmt.executeUpdate() == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 通过ID删除. Only the SQL is put into logInfo; the caller writes the log.
	 * @param id
	 * @param createUid 1 may delete any rule, others only their own
	 * @param logInfo 日志
	 * @return true when one row was deleted
	 * @throws ServletException
	 */
	public static boolean deleteById(int id, int createUid, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("delete from t_clearRule where id=? ");
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if (createUid != 1) {
				stmt.setInt(2, createUid);
			}
			logInfo.setSql(sql.toString());
			return stmt.executeUpdate() == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据资源删除 (used when the ES index/type or HDFS dir itself is deleted).
	 * The SQL is appended to logInfo; the caller writes the log.
	 * @param dir
	 * @param createUid 1 may delete any rule, others only their own
	 * @param logInfo 日志
	 * @return true when at least one row was deleted
	 * @throws ServletException
	 */
	public static boolean deleteByDir(String dir, int createUid, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("delete from t_clearRule where dir=? ");
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, dir);
			if (createUid != 1) {
				stmt.setInt(2, createUid);
			}
			int count = stmt.executeUpdate();
			logInfo.setSql(String.valueOf(logInfo.getSql()) + sql.toString() + " count=" + count + ";");
			return count > 0;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据资源查询
	 * @param dir
	 * @param createUid 1 finds any user's rule, others only their own
	 * @return null when there is no rule for dir
	 * @throws ServletException
	 */
	public static ClearRuleInfo selectByName(String dir, int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_clearRule where dir=? ");
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			sql.append(" order by id desc");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, dir);
			if (createUid != 1) {
				stmt.setInt(2, createUid);
			}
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
	 * 获取所有生效的清理规则的资源
	 * @param type es|hdfs
	 * @return dirs of the active (status 'y') rules; empty on a database error
	 */
	public static List<String> selectListAll(String type) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select dir from t_clearRule where `type`=? and status='y'");
			stmt.setString(1, type);
			rs = stmt.executeQuery();
			List<String> list = new LinkedList<String>();
			while (rs.next()) {
				list.add(rs.getString("dir"));
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeAll(conn, stmt, rs);
		}
		return new LinkedList<String>();
	}

	private static ClearRuleInfo readRes(ResultSet rs) throws SQLException {
		ClearRuleInfo info = new ClearRuleInfo();
		info.setId(rs.getInt("id"));
		info.setType(rs.getString("type"));
		info.setDir(rs.getString("dir"));
		info.setDays(rs.getInt("days"));
		info.setStatus(rs.getString("status"));
		info.setCreateUid(rs.getInt("createUid"));
		info.setCreateTime(rs.getString("createTime"));
		return info;
	}
}
