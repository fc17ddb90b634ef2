/*
 * Creates, changes, reads, pages through and deletes saved chart definitions in t_chart through
 * pooled JDBC connections. The reads share readRes to map a row onto ChartInfo. The paged list and
 * its count share appendWhere and bindWhere so their filters match, and selectPagerList calls
 * selectPagerListCount itself before PagerModel.cacl. Errors are printed and rethrown as
 * ServletException, and every method releases its resources through closeAll.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.bean.ChartInfo;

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
 * Static data access for t_chart, the saved chart definitions.
 */
public class ChartServices extends CommonServices {

	static Logger logger = Logger.getLogger(ChartServices.class);

	/**
	 * 添加图表，自增ID写回info
	 * 
	 * @throws ServletException
	 */
	public static boolean insert(ChartInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// i numbers the placeholders from 1, in the order they appear in the SQL.
			int i = 0;
			conn = C3p0.getInstance().getConnection();
			// Thirteen values are bound in column order and createTime comes from now(). `sql` is
			// backquoted so the column name is read as an identifier.
			StringBuilder sql = new StringBuilder("insert into t_chart (name,chartType,groupFields,quota,quotaFunc,`sql`,connType,")
					.append("rangeType,startTime,stopTime,dsId,createUid,createUsername,createTime) values (?,?,?,?,?,?,?,?,?,?,?,?,?,now())");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getName());
			stmt.setString(++i, info.getChartType());
			stmt.setString(++i, info.getGroupFields());
			stmt.setString(++i, info.getQuota());
			stmt.setString(++i, info.getQuotaFunc());
			stmt.setString(++i, info.getSql());
			stmt.setString(++i, info.getConnType());
			stmt.setString(++i, info.getRangeType());
			stmt.setString(++i, info.getStartTime());
			stmt.setString(++i, info.getStopTime());
			stmt.setString(++i, info.getDsId());
			stmt.setString(++i, info.getCreateUid());
			stmt.setString(++i, info.getCreateUsername());
			int count = stmt.executeUpdate();
			logger.info("sql = " + sql + ",count=" + count);
			// Only a single affected row returns true, after the generated id is copied into info.
			// Any other count falls through to the exception below, so this method never returns
			// false.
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
		throw new ServletException("创建图表失败！");
	}

	/**
	 * 修改图表
	 * 
	 * @throws ServletException
	 */
	public static boolean update(ChartInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int i = 0;
			conn = C3p0.getInstance().getConnection();
			// The creator fields and createTime are not in the set list, so an update keeps them;
			// id is the twelfth placeholder.
			StringBuilder sql = new StringBuilder("update t_chart set name=?,chartType=?,groupFields=?,quota=?,quotaFunc=?,`sql`=?,")
					.append("connType=?,rangeType=?,startTime=?,stopTime=?,dsId=? where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(++i, info.getName());
			stmt.setString(++i, info.getChartType());
			stmt.setString(++i, info.getGroupFields());
			stmt.setString(++i, info.getQuota());
			stmt.setString(++i, info.getQuotaFunc());
			stmt.setString(++i, info.getSql());
			stmt.setString(++i, info.getConnType());
			stmt.setString(++i, info.getRangeType());
			stmt.setString(++i, info.getStartTime());
			stmt.setString(++i, info.getStopTime());
			stmt.setString(++i, info.getDsId());
			stmt.setInt(++i, info.getId());
			int count = stmt.executeUpdate();
			logger.info("sql = " + sql + ",count=" + count);
			// Returns false when no row has this id, since nothing was changed.
			return count == 1;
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
	public static ChartInfo selectById(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_chart where id=?");
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// readRes reads the row the cursor is on, so it is called only after next returns
				// true.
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
	 * 分页查询图表：name模糊匹配；createUid为空或"1"时不按创建者过滤
	 * 
	 * @throws ServletException
	 */
	public static PagerModel selectPagerList(ChartInfo param, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_chart where 1=1 ");
			appendWhere(sql, param);
			// Newest charts come first: one page of pageSize rows, starting at offset.
			sql.append("order by id desc limit ?,? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// The filter placeholders come first. With name "cpu" and createUid "7", the SQL adds
			// "name like ?" and "createUid=?", bound as "%cpu%" and "7"; offset and pageSize then
			// take indexes 3 and 4.
			int paramIndex = bindWhere(stmt, param);
			stmt.setInt(++paramIndex, pm.getOffset());
			stmt.setInt(++paramIndex, pm.getPageSize());
			rs = stmt.executeQuery();
			List<ChartInfo> list = new LinkedList<ChartInfo>();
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
		// The count uses the same filters on a new connection once the page query is closed; the
		// total then feeds cacl.
		pm.setTotal(selectPagerListCount(param));
		pm.cacl();
		return pm;
	}

	/**
	 * 分页查询的总条数（与selectPagerList条件一致）
	 * 
	 * @throws ServletException
	 */
	public static int selectPagerListCount(ChartInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select count(*) c from t_chart where 1=1 ");
			appendWhere(sql, param);
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			bindWhere(stmt, param);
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
	 * 根据ID删除图表
	 * 
	 * @throws ServletException
	 */
	public static boolean deleteById(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("delete from t_chart where id=?");
			stmt.setInt(1, id);
			// Returns true only when exactly one row was deleted; a missing id gives false.
			return stmt.executeUpdate() == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	// appendWhere and bindWhere must test the same conditions in the same order.
	private static void appendWhere(StringBuilder sql, ChartInfo param) {
		// The name may match anywhere in the column, and any % or _ typed in it also act as LIKE
		// wildcards.
		if (StringUtils.isNotBlank(param.getName())) {
			sql.append(" and name like ? ");
		}
		// A blank createUid or the value "1" skips the creator filter, so either one lists every
		// user's charts.
		if (StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {
			sql.append(" and createUid=? ");
		}
	}

	/**
	 * Returns how many placeholders were bound, which is the index the caller continues from.
	 */
	private static int bindWhere(PreparedStatement stmt, ChartInfo param) throws SQLException {
		int paramIndex = 0;
		if (StringUtils.isNotBlank(param.getName())) {
			stmt.setString(++paramIndex, "%" + param.getName() + "%");
		}
		if (StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {
			stmt.setString(++paramIndex, param.getCreateUid());
		}
		return paramIndex;
	}

	/**
	 * Reads id as an int and the other thirteen named columns as strings; createTime is not read.
	 */
	private static ChartInfo readRes(ResultSet rs) throws SQLException {
		ChartInfo info = new ChartInfo();
		info.setId(rs.getInt("id"));
		info.setName(rs.getString("name"));
		info.setChartType(rs.getString("chartType"));
		info.setGroupFields(rs.getString("groupFields"));
		info.setQuota(rs.getString("quota"));
		info.setQuotaFunc(rs.getString("quotaFunc"));
		info.setSql(rs.getString("sql"));
		info.setConnType(rs.getString("connType"));
		info.setRangeType(rs.getString("rangeType"));
		info.setStartTime(rs.getString("startTime"));
		info.setStopTime(rs.getString("stopTime"));
		info.setDsId(rs.getString("dsId"));
		info.setCreateUid(rs.getString("createUid"));
		info.setCreateUsername(rs.getString("createUsername"));
		return info;
	}
}
