/*
 * Reads and clears t_triggerHistory rows for one trigger id. Paging first loads one page, newest
 * triggerDateTime first. It then calls selectPagerListCount with the same param for the total, on
 * a second connection. Deleting removes every history row of a trigger and logs how many were
 * removed.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.bean.TriggerHistoryInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * 告警历史：firings of a trigger, table t_triggerHistory.
 */
public class TriggerHistoryServices extends CommonServices {
	static Logger logger = Logger.getLogger(TriggerHistoryServices.class);

	/**
	 * 分页查询一个告警的历史
	 * @param param triggerId is the filter
	 * @param pm
	 * @return
	 * @throws ServletException
	 */
	public static PagerModel selectPagerList(TriggerHistoryInfo param, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_triggerHistory where triggerId=? ");
			// id desc breaks ties between rows sharing a triggerDateTime, so page borders stay
			// stable between requests.
			sql.append("order by triggerDateTime desc,id desc limit ?,?");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			// The three parameters are bound in fixed order: triggerId at 1, offset at 2, pageSize
			// at 3.
			paramIndex++;stmt.setInt(paramIndex, param.getTriggerId());
			paramIndex++;stmt.setInt(paramIndex, pm.getOffset());
			paramIndex++;stmt.setInt(paramIndex, pm.getPageSize());
			rs = stmt.executeQuery();
			List<TriggerHistoryInfo> list = new LinkedList<TriggerHistoryInfo>();
			while (rs.next()) {
				TriggerHistoryInfo info = new TriggerHistoryInfo();
				info.setId(rs.getInt("id"));
				info.setTriggerId(rs.getInt("triggerId"));
				// triggerDateTime is kept as the string the driver returns.
				info.setTriggerDateTime(rs.getString("triggerDateTime"));
				list.add(info);
			}
			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// The count runs after the page connection is closed; cacl follows once the list and total
		// are both set.
		pm.setTotal(selectPagerListCount(param));
		pm.cacl();
		return pm;
	}

	/**
	 * 分页总数
	 * @param param
	 * @return
	 * @throws ServletException
	 */
	public static int selectPagerListCount(TriggerHistoryInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select count(*) c from t_triggerHistory where triggerId=?");
			stmt.setInt(1, param.getTriggerId());
			rs = stmt.executeQuery();
			// One count row is expected; 0 is returned if none comes back.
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
	 * 删除一个告警的全部历史
	 * @param triggerId t_trigger.id (not the history row id)
	 * @return true when the delete ran, also when the trigger had no history
	 * @throws ServletException
	 */
	public static boolean deleteById(int triggerId) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("delete from t_triggerHistory where triggerId=?");
			stmt.setInt(1, triggerId);
			// The affected row count is only logged and does not change the result.
			int count = stmt.executeUpdate();
			logger.info("t_triggerHistory deleted " + count + " rows of trigger " + triggerId);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
}
