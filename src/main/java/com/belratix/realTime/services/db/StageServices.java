/*
 * Reads and writes t_stage rows, stages that belong to an analytics id and a window id and form a
 * tree through p_stageid, each keeping its own SQL text and a field_seting string. Each method
 * takes a pooled connection from C3p0, runs one statement and releases everything through closeAll
 * in a finally block. Unlike the source type services, errors are printed and turned into a false,
 * null or empty result rather than thrown, so callers must check the return value. recursive walks
 * the parent links to fill an AnaTree, and getDsIdByStageID follows a stage's window_id into
 * t_window.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.db.bean.StageInfo;
import com.belratix.realTime.services.servlet.bean.AnaTree;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class StageServices extends CommonServices{
	static Logger logger = Logger.getLogger(StageServices.class);

	public static void main(String[] args) throws IOException, PropertyVetoException {
	}
	/**
	 * Inserts a stage and, when a row was written, copies the generated key into arg's id; returns
	 * true only for exactly one inserted row and false for any exception, including a failure to
	 * get a connection.
	 */
	public static boolean create(StageInfo arg){
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("insert into t_stage "
					+ "(analytics_id,"
					+ "window_id,"
					+ "name,"
					+ "p_stageid,`sql`,field_seting) values (?,?,?,?,?,?)");
			logger.error("sql="+ sql);
			// RETURN_GENERATED_KEYS is needed for getGeneratedKeys to return the new id.
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(1,arg.getAnalytics_id());
			stmt.setInt(2,arg.getWindow_id());
			stmt.setString(3,arg.getName());
			stmt.setInt(4,arg.getP_stageid());
			stmt.setString(5,arg.getSql());
			stmt.setString(6,arg.getField_seting());
			
			int count = stmt.executeUpdate();
			int autoId = 0;
			// 如果是1说明执行成功并返回自增ID
			if(count > 0){
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					autoId = rs.getInt(1);
					arg.setId(autoId);
				}
			}
			if (count == 1) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			closeAll(conn, stmt, rs);
		}
		return false;
	}

	/**
	 * Builds the subtree below p_stageid by mutation: each child of p_stageid in the given
	 * analytics and window becomes an AnaTree node holding id and name, the child list is attached
	 * to winAnaTree, and the method recurses into each child with its id as the new parent. The
	 * return value is always null; callers read the result from winAnaTree.
	 */
	public static List<StageInfo> recursive(AnaTree winAnaTree, int analyticsID,
			int window_id, int p_stageid,int selectStageID) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<AnaTree> children = new LinkedList<AnaTree>();
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_stage where analytics_id=? and window_id=? "
					+ "and p_stageid=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, analyticsID);
			stmt.setInt(2, window_id);
			stmt.setInt(3, p_stageid);
			rs = stmt.executeQuery();
			while( rs.next()){
				AnaTree info = new AnaTree();
				info.setId(rs.getString("id"));
				info.setName(rs.getString("name"));
				children.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			closeAll(conn, stmt, rs);
		}
		// The connection was already closed in finally, so only one pooled connection is held at
		// any depth. A query error leaves children empty, which ends this branch.
		if (children.size() > 0) {
			for (int i = 0; i < children.size(); i++) {
				winAnaTree.setChildren(children);
				AnaTree item = children.get(i);
				// Example: with selectStageID 42, the node whose id text is "42" gets halfCheck
				// set; ids are parsed back from the strings read from the id column.
				if(Integer.valueOf(item.getId()) == selectStageID){
					item.setHalfCheck(true);
				}
				// Depth first: each child's whole subtree is filled before the next sibling is
				// visited.
				recursive(item, analyticsID, window_id, Integer.valueOf(item.getId()),selectStageID);
			}
		}else {
			return null;
		}
		return null;
	}

	/**
	 * Returns the full row, or null when no row has that id or any exception occurs.
	 */
	public static StageInfo selectById(int id) {
		Connection conn = null;
		PreparedStatement stmt = null;
		StageInfo info = new StageInfo();
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_stage"
					+ " where id=?");
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if(!rs.next()){
				return null;
			}
			info.setId(rs.getInt("id"));
			info.setAnalytics_id(rs.getInt("analytics_id"));
			info.setWindow_id(rs.getInt("window_id"));
			info.setName(rs.getString("name"));
			info.setSql(rs.getString("sql"));
			info.setP_stageid(rs.getInt("p_stageid"));
			info.setField_seting(rs.getString("field_seting"));
			return info;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			closeAll(conn, stmt, rs);
		}
		return null;
	}

	/**
	 * Lists stages of a window with only id and name filled. p_stageid 0 means no parent filter,
	 * e.g. (3, 0) binds only 3, while (3, 8) adds "and p_stageid=?" and binds 3 then 8. Returns
	 * null on an error and an empty list when nothing matches.
	 */
	public static List<StageInfo> selectList(int window_id, int p_stageid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_stage where 1=1 and window_id=? ");
			if (p_stageid > 0) {
				sql.append("and p_stageid=?");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// The binds here must line up with the placeholders appended above.
			if (p_stageid == 0) {
				stmt.setInt(1,window_id);
			}else {
				stmt.setInt(1,window_id);
				stmt.setInt(2,p_stageid);
			}
			logger.error("sql=" + sql);
			rs = stmt.executeQuery();
			List<StageInfo> list = new LinkedList<StageInfo>();
			while( rs.next()){
				StageInfo ds = new StageInfo();
				ds.setId(rs.getInt("id"));
				ds.setName(rs.getString("name"));
				list.add(ds);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			closeAll(conn, stmt, rs);
		}
		return null;
	}

	/**
	 * Collects the ids of the direct children of stageId; unlike the other methods it is an
	 * instance method. Both no children and an error give an empty list.
	 */
	public ArrayList<Integer> getArray(int stageId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Integer> array = new ArrayList<Integer>();
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_stage where 1=1 and p_stageid=? ");
			stmt.setInt(1, stageId);
			rs = stmt.executeQuery();
			while(rs.next()){
				array.add(rs.getInt("id"));
			}
			return array;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			closeAll(conn, stmt, rs);
		}
		return array;
	}

	/**
	 * True only when exactly one row was deleted; a missing id or any exception gives false.
	 */
	public static boolean deleteStageById(int id) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("delete from t_stage where id=?");
			stmt.setInt(1,id);
			
			int count = stmt.executeUpdate();
			
			if (count != 1) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			closeAll(conn, stmt, rs);
		}
		return true;
	}

	public static boolean updateStageById(int id) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("update t_stage "
					+ "set  where id=?");
			stmt.setInt(1,id);
			
			int count = stmt.executeUpdate();
			
			if (count != 1) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			closeAll(conn, stmt, rs);
		}
		return true;
	}

	/**
	 * Overwrites every column of the row with stage's id; true only when exactly one row changed.
	 */
	public static boolean update(StageInfo stage) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("update t_stage set "
					+ "analytics_id=?,"
					+ "window_id=?,"
					+ "name=?,"
					+ "p_stageid=?,"
					+ "`sql`=?,"
					+ "field_seting=?"
					+ " where id=?");
			stmt.setInt(1,stage.getAnalytics_id());
			stmt.setInt(2,stage.getWindow_id());
			stmt.setString(3,stage.getName());
			stmt.setInt(4,stage.getP_stageid());
			stmt.setString(5,stage.getSql());
			stmt.setString(6,stage.getField_seting());
			stmt.setInt(7,stage.getId());
			
			int count = stmt.executeUpdate();
			
			if (count != 1) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			closeAll(conn, stmt, rs);
		}
		return true;
	}

	/**
	 * Same full-row lookup as selectById, with the SQL logged; null when nothing matches or on
	 * error.
	 */
	public static StageInfo selectStageById(int id) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_stage where 1=1 and id=? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1,id);
			logger.error("sql=" + sql);
			rs = stmt.executeQuery();
			StageInfo stage = new StageInfo();
			if(!rs.next()){
				return null;
			}
			stage.setId(rs.getInt("id"));
			stage.setAnalytics_id(rs.getInt("analytics_id"));
			stage.setWindow_id(rs.getInt("window_id"));
			stage.setName(rs.getString("name"));
			stage.setP_stageid(rs.getInt("p_stageid"));
			stage.setSql(rs.getString("sql"));
			stage.setField_seting(rs.getString("field_seting"));
			return stage;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			closeAll(conn, stmt, rs);
		}
		return null;
	}

	/**
	 * Replaces only field_seting of the stage with jsonStr, without checking its content; true
	 * only when exactly one row changed.
	 */
	public static boolean updateStageById(int stageId, String jsonStr) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			stmt = conn.prepareStatement("update t_stage t  set t.field_seting =? where t.id = ? ");
			stmt.setString(1,jsonStr);
			stmt.setInt(2, stageId);
			int count = stmt.executeUpdate();
			if (count != 1) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			closeAll(conn, stmt, rs);
		}
		return true;
	}

	/**
	 * Joins the stage to its window and returns that window's dsid; null when the stage is missing
	 * or an error occurs, and 0 when dsid is SQL NULL because getInt maps NULL to 0.
	 */
	public static Integer getDsIdByStageID(int stageId) {
		Connection conn = null;
		Statement stmt  = null;
		ResultSet rs = null;
		Integer dsid = null;
		try {
			StringBuilder sql = new StringBuilder("select t2.dsid from ");
			sql.append("t_stage as t1 ,t_window  as t2  where t1.window_id = t2.id ");
			sql.append(" and t1.id = " + stageId);
			conn = C3p0.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql.toString());
			if(!rs.next()){
				return dsid;
			}
			dsid = rs.getInt("dsid");
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			closeAll(conn, stmt, rs);
		}
		return dsid;
	}
}
