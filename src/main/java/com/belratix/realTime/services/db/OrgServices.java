/*
 * Static data-access helpers for the t_org table, plus one count over t_analytics, mapping rows to
 * and from ProjectInfo. Each method gets its own connection from C3p0.getInstance() and runs one
 * prepared statement. It then passes connection, statement and result set to the inherited
 * closeAll in a finally block, so no state is shared between calls. Failures are caught and turned
 * into sentinel results rather than thrown: false for writes, 0 or -1 for numbers, and null or an
 * empty list for reads.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.db.bean.ProjectInfo;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class OrgServices extends CommonServices {
	static Logger logger = Logger.getLogger(OrgServices.class);
	
	public static void main(String[] args) throws IOException, PropertyVetoException {
	}
	
	
	/**
	 * Inserts one row with the given name and the current time, asking the driver for generated
	 * keys so the new id can be written back into projectInfo. It returns true only when exactly
	 * one row was inserted; any exception is printed and gives false.
	 */
	public static boolean create(ProjectInfo projectInfo) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("insert into t_org (name,createTime) values (?,?)",Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, projectInfo.getName());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			int count = stmt.executeUpdate();
			logger.error("count=" + count);
			if(count > 0){
				// Keys are read only after a row was inserted; if no key row comes back, the id on
				// projectInfo stays as it was.
				rs = stmt.getGeneratedKeys();  
				if(rs.next())
                {
                   int autoId=rs.getInt(1);  
                   projectInfo.setId(autoId);
                }
			}
			return count == 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * Counts t_analytics rows with a matching dsID. An empty result and an exception both return
	 * 0, so a failure looks the same as a real zero.
	 */
	public static int countDsID(int dsID){
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select count(*) c from t_analytics where dsID=? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, dsID);
			logger.error("sql=" + sql);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			int count = rs.getInt("c");
			logger.error("count=" + count);
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			closeAll(conn, stmt, rs);
		}
		
	}

	/**
	 * Renames the t_org row whose id matches projectInfo; true means exactly one row changed. It
	 * reads generated keys as create does, and if a key row comes back it copies that value into
	 * the id.
	 */
	public static boolean update(ProjectInfo projectInfo) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("update t_org set name=? where id=?",Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, projectInfo.getName());
			stmt.setInt(2, projectInfo.getId());
			int count = stmt.executeUpdate();
			if(count > 0){
				rs = stmt.getGeneratedKeys();  
				if(rs.next())
                {
                   int autoId=rs.getInt(1);  
                   projectInfo.setId(autoId);
                }
			}
			return count == 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * Returns the id of the first t_org row with this path; -1 stands for both no match and an
	 * exception.
	 */
	public static int selectByPath(String path) {
		logger.error("id=" + path);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select id from t_org where path=?");
			stmt.setString(1, path);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt("id");
			}
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	
	/**
	 * Builds a ProjectInfo from id, name and createTime of the matching row, or returns null when
	 * none matches or the query fails.
	 */
	public static ProjectInfo selectByID(int id) {
		logger.error("id=" + id);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_org where id=?");
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				ProjectInfo projectInfo = new ProjectInfo();
				projectInfo.setId(rs.getInt("id"));
				projectInfo.setName(rs.getString("name"));
				projectInfo.setCreateTime(rs.getString("createTime"));
				return projectInfo;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * Collects every t_org row of the given type, in the order the database returns them.
	 */
	public static List<ProjectInfo> selectList(String type){
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProjectInfo> list = new LinkedList<ProjectInfo>();
		try {
			
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_org where type=?");
			stmt.setString(1, type);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProjectInfo org = new ProjectInfo();
				org.setId(rs.getInt("id"));
				org.setName(rs.getString("name"));
				org.setCreateTime(rs.getString("createTime"));
				list.add(org);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeAll(conn, stmt, rs);
		}
		// Reached only after an exception, so a failure part-way through yields an empty list
		// rather than the rows read so far.
		return Collections.EMPTY_LIST;
		
	}
	

	
	
	
	
}
