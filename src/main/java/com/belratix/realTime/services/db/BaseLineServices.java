package com.belratix.realTime.services.db;

import com.belratix.realTime.services.db.bean.BaseLineInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * 动态基线：baselines referenced by trigger strategies, table t_baseLine.
 */
public class BaseLineServices extends CommonServices {
	static Logger logger = Logger.getLogger(BaseLineServices.class);

	/**
	 * 根据ID查询
	 * @param id t_baseLine.id as sent by the trigger form ("jixian")
	 * @return null when there is no such row
	 * @throws ServletException
	 */
	public static BaseLineInfo selectById(String id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_baseLine where id=?");
			stmt.setString(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				BaseLineInfo info = new BaseLineInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setIndex(rs.getString("index"));
				info.setType(rs.getString("type"));
				info.setGranular(rs.getString("granular"));
				return info;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
}
