/*
 * Stores and reads dashboard panels in t_panel, one static JDBC call per operation. Each call
 * takes its own pooled connection and releases it in finally. An inserted panel gets its generated
 * id back on the passed object, and reads list a dashboard's panels in ascending id order.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.db.bean.PanelInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * Static data access for t_panel, the panels placed on a dashboard (t_dashBoard).
 */
public class PanelServices extends CommonServices {

	static Logger logger = Logger.getLogger(PanelServices.class);

	/**
	 * 添加panel，自增ID写回info
	 * 
	 * @throws ServletException
	 */
	public static boolean insert(PanelInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int i = 0;
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("insert into t_panel (name,dashBoardId,chartId,html,style) values (?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getName());
			stmt.setInt(++i, info.getDashBoardId());
			stmt.setInt(++i, info.getChartId());
			stmt.setString(++i, info.getHtml());
			stmt.setString(++i, info.getStyle());
			int count = stmt.executeUpdate();
			// True follows one inserted row. Any other count leaves the try and throws, so the
			// method never returns false.
			if (count == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					// The id is copied only if the driver returned a generated key.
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
		throw new ServletException("创建panel失败！");
	}

	/**
	 * 修改panel样式
	 * 
	 * @throws ServletException
	 */
	public static boolean updateStyle(PanelInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Only style is written; name, chart, html and dashboard keep their stored values.
			stmt = conn.prepareStatement("update t_panel set style=? where id=?");
			stmt.setString(1, info.getStyle());
			stmt.setInt(2, info.getId());
			// Returns false when no row has that id.
			return stmt.executeUpdate() == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据ID删除panel
	 * 
	 * @throws ServletException
	 */
	public static boolean deleteById(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("delete from t_panel where id=?");
			stmt.setInt(1, id);
			// Matches on id alone and returns false when the id was not found.
			return stmt.executeUpdate() == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 看板首页：该看板的全部panel，按ID顺序
	 * 
	 * @throws ServletException
	 */
	public static List<PanelInfo> selectInitDashBoardIndex(int dashBoardId) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_panel where dashBoardId=? order by id");
			stmt.setInt(1, dashBoardId);
			// A dashboard without panels yields an empty list, not null.
			rs = stmt.executeQuery();
			List<PanelInfo> list = new LinkedList<PanelInfo>();
			while (rs.next()) {
				// All six columns map back into a PanelInfo: the five that insert writes plus id.
				PanelInfo info = new PanelInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setDashBoardId(rs.getInt("dashBoardId"));
				info.setChartId(rs.getInt("chartId"));
				info.setHtml(rs.getString("html"));
				info.setStyle(rs.getString("style"));
				list.add(info);
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
}
