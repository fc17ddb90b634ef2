/*
 * Stores and reads the execution history rows of t_analyticsHistory through pooled JDBC
 * connections. insert records one statement together with its audit log entry, and selectById
 * fetches one row owned by an account. selectPagerList fills a PagerModel with one page plus the
 * matching total, which it takes from selectPagerListCount using the same filter. SQL errors are
 * printed and rethrown as ServletException, and every method releases its connection, statement
 * and result set through closeAll in finally.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.AnalyticsHistoryInfo;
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
 * Static data access for t_analyticsHistory, the statements run from the analysis consoles.
 */
public class AnalyticsHistoryServices extends CommonServices {

	static Logger logger = Logger.getLogger(AnalyticsHistoryServices.class);

	/**
	 * 记录一条执行历史，自增ID写回info
	 * 
	 * @throws ServletException
	 */
	public static boolean insert(AnalyticsHistoryInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0, count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// The database sets createTime through now(), so only three values are bound.
			StringBuilder sql = new StringBuilder("insert into t_analyticsHistory (anaId,`sql`,createAccount,createTime) values (?,?,?,now())");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(++i, info.getAnaId());
			stmt.setString(++i, info.getSql());
			stmt.setString(++i, info.getCreateAccount());
			count = stmt.executeUpdate();

			// 日志记录
			logInfo.setStatus(count == 1);
			// The existing SQL text gets this statement and its row count appended, and a null
			// prior text becomes the string "null". The log is written before the new id is read.
			logInfo.setSql(new StringBuilder(String.valueOf(logInfo.getSql())).append(sql)
					.append(" count=").append(count).append(";").toString());
			LogUtils.write(logInfo);

			// The generated key is read only when exactly one row was inserted; otherwise info
			// keeps its old id.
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
	 * 该账号的一条执行历史（分析编辑页重新打开用），查不到时返回null
	 */
	public static AnalyticsHistoryInfo selectById(int id, String createAccount) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Matching createAccount as well means another account's id returns null, just as a
			// missing row does.
			stmt = conn.prepareStatement("select * from t_analyticsHistory where id=? and createAccount=?");
			stmt.setInt(1, id);
			stmt.setString(2, createAccount);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			AnalyticsHistoryInfo info = new AnalyticsHistoryInfo();
			info.setId(rs.getInt("id"));
			info.setAnaId(rs.getInt("anaId"));
			info.setSql(rs.getString("sql"));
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
	 * 分页查询执行历史：anaId大于0时按分析过滤，createAccount不为空时按账号过滤
	 * 
	 * @throws ServletException
	 */
	public static PagerModel selectPagerList(AnalyticsHistoryInfo param, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The constant where 1=1 lets each optional filter begin with "and".
			StringBuilder sql = new StringBuilder("select * from t_analyticsHistory where 1=1 ");
			appendWhere(sql, param);
			// Newest rows come first; limit takes the offset, then the row count.
			sql.append("order by id desc limit ?,? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// The limit placeholders follow the filter ones, so numbering continues from the count
			// bindWhere returns. With anaId 5 and a blank account, anaId is index 1, offset 2 and
			// pageSize 3.
			int paramIndex = bindWhere(stmt, param);
			stmt.setInt(++paramIndex, pm.getOffset());
			stmt.setInt(++paramIndex, pm.getPageSize());
			rs = stmt.executeQuery();
			List<AnalyticsHistoryInfo> list = new LinkedList<AnalyticsHistoryInfo>();
			while (rs.next()) {
				AnalyticsHistoryInfo info = new AnalyticsHistoryInfo();
				info.setId(rs.getInt("id"));
				info.setAnaId(rs.getInt("anaId"));
				info.setSql(rs.getString("sql"));
				info.setCreateAccount(rs.getString("createAccount"));
				list.add(info);
			}
			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// The total comes from a separate query on its own connection after this one is closed.
		// cacl then derives the page count; for example, 23 rows at 10 per page make 3 pages.
		pm.setTotal(selectPagerListCount(param));
		pm.cacl();
		return pm;
	}

	/**
	 * 分页查询的总条数（与selectPagerList条件一致）
	 * 
	 * @throws ServletException
	 */
	public static int selectPagerListCount(AnalyticsHistoryInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select count(*) c from t_analyticsHistory where 1=1 ");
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

	// appendWhere and bindWhere must test the same conditions in the same order.
	private static void appendWhere(StringBuilder sql, AnalyticsHistoryInfo param) {
		// An anaId of 0 or below, or a blank or null account, leaves that filter out.
		if (param.getAnaId() > 0) {
			sql.append(" and anaId=? ");
		}
		if (StringUtils.isNotBlank(param.getCreateAccount())) {
			sql.append(" and createAccount=? ");
		}
	}

	/**
	 * Returns how many placeholders were bound, which is also the last index used.
	 */
	private static int bindWhere(PreparedStatement stmt, AnalyticsHistoryInfo param) throws SQLException {
		int paramIndex = 0;
		if (param.getAnaId() > 0) {
			stmt.setInt(++paramIndex, param.getAnaId());
		}
		if (StringUtils.isNotBlank(param.getCreateAccount())) {
			stmt.setString(++paramIndex, param.getCreateAccount());
		}
		return paramIndex;
	}
}
