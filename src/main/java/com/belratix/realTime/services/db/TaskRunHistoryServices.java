/*
 * Pages through t_run_info, the run records of one task: selectPagerList fills the PagerModel with
 * one page of rows, newest period first, then stores the total from selectPagerListCount and calls
 * cacl on the model. Both queries filter only by task_id and use separate pooled connections;
 * failures are printed and rethrown as ServletException.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.bean.TaskHistoryInfo;
import com.belratix.realTime.services.util.SystemProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

public class TaskRunHistoryServices extends CommonServices {

	static Logger logger = Logger.getLogger(TaskRunHistoryServices.class);

	/**
	 * Manual check: loads properties and the pool, then prints the first page for task 39 using
	 * the PagerModel's own offset and page size.
	 */
	public static void main(String[] args) throws Exception {
		SystemProperties.getInstance().load();

		C3p0.getInstance().init();
		PagerModel pm = new PagerModel();
		TaskHistoryInfo pp = new TaskHistoryInfo();
		pp.setTask_id(39);
		pm = selectPagerList(pp, pm);
		System.out.println(pm.getList().size());
		System.out.println(pm.getList());
	}

	/**
	 * Example: offset 20 and page size 10 give "limit 20,10", the 21st to 30th runs by descending
	 * period. If the page query fails, the count and cacl are never reached.
	 */
	public static PagerModel selectPagerList(TaskHistoryInfo p, PagerModel pm) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_run_info t where 1=1 and task_id=? ");

			sql.append(" order by period desc limit ?,? ");

			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());

			// Pre-increment binds indexes 1, 2 and 3 in placeholder order; a filter added before
			// the limit needs its bind inserted at the matching position.
			int paramIndex = 0;
			stmt.setInt(++paramIndex, p.getTask_id());
			stmt.setInt(++paramIndex, pm.getOffset());
			stmt.setInt(++paramIndex, pm.getPageSize());

			rs = stmt.executeQuery();
			List<TaskHistoryInfo> list = new LinkedList<TaskHistoryInfo>();
			while (rs.next()) {
				TaskHistoryInfo info = new TaskHistoryInfo();
				info.setTask_id(rs.getInt("task_id"));
				info.setPeriod(rs.getString("period"));
				info.setStatus(rs.getString("status"));
				info.setStarttime(rs.getString("starttime"));
				info.setStoptime(rs.getString("stoptime"));
				info.setOutputPathPos(rs.getString("outputPathPos"));
				info.setLogInfo(rs.getString("logInfo"));
				list.add(info);
			}
			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}

		// The total is counted after the page connection is closed, and cacl runs only once both
		// list and total are set.
		pm.setTotal(selectPagerListCount(p));
		pm.cacl();

		return pm;
	}

	public static int selectPagerListCount(TaskHistoryInfo p) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select count(*) c from t_run_info where 1=1 and task_id=?");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			stmt.setInt(++paramIndex, p.getTask_id());

			rs = stmt.executeQuery();
			// Returns 0 if the count query yields no row.
			if (!rs.next()) {
				return 0;
			}
			int count = rs.getInt("c");
			return count;

		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
}
