package com.belratix.realTime.services.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Base class of the static data-access services: holds the JDBC clean-up used in their finally blocks.
 */
public class CommonServices {

	static Logger logger = Logger.getLogger(CommonServices.class);

	/**
	 * Closes rs, stmt and conn in that order; each may be null. Closing a pooled connection returns it
	 * to the pool. Errors are logged, never thrown.
	 */
	public static void closeAll(Connection conn, Statement stmt, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.error("close ResultSet", e);
			}
		}
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				logger.error("close Statement", e);
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.error("close Connection", e);
			}
		}
	}

}
