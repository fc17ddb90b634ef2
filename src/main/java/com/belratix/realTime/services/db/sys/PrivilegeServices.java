/*
 * Stores role-to-menu grants by parsing a comma list of menu ids and then replacing the role's
 * rows in t_privilege with one delete and one batch insert inside a single JDBC transaction. On
 * SQL failure it rolls back, and it always restores autocommit before the pooled connection is
 * closed.
 */
package com.belratix.realTime.services.db.sys;

import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.C3p0;
import com.belratix.realTime.services.db.CommonServices;
import com.belratix.realTime.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static data access for t_privilege (which menus/buttons a role may use).
 */
public class PrivilegeServices extends CommonServices {

	static Logger logger = Logger.getLogger(PrivilegeServices.class);

	/**
	 * Replaces the privileges of role roleId with the menu ids in the comma list ids (duplicates
	 * are stored once), in one transaction.
	 */
	public static boolean insert(String roleId, String ids, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		// Ids and roleId are parsed before any connection is opened, so a non-numeric value throws
		// NumberFormatException without touching the table.
		Set<Integer> mids = new LinkedHashSet<Integer>();
		if (StringUtils.isNotBlank(ids)) {
			for (String s : ids.split(",")) {
				if (StringUtils.isNotBlank(s)) {
					mids.add(Integer.valueOf(s.trim()));
				}
			}
		}
		int rid = Integer.valueOf(roleId.trim());
		String sql = "delete from t_privilege where rid=?";
		String sql2 = "insert into t_privilege (rid,mid) values (?,?)";
		try {
			conn = C3p0.getInstance().getConnection();
			// With autocommit off, the delete and the inserts commit together, or a rollback keeps
			// the old grants.
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, rid);
			stmt.executeUpdate();
			stmt.close();

			stmt = conn.prepareStatement(sql2);
			for (Integer mid : mids) {
				stmt.setInt(1, rid);
				stmt.setInt(2, mid);
				stmt.addBatch();
			}
			// A blank or empty id list skips the batch, so the role ends with no privileges at
			// all.
			if (!mids.isEmpty()) {
				stmt.executeBatch();
			}
			conn.commit();

			logInfo.setStatus(true);
			// The count is the number of distinct ids submitted, not the driver's batch results.
			logInfo.setSql(logInfo.getSql() + sql + ";" + sql2 + " count=" + mids.size() + ";");
			LogUtils.write(logInfo);
			return true;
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
			try {
				if (conn != null) {
					// Autocommit is restored because the connection goes back to the pool and the
					// next user expects the default.
					conn.setAutoCommit(true);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			closeAll(conn, stmt, null);
		}
	}

}
