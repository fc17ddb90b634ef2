/*
 * Pages, counts, inserts, reads and deletes saved dashboard queries in t_kbnQuery. Each method
 * takes its own pooled connection and closes it in finally. selectPagerList builds its filter SQL
 * and fetches one page. It then calls selectPagerListCount with the same param for the total,
 * before pm.cacl(), so the two methods must keep their conditions in step. For any uid other than
 * 1, every query and the delete are limited to rows with the caller's createUid.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.KbnQueryInfo;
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
 * 仪表盘知识库：saved dashboard queries, table t_kbnQuery.
 * A createUid of 1 sees and deletes every user's queries.
 */
public class KbnQueryServices extends CommonServices {
	static Logger logger = Logger.getLogger(KbnQueryServices.class);

	/**
	 * 分页查询
	 * @param param filters: name (substring), createUid
	 * @param pm
	 * @return
	 * @throws ServletException
	 */
	public static PagerModel selectPagerList(KbnQueryInfo param, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// where 1=1 lets each optional condition start with and, whichever of them are
			// present.
			StringBuilder sql = new StringBuilder("select * from t_kbnQuery where 1=1 ");
			if (StringUtils.isNotBlank(param.getName())) {
				sql.append(" and name like ? ");
			}
			// Uid 1 skips the owner filter and sees every user's queries.
			if (param.getCreateUid() != 1) {
				sql.append(" and createUid=? ");
			}
			// MySQL limit offset,count: offset 20 with page size 10 returns rows 21 to 30 of the
			// id-descending order.
			sql.append(" order by id desc limit ?,?");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// Placeholders are numbered in the order the conditions were appended, so these ifs
			// must mirror the ones above. With no name filter and uid 1, offset and page size take
			// indexes 1 and 2.
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getName())) {
				// The name is wrapped in % for a substring match; any % or _ inside the name also
				// acts as a LIKE wildcard.
				paramIndex++;stmt.setString(paramIndex, "%" + param.getName() + "%");
			}
			if (param.getCreateUid() != 1) {
				paramIndex++;stmt.setInt(paramIndex, param.getCreateUid());
			}
			paramIndex++;stmt.setInt(paramIndex, pm.getOffset());
			paramIndex++;stmt.setInt(paramIndex, pm.getPageSize());
			rs = stmt.executeQuery();
			List<KbnQueryInfo> list = new LinkedList<KbnQueryInfo>();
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
		// The total comes from a second query with the same filters, run after the page connection
		// has been released.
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
	public static int selectPagerListCount(KbnQueryInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The alias c is read by name below. These conditions must match selectPagerList's, or
			// total and list would describe different row sets.
			StringBuilder sql = new StringBuilder("select count(*) c from t_kbnQuery where 1=1 ");
			if (StringUtils.isNotBlank(param.getName())) {
				sql.append(" and name like ? ");
			}
			if (param.getCreateUid() != 1) {
				sql.append(" and createUid=? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getName())) {
				paramIndex++;stmt.setString(paramIndex, "%" + param.getName() + "%");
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
	 * @param info name, query, createUid
	 * @param logInfo 日志
	 * @return true when one row was inserted; info gets the new id
	 * @throws ServletException
	 */
	public static boolean insert(KbnQueryInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// now() sets createTime on the database side.
			StringBuilder sql = new StringBuilder("insert into t_kbnQuery (name,query,createUid,createTime) values (?,?,?,now())");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			int i = 0;
			i++;stmt.setString(i, info.getName());
			i++;stmt.setString(i, info.getQuery());
			i++;stmt.setInt(i, info.getCreateUid());
			count = stmt.executeUpdate();

			//写日志
			logInfo.setStatus(count == 1);
			// The SQL text is appended to whatever logInfo already holds, each statement ending
			// with the count and a semicolon.
			logInfo.setSql(logInfo.getSql() + sql.toString() + " count=" + count + ";");
			LogUtils.write(logInfo);

			// The generated id is read back only after exactly one row was inserted.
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
	 * 通过ID删除. Only the SQL is put into logInfo; the caller writes the log.
	 * @param id
	 * @param createUid 1 may delete any query, others only their own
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
			StringBuilder sql = new StringBuilder("delete from t_kbnQuery where id=? ");
			// Uid 1 deletes by id alone. Other uids also need createUid to match, so an id owned
			// by someone else removes nothing and the method returns false.
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if (createUid != 1) {
				stmt.setInt(2, createUid);
			}
			// This sets the SQL rather than appending to it, and does so before the statement
			// runs; the count is not recorded, and the caller writes the log.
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
	 * 根据ID查询
	 * @param id
	 * @param createUid 1 reads any query, others only their own
	 * @return null when there is no such query for this user
	 * @throws ServletException
	 */
	public static KbnQueryInfo selectById(int id, int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_kbnQuery where id=? ");
			// The same owner rule as deleteById applies: for a uid other than 1, another user's id
			// reads as null.
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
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
	 * createTime is read as a string in the driver's text form of the column.
	 */
	private static KbnQueryInfo readRes(ResultSet rs) throws SQLException {
		KbnQueryInfo info = new KbnQueryInfo();
		info.setId(rs.getInt("id"));
		info.setName(rs.getString("name"));
		info.setQuery(rs.getString("query"));
		info.setCreateUid(rs.getInt("createUid"));
		info.setCreateTime(rs.getString("createTime"));
		return info;
	}
}
