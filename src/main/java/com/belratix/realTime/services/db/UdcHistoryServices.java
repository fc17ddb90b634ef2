/*
 * Reads and writes rows of the t_udcHistory table through JDBC. Each method borrows a connection
 * from C3p0, runs one parameterised statement, and releases everything through
 * CommonServices.closeAll in a finally block. insert copies a UdcInfo into a new history row and
 * fails unless exactly one row was written. The two lookups map a row into an UdcHistoryInfo, or
 * return null when no row matches. Any exception is rethrown wrapped in a ServletException.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.UdcHistoryInfo;
import com.belratix.realTime.services.db.bean.UdcInfo;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

public class UdcHistoryServices extends CommonServices{
	static Logger logger = Logger.getLogger(UdcHistoryServices.class);
	public static void main(String[] args) throws IOException, PropertyVetoException {
	}
	/**
	 * Returns true on success and throws otherwise, so callers never see false; udcInfo and
	 * logInfo must be non-null because their getters are called.
	 */
	public static boolean insert(UdcInfo udcInfo, LogInfo logInfo) throws ServletException{
		logger.info(udcInfo);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Parameter index starts at 0 and is pre-incremented, so the first bind goes to 1; the
		// order of the setX calls must match the column list exactly.
		int i = 0;
		int count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("insert into t_udcHistory (");
			sql.append("id");
			sql.append(",type");
			sql.append(",name");
			sql.append(",remark");
			sql.append(",version");
			sql.append(",filePath");
			sql.append(",mainFile");
			sql.append(",udcClassName");
			sql.append(",status");
			sql.append(",params");
			sql.append(",createAccount");
			sql.append(",createtime");
			sql.append(")");
			sql.append(" values (");
			sql.append("?");
			sql.append(",?");
			sql.append(",?");
			sql.append(",?");
			sql.append(",?");
			sql.append(",?");
			sql.append(",?");
			sql.append(",?");
			sql.append(",?");
			sql.append(",?");
			sql.append(",?");
			// createtime is set by the database's now() rather than bound, so twelve columns take
			// only eleven placeholders.
			sql.append(",now()");
			sql.append(")");
			logger.error("sql="+sql);
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			// The history row takes the UDC's own id, so several rows can share one id and differ
			// only by createtime, which selectVersionById relies on.
			stmt.setInt(++i, udcInfo.getId()); 
			stmt.setString(++i, udcInfo.getType()); 
			stmt.setString(++i, udcInfo.getName());
			stmt.setString(++i, udcInfo.getRemark());
			stmt.setString(++i, udcInfo.getVersion());
			stmt.setString(++i, udcInfo.getFilePath());
			stmt.setString(++i, udcInfo.getMainFile());
			stmt.setString(++i, udcInfo.getUdcClassName());
			stmt.setString(++i, udcInfo.getStatus());
			stmt.setString(++i, udcInfo.getParams());
			stmt.setString(++i, udcInfo.getCreateAccount());
			count = stmt.executeUpdate();
			// Appends to the SQL text already held in logInfo; if getSql() returns null, Java
			// string concatenation turns it into the prefix "null".
			logInfo.setSql(logInfo.getSql()+sql.toString()+" count="+count+";");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			CommonServices.closeAll(conn, stmt, rs);
		}
		// Checked after finally, so the connection is already closed when this throws; a count of
		// 0 ends in an exception here.
		if(count!=1){
			throw new ServletException("创建自定义历史表失败！");
		}
		return true;
	}
	
	

	/**
	 * id is bound as a string, although the column is read back with getInt; only the first
	 * matching row is mapped, and createAccount and createtime are not read.
	 */
	public static UdcHistoryInfo selectById(String id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("select * from t_udcHistory where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, id);
			// Built before the query runs and simply discarded when no row matches.
			UdcHistoryInfo udcHistoryInfo = new UdcHistoryInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				udcHistoryInfo.setId(rs.getInt("id"));
				udcHistoryInfo.setName(rs.getString("name"));
				udcHistoryInfo.setVersion(rs.getString("version"));
				udcHistoryInfo.setStatus(rs.getString("status"));
				udcHistoryInfo.setUdcClassName(rs.getString("udcClassName"));
				udcHistoryInfo.setType(rs.getString("type"));
				udcHistoryInfo.setRemark(rs.getString("remark"));
				udcHistoryInfo.setMainFile(rs.getString("mainFile"));
				udcHistoryInfo.setFilePath(rs.getString("filePath"));
				udcHistoryInfo.setParams(rs.getString("params"));
				return udcHistoryInfo;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			// Runs before either return value reaches the caller, so the ResultSet must be fully
			// read by then.
			CommonServices.closeAll(conn, stmt, rs);
		}
	}
	/**
	 * The same id fills both placeholders; the subquery finds that id's latest createtime, and if
	 * two rows tie, whichever the database returns first is used.
	 */
	public static UdcHistoryInfo selectVersionById(String id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("SELECT * FROM t_udcHistory WHERE id = ? AND createtime =(SELECT MAX(createtime) FROM t_udcHistory WHERE id = ? )");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, id);
			stmt.setString(2, id);
			UdcHistoryInfo udcHistoryInfo = new UdcHistoryInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				logger.error("有数据啦！！！=="+rs.getString("version"));
				// Only id, name, version and status are filled here; the other fields keep
				// UdcHistoryInfo's defaults.
				udcHistoryInfo.setId(rs.getInt("id"));
				udcHistoryInfo.setName(rs.getString("name"));
				udcHistoryInfo.setVersion(rs.getString("version"));
				udcHistoryInfo.setStatus(rs.getString("status"));
				return udcHistoryInfo;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			CommonServices.closeAll(conn, stmt, rs);
		}
	}
	
}
