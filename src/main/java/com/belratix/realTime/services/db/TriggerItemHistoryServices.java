/*
 * Loads rows of t_triggerItemHistory into TriggerItemHistoryInfo beans over JDBC. selectById looks
 * up one row by key, and selectList returns the rows for one trigger firing in id order. Both
 * methods take a pooled connection from C3p0, bind their parameters on a prepared statement, map
 * each row with readRes and pass every handle to closeAll in a finally block. Any failure is
 * printed and then rethrown wrapped in ServletException.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.db.bean.TriggerItemHistoryInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * 触发项历史：the monitors that fired in one trigger firing, table t_triggerItemHistory.
 */
public class TriggerItemHistoryServices extends CommonServices {
	static Logger logger = Logger.getLogger(TriggerItemHistoryServices.class);

	/**
	 * 根据ID查询
	 * @param id
	 * @return null when there is no such row
	 * @throws ServletException
	 */
	public static TriggerItemHistoryInfo selectById(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_triggerItemHistory where id=?");
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			// Only the first row is mapped, so any further rows with the same id are ignored.
			if (rs.next()) {
				return readRes(rs);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			// This runs on both the return and the exception path, so handles that were not yet
			// assigned when an earlier step threw arrive here as null.
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 查询一次告警触发的全部触发项
	 * @param param triggerId and triggerDateTime ("yyyy-MM-dd HH:mm:ss") are the filters
	 * @return
	 * @throws ServletException
	 */
	public static List<TriggerItemHistoryInfo> selectList(TriggerItemHistoryInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_triggerItemHistory where triggerId=? and triggerDateTime=? order by id");
			// A null param throws NullPointerException here, and the catch wraps it like a
			// database error. A null field binds SQL NULL, and an equality with NULL matches no
			// row, so the list comes back empty rather than null.
			stmt.setString(1, param.getTriggerId());
			stmt.setString(2, param.getTriggerDateTime());
			rs = stmt.executeQuery();
			List<TriggerItemHistoryInfo> list = new LinkedList<TriggerItemHistoryInfo>();
			while (rs.next()) {
				list.add(readRes(rs));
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
	 * Reads six columns by name, so a renamed column throws SQLException into the caller's catch;
	 * getInt yields 0 when id is SQL NULL.
	 */
	private static TriggerItemHistoryInfo readRes(ResultSet rs) throws SQLException {
		TriggerItemHistoryInfo info = new TriggerItemHistoryInfo();
		info.setId(rs.getInt("id"));
		info.setTriggerId(rs.getString("triggerId"));
		info.setTriggerDateTime(rs.getString("triggerDateTime"));
		info.setMonitorId(rs.getString("monitorId"));
		info.setType(rs.getString("type"));
		info.setLastCond(rs.getString("lastCond"));
		return info;
	}
}
