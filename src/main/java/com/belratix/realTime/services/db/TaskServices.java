/*
 * Reads and writes rows of the t_task table with JDBC statements on connections taken from the
 * C3p0 pool, and relays task online, offline, manual-run and analysis requests to a back end over
 * a socket bus. Each database method opens its own connection and binds parameters by a running
 * index. It releases connection, statement and result set through closeAll in a finally block, and
 * wraps caught exceptions in a ServletException. The bus methods put a JSON request tagged with a
 * new msg_id on Client.clientHandler.msgQueue, then poll receiveMsg for a reply under that msg_id,
 * sleeping between checks and failing with a timeout once the tries run out. changeOnLine joins
 * both paths: for tasks with periodType "second", the bus must answer with status 0 before
 * changeOnLine0 writes the new onLine value.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.DataCache;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.AnalyticsInfo;
import com.belratix.realTime.services.db.bean.AnalyticsResultInfo;
import com.belratix.realTime.services.db.bean.DatasourceInfo;
import com.belratix.realTime.services.db.bean.TaskInfo;
import com.belratix.realTime.services.socket.Client;
import com.belratix.realTime.services.socket.msg.HeadMsg;
import com.belratix.realTime.services.util.SystemProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TaskServices extends CommonServices {

	static Logger logger = Logger.getLogger(TaskServices.class);

	/**
	 * Manual entry point. It loads SystemProperties and initialises the pool first, because every
	 * method here takes its connection from C3p0, then inserts one sample alert task for data
	 * source 123.
	 */
	public static void main(String[] args) throws Exception {
		SystemProperties.getInstance().load();
		C3p0.getInstance().init();
		TaskInfo taskInfo = new TaskInfo();
		taskInfo.setDsId(String.valueOf(123));
		taskInfo.setName("告警的任务");
		taskInfo.setType("alert");
		taskInfo.setStatus("init");
		taskInfo.setCreateUid(1);
		taskInfo.setCreateUsername("1");
		taskInfo.setPeriodType("minute");
		taskInfo.setCron("* * * * *");
		taskInfo.setScheduled("1");
		taskInfo.setPriority("high");
		taskInfo.setOnLine("on");
		insert(taskInfo);
	}

	public static PagerModel selectPagerList(TaskInfo p, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The period column is the latest t_run_info period for the task, picked by the order
			// by desc limit 1 subquery, and is null for a task that has never run.
			StringBuilder sql = new StringBuilder(
					"select t.id,t.name,t.type,t.onLine,t.status,(SELECT r.period FROM t_run_info r where r.task_id=t.id order by r.period desc limit 1) period from t_task t where 1=1 and t.type in ('dataSource','analysis') ");
			if (StringUtils.isNotBlank(p.getName())) {
				sql.append(" and name like ? ");
			}
			if (StringUtils.isNotBlank(p.getOnLine())) {
				sql.append(" and onLine=? ");
			}
			sql.append(" and createUid=? ");
			sql.append("order by id desc limit ?,? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// The bindings must follow the same conditions and order as the appends above. With
			// name "abc" and a blank onLine, placeholder 1 gets "%abc%", 2 gets createUid, 3 the
			// offset and 4 the page size. A new filter has to be added in both places, and in
			// selectPagerListCount too, or the page and the total disagree.
			int paramIndex = 0;
			if (StringUtils.isNotBlank(p.getName())) {
				stmt.setString(++paramIndex, new StringBuilder("%").append(p.getName()).append("%").toString());
			}
			if (StringUtils.isNotBlank(p.getOnLine())) {
				stmt.setString(++paramIndex, p.getOnLine());
			}
			stmt.setInt(++paramIndex, p.getCreateUid());
			stmt.setInt(++paramIndex, pm.getOffset());
			stmt.setInt(++paramIndex, pm.getPageSize());
			logger.error(new StringBuilder("sql.toString()=").append(sql.toString()).toString());
			rs = stmt.executeQuery();
			List<TaskInfo> list = new LinkedList<TaskInfo>();
			while (rs.next()) {
				TaskInfo info = new TaskInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setType(rs.getString("type"));
				info.setOnLine(rs.getString("onLine"));
				info.setStatus(rs.getString("status"));
				info.setPeriod(rs.getString("period"));

				// typeText comes from the DataCache.taskType map. Status or onLine values outside
				// the listed ones leave their text unset. A null status or onLine column throws
				// here and surfaces as a ServletException from the catch below.
				info.setTypeText(DataCache.taskType.get(info.getType()));
				if (info.getStatus().equals("init")
						|| info.getStatus().equals("add")) {
					info.setStatusText("新增");
				} else if (info.getStatus().equals("running")) {
					info.setStatusText("运行中");
				} else if (info.getStatus().equals("stoped")) {
					info.setStatusText("已停止");
				}
				if (info.getOnLine().equals("on")) {
					info.setOnLineText("已上线");
				} else if (info.getOnLine().equals("off")) {
					info.setOnLineText("已下线");
				} else if (info.getOnLine().equals("add")) {
					info.setOnLineText("新增");
				}
				list.add(info);
			}
			pm.setList(list);
			// The total comes from a separate query on its own connection, opened while this one
			// is still held. Its where clause mirrors the one above, but it has no paging.
			pm.setTotal(selectPagerListCount(p));
			pm.cacl();
			return pm;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Counts the same rows that selectPagerList pages through, building an identical where clause
	 * so the two agree. Returns 0 if no row is read.
	 */
	public static int selectPagerListCount(TaskInfo p) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder(
					"select count(*) c from t_task t where 1=1 and t.type in ('dataSource','analysis') ");
			if (StringUtils.isNotBlank(p.getName())) {
				sql.append("and name like ? ");
			}
			if (StringUtils.isNotBlank(p.getOnLine())) {
				sql.append(" and onLine=? ");
			}
			sql.append(" and createUid=? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(p.getName())) {
				stmt.setString(++paramIndex, new StringBuilder("%").append(p.getName()).append("%").toString());
			}
			if (StringUtils.isNotBlank(p.getOnLine())) {
				stmt.setString(++paramIndex, p.getOnLine());
			}
			stmt.setInt(++paramIndex, p.getCreateUid());
			logger.error(new StringBuilder("sql.toString()=").append(sql.toString()).toString());
			rs = stmt.executeQuery();
			// Only the first row is read. Returning inside the loop still passes through finally,
			// so closeAll runs.
			while (rs.next()) {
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
	 * Inserts a new task and writes the generated key back into info's id so the caller can use
	 * it. The cron is trimmed first, and createTime comes from the database clock through now().
	 * Any row count other than one throws.
	 */
	public static boolean insert(TaskInfo info) throws ServletException {
		if (StringUtils.isNotBlank(info.getCron())) {
			info.setCron(info.getCron().trim());
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		int count = 0;
		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder(
					"insert into t_task (pid,dsId,groupId,triggerId,name,type,scheduled,periodType,cron,priority,onLine,status,createUid,createUsername,createTime,remark) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),?)");
			logger.error(new StringBuilder("sql=").append(sql).toString());
			// RETURN_GENERATED_KEYS is what lets getGeneratedKeys below return the new id; without
			// it the id could not be read back.
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			// Fifteen parameters, bound in the column order of the insert list. Reordering either
			// one without the other writes values into the wrong columns.
			stmt.setString(++i, info.getPid());
			stmt.setString(++i, info.getDsId());
			stmt.setInt(++i, info.getGroupId());
			stmt.setInt(++i, info.getTriggerId());
			stmt.setString(++i, info.getName());
			stmt.setString(++i, info.getType());
			stmt.setString(++i, info.getScheduled());
			stmt.setString(++i, info.getPeriodType());
			stmt.setString(++i, info.getCron());
			stmt.setString(++i, info.getPriority());
			stmt.setString(++i, info.getOnLine());
			stmt.setString(++i, info.getStatus());
			stmt.setInt(++i, info.getCreateUid());
			stmt.setString(++i, info.getCreateUsername());
			stmt.setString(++i, info.getRemark());
			count = stmt.executeUpdate();
			if (count == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					int autoId = rs.getInt(1);
					info.setId(autoId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// Checked after the finally block, so closeAll has already run when the failure is raised.
		if (count != 1) {
			throw new ServletException("创建任务失败！");
		}
		return true;
	}

	/**
	 * Overwrites every editable column of the task matched by info's id. The current row is looked
	 * up by info's id and type through selectById, so a type that differs from the stored one
	 * reads as not found. A task whose stored onLine is "on" is refused with an unchecked
	 * RuntimeException, so callers must take it offline first. Returns false when the update
	 * touches any number of rows other than one.
	 */
	public static boolean update(TaskInfo info) throws ServletException {
		TaskInfo current = selectById(info);
		if (current == null) {
			throw new ServletException("查询不到任务！");
		}
		if (current.getOnLine().equals("on")) {
			throw new RuntimeException("任务已上线，请先下线才能修改！");
		}
		if (StringUtils.isNotBlank(info.getCron())) {
			info.setCron(info.getCron().trim());
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder(
					"update t_task set pid=?,dsId=?,groupId=?,triggerId=?,name=?,type=?,scheduled=?,periodType=?,cron=?,priority=?,onLine=?,status=? where id=?");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getPid());
			stmt.setString(++i, info.getDsId());
			stmt.setInt(++i, info.getGroupId());
			stmt.setInt(++i, info.getTriggerId());
			stmt.setString(++i, info.getName());
			stmt.setString(++i, info.getType());
			stmt.setString(++i, info.getScheduled());
			stmt.setString(++i, info.getPeriodType());
			stmt.setString(++i, info.getCron());
			stmt.setString(++i, info.getPriority());
			stmt.setString(++i, info.getOnLine());
			stmt.setString(++i, info.getStatus());
			stmt.setInt(++i, info.getId());
			int count = stmt.executeUpdate();
			if (count != 1) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return true;
	}

	/**
	 * Copies periodType, cron and priority onto the alert task tied to info's dsId. Every alert
	 * row with that dsId is updated. The call throws unless exactly one row changed, so both zero
	 * and several matching tasks end in an exception.
	 */
	public static boolean updateByDsid(TaskInfo info) throws ServletException {
		if (StringUtils.isNotBlank(info.getCron())) {
			info.setCron(info.getCron().trim());
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		int count = 0;
		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder(
					"update t_task set periodType=?,cron=?,priority=? where dsId=? and type='alert'");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getPeriodType());
			stmt.setString(++i, info.getCron());
			stmt.setString(++i, info.getPriority());
			stmt.setString(++i, info.getDsId());
			count = stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		if (count != 1) {
			throw new ServletException("更新告警的任务失败！");
		}
		return true;
	}

	/**
	 * Looks up the alert task whose dsId column equals the given triggerId. Returns a TaskInfo
	 * carrying only its id, or null when there is none; if several rows match, the first one
	 * returned wins.
	 */
	public static TaskInfo selectTriggerTask(int triggerId) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_task where dsId=? and `type`='alert'");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, triggerId);
			TaskInfo info = new TaskInfo();
			rs = stmt.executeQuery();
			while (rs.next()) {
				info.setId(rs.getInt("id"));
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

	/**
	 * Loads a task by id alone, with no type or owner filter, and returns null when it is absent.
	 * Unlike selectById, it does not fill in period.
	 */
	public static TaskInfo selectById0(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_task t where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			TaskInfo info = new TaskInfo();
			rs = stmt.executeQuery();
			while (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setPid(rs.getString("pid"));
				info.setDsId(rs.getString("dsId"));
				info.setGroupId(rs.getInt("groupId"));
				info.setTriggerId(rs.getInt("triggerId"));
				info.setName(rs.getString("name"));
				info.setType(rs.getString("type"));
				info.setScheduled(rs.getString("scheduled"));
				info.setPeriodType(rs.getString("periodType"));
				info.setCron(rs.getString("cron"));
				info.setPriority(rs.getString("priority"));
				info.setOnLine(rs.getString("onLine"));
				info.setStatus(rs.getString("status"));
				info.setCreateUid(rs.getInt("createUid"));
				info.setCreateUsername(rs.getString("createUsername"));
				info.setRemark(rs.getString("remark"));

				// Only dataSource and analysis tasks get a selectDsText; for other types, such as
				// alert, it stays unset. A null type column throws here and becomes a
				// ServletException.
				if (info.getType().equals("dataSource")) {
					DatasourceInfo ds = DatasourceServices.selectById(info.getDsId());
					info.setSelectDsText(new StringBuilder("【数据源】").append(ds.getName()).toString());
				} else if (info.getType().equals("analysis")) {
					AnalyticsInfo ana = AnalyticsServices.selectById(info.getDsId(), 0);
					info.setSelectDsText(
							new StringBuilder("【分析】id=").append(ana.getId()).append(",").append(ana.getName()).toString());
				}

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

	/**
	 * Loads a task by id and type together with its latest run period. Both must match, so a wrong
	 * type gives null; update and changeOnLine depend on this.
	 */
	public static TaskInfo selectById(TaskInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"select *,(SELECT r.period FROM t_run_info r where r.task_id=t.id order by r.period desc limit 1) period from t_task t where id=? and `type`=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, param.getId());
			stmt.setString(2, param.getType());
			TaskInfo info = new TaskInfo();
			rs = stmt.executeQuery();
			while (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setPid(rs.getString("pid"));
				info.setDsId(rs.getString("dsId"));
				info.setGroupId(rs.getInt("groupId"));
				info.setTriggerId(rs.getInt("triggerId"));
				info.setName(rs.getString("name"));
				info.setType(rs.getString("type"));
				info.setScheduled(rs.getString("scheduled"));
				info.setPeriodType(rs.getString("periodType"));
				info.setCron(rs.getString("cron"));
				info.setPriority(rs.getString("priority"));
				info.setOnLine(rs.getString("onLine"));
				info.setStatus(rs.getString("status"));
				info.setCreateUid(rs.getInt("createUid"));
				info.setCreateUsername(rs.getString("createUsername"));
				info.setRemark(rs.getString("remark"));
				info.setPeriod(rs.getString("period"));

				if (info.getType().equals("dataSource")) {
					DatasourceInfo ds = DatasourceServices.selectById(info.getDsId());
					info.setSelectDsText(new StringBuilder("【数据源】").append(ds.getName()).toString());
				} else if (info.getType().equals("analysis")) {
					AnalyticsInfo ana = AnalyticsServices.selectById(info.getDsId(), 0);
					info.setSelectDsText(
							new StringBuilder("【分析】id=").append(ana.getId()).append(",").append(ana.getName()).toString());
				}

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

	/**
	 * Finds the caller's task for a given dsId and type, using only the first matching row. Unlike
	 * the other lookups, it throws a not-found error instead of returning null, after logging the
	 * search keys.
	 */
	public static TaskInfo selectByDsId(TaskInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Created before the query and filled in the loop. The return inside the loop is the only
		// path that hands it back.
		TaskInfo info = new TaskInfo();
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_task where createUid=? and dsId=? and `type`=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, param.getCreateUid());
			stmt.setString(2, param.getDsId());
			stmt.setString(3, param.getType());
			logger.info(new StringBuilder("=================").append(param).append("===============").append(sql)
					.toString());
			rs = stmt.executeQuery();
			while (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setPid(rs.getString("pid"));
				info.setDsId(rs.getString("dsId"));
				info.setGroupId(rs.getInt("groupId"));
				info.setTriggerId(rs.getInt("triggerId"));
				info.setName(rs.getString("name"));
				info.setType(rs.getString("type"));
				info.setScheduled(rs.getString("scheduled"));
				info.setPeriodType(rs.getString("periodType"));
				info.setCron(rs.getString("cron"));
				info.setPriority(rs.getString("priority"));
				info.setOnLine(rs.getString("onLine"));
				info.setStatus(rs.getString("status"));
				info.setCreateUid(rs.getInt("createUid"));
				info.setCreateUsername(rs.getString("createUsername"));
				info.setRemark(rs.getString("remark"));

				if (info.getType().equals("dataSource")) {
					DatasourceInfo ds = DatasourceServices.selectById(info.getDsId());
					info.setSelectDsText(new StringBuilder("【数据源】").append(ds.getName()).toString());
				} else if (info.getType().equals("analysis")) {
					AnalyticsInfo ana = AnalyticsServices.selectById(info.getDsId(), 0);
					info.setSelectDsText(
							new StringBuilder("【分析】id=").append(ana.getId()).append(",").append(ana.getName()).toString());
				}

				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// Reached only when the query returned no rows; exceptions have already left through the
		// catch.
		logger.error(new StringBuilder("dsId=").append(param.getDsId()).append(",type=").append(param.getType())
				.append(",createUid=").append(param.getCreateUid()).toString());
		throw new ServletException("查询不到任务！");
	}

	/**
	 * Counts the dataSource-type tasks a user has on the given dsId; 0 means no such task exists
	 * yet.
	 */
	public static int selectCountByDsId(int dsId, int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"select count(*) c from t_task ana where dsId=? and type='dataSource' and createUid=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, dsId);
			stmt.setInt(2, createUid);
			rs = stmt.executeQuery();
			while (rs.next()) {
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
	 * Returns the id and name of every task whose type is not alert, across all users, in the
	 * database's default order.
	 */
	public static List<TaskInfo> selectList() throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_task ana where 1=1 and type!='alert'");
			stmt = conn.prepareStatement(sql.toString());
			List<TaskInfo> list = new LinkedList<TaskInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				TaskInfo info = new TaskInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				list.add(info);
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
	 * Deletes a task, refusing when it is missing or still online. The existence check ignores
	 * createUid but the delete filters on it, so naming another user's task returns false instead
	 * of throwing.
	 */
	public static boolean deleteById(int id, int createUid) throws ServletException {
		logger.info(new StringBuilder("deleteById.id=").append(id).append(",createUid=").append(createUid).toString());
		TaskInfo taskInfo = selectById0(id);
		if (taskInfo == null) {
			throw new ServletException("查询不到任务！");
		}
		if (taskInfo.getOnLine().equals("on")) {
			throw new ServletException("已上线的任务不允许被删除！如果要删除请先进行下线操作！");
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("delete from t_task where id = ? and createUid = ?");
			stmt.setInt(1, id);
			stmt.setInt(2, createUid);
			int sql_update = stmt.executeUpdate();
			if (sql_update == 1) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return false;
	}

	/**
	 * Deletes the task for the given dsId, owner and type. dsId is parsed as an int, so a
	 * non-numeric value throws a NumberFormatException, which escapes because only SQLException is
	 * caught. Any row count other than one, including none, ends in a ServletException.
	 */
	public static boolean deleteByDsId(TaskInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("delete from t_task where dsId = ? and createUid=? and `type`=?");
			stmt.setInt(1, Integer.valueOf(param.getDsId()));
			stmt.setInt(2, param.getCreateUid());
			stmt.setString(3, param.getType());
			int sql_update = stmt.executeUpdate();
			if (sql_update == 1) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		throw new ServletException("删除任务失败！");
	}

	/**
	 * Switches a task online or offline according to info's onLine value. The stored type is read
	 * first because selectById needs it. For a missing task the type becomes null, selectById then
	 * finds nothing, and a NullPointerException with a message is thrown.
	 */
	public static boolean changeOnLine(TaskInfo info) throws ServletException {
		TaskInfo found = selectById0(info.getId());
		info.setType(found == null ? null : found.getType());
		logger.info(new StringBuilder("info.getType()=").append(info.getType()).toString());
		TaskInfo taskInfo = selectById(info);
		if (taskInfo == null) {
			logger.error(info);
			throw new NullPointerException("任务不存在！");
		}
		logger.info(new StringBuilder("changeOnLine..taskInfo.getPeriodType()=").append(taskInfo.getPeriodType())
				.toString());
		// Only tasks with periodType "second" are coordinated with the bus; every other period
		// type just updates the database.
		if (StringUtils.isNotBlank(taskInfo.getPeriodType()) && taskInfo.getPeriodType().equals("second")) {
			JSONObject req = new JSONObject();
			String msg_id = String.valueOf(HeadMsg.uuid.incrementAndGet());
			String opMsg = null;
			// The api is chosen from the requested onLine state in info, not from the stored one.
			if (info.getOnLine().equals("on")) {
				req.put("service", "yict");
				req.put("api", "online_rt");
				req.put("msg_id", msg_id);
				JSONObject params = new JSONObject();
				params.put("id", info.getId());
				req.put("params", params);
				opMsg = "上线";
			} else if (info.getOnLine().equals("off")) {
				req.put("service", "yict");
				req.put("api", "offline_rt");
				req.put("msg_id", msg_id);
				JSONObject params = new JSONObject();
				params.put("id", info.getId());
				req.put("params", params);
				opMsg = "下线";
			}

			// Replies are matched by msg_id. Each call takes a new value from HeadMsg.uuid, so it
			// does not pick up the answer to an earlier request.
			Client.clientHandler.msgQueue.offer(req.toJSONString());
			// poll for the bus reply, up to 39 tries at 500ms
			int triesLeft = 40;
			while (--triesLeft > 0) {
				// Checked before sleeping, so a reply that has already arrived is handled without
				// delay. Only status 0 commits the change through changeOnLine0; any other or
				// missing status raises an error naming the operation.
				if (Client.clientHandler.receiveMsg.get(msg_id) != null) {
					String result = Client.clientHandler.receiveMsg.get(msg_id).toString();
					logger.info(new StringBuilder("收到返回的数据！result=").append(result).toString());
					JSONObject resultJson = JSON.parseObject(result);
					if (resultJson.containsKey("status") && resultJson.getIntValue("status") == 0) {
						return changeOnLine0(info);
					} else {
						throw new ServletException(new StringBuilder("【总线服务响应】任务").append(opMsg).append("操作失败！").toString());
					}
				}
				// An interrupt is only logged and polling continues, so the wait can still run its
				// full length of about 19.5 seconds.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			logger.info("获取总线服务响应超时！");
			throw new ServletException("获取总线服务响应超时！");
		} else {
			return changeOnLine0(info);
		}
	}

	/**
	 * Writes info's onLine for its id with no check and no bus call. A row count other than one
	 * throws inside the try and is wrapped again by the catch, so callers see a ServletException
	 * whose cause carries the message.
	 */
	public static boolean changeOnLine0(TaskInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder("update t_task set onLine=? where id=?");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getOnLine());
			stmt.setInt(++i, info.getId());
			int count = stmt.executeUpdate();
			if (count != 1) {
				throw new ServletException("更新数据库失败！");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return true;
	}

	/**
	 * Asks the back end over the bus to run the task by hand, passing the task id, its inte_type
	 * and an empty period. Returns true on status 0 and false on any other status.
	 */
	public static boolean changeStatus(TaskInfo info) throws ServletException {
		JSONObject req = new JSONObject();
		String msg_id = String.valueOf(HeadMsg.uuid.incrementAndGet());
		req.put("service", "yict");
		req.put("api", "manual");
		req.put("msg_id", msg_id);
		JSONObject params = new JSONObject();
		params.put("id", info.getId());
		params.put("type", info.getInte_type());
		params.put("period", "");
		req.put("params", params);

		Client.clientHandler.msgQueue.offer(req.toJSONString());
		int triesLeft = 20;
		// triesLeft starts at 20, so the pre-decrement gives 19 checks one second apart, about 19
		// seconds before the timeout. A reply without a status key is ignored and polling goes on.
		// Unlike changeOnLine, an interrupt here aborts with a RuntimeException.
		while (--triesLeft > 0) {
			if (Client.clientHandler.receiveMsg.get(msg_id) != null) {
				String result = Client.clientHandler.receiveMsg.get(msg_id).toString();
				logger.debug(new StringBuilder("收到返回的数据！result=").append(result).toString());
				JSONObject resultJson = JSON.parseObject(result);
				if (resultJson.containsKey("status")) {
					int status = resultJson.getIntValue("status");
					if (status == 0) {
						return true;
					} else {
						logger.info(new StringBuilder("status=").append(status).toString());
						return false;
					}
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		logger.info("获取总线服务响应超时！");
		throw new ServletException("获取总线服务响应超时！");
	}

	/**
	 * Submits an analysis to the back end over the bus, the way changeStatus sends its request.
	 * respStatus and jobId come from the reply; the rows the back end answers with are kept as
	 * statement 1 of the job in t_analyticsResult, where the result pages read them.
	 */
	public static boolean analysisRunning(AnalyticsInfo anaInfo) throws ServletException {
		JSONObject req = new JSONObject();
		String msg_id = String.valueOf(HeadMsg.uuid.incrementAndGet());
		req.put("service", "yict");
		req.put("api", "analysis");
		req.put("msg_id", msg_id);
		JSONObject params = new JSONObject();
		params.put("id", anaInfo.getId());
		params.put("type", anaInfo.getInte_type());
		params.put("sql", anaInfo.getSql());
		params.put("uid", anaInfo.getUid());
		params.put("username", anaInfo.getUsername());
		req.put("params", params);

		Client.clientHandler.msgQueue.offer(req.toJSONString());
		int triesLeft = 20;
		while (--triesLeft > 0) {
			if (Client.clientHandler.receiveMsg.get(msg_id) != null) {
				String result = Client.clientHandler.receiveMsg.get(msg_id).toString();
				logger.debug(new StringBuilder("收到返回的数据！result=").append(result).toString());
				JSONObject resultJson = JSON.parseObject(result);
				// status is read as a string and compared with "0". A reply with no status or no
				// jobId yields null or blank, so the method logs statusinfo and returns false.
				anaInfo.setRespStatus(resultJson.getString("status"));
				anaInfo.setJobId(resultJson.getString("jobId"));
				if (!"0".equals(anaInfo.getRespStatus()) || StringUtils.isBlank(anaInfo.getJobId())) {
					logger.info(new StringBuilder("status=").append(anaInfo.getRespStatus()).append(",statusinfo=")
							.append(resultJson.getString("statusinfo")).toString());
					return false;
				}
				// The record carries the reply's result and resultFmt and is marked success with
				// jobType Hive. The method returns whatever AnalyticsResultServices.insert
				// returns.
				AnalyticsResultInfo info = new AnalyticsResultInfo();
				info.setId(1);
				info.setJobId(anaInfo.getJobId());
				info.setAnaId(anaInfo.getId());
				info.setJobType("Hive");
				info.setSql(anaInfo.getSql());
				info.setResultFmt(resultJson.getString("resultFmt"));
				info.setResult(resultJson.getString("result"));
				info.setStatus("success");
				info.setLog("执行成功！");
				return AnalyticsResultServices.insert(info, new LogInfo());
			}
			// This uses the same wait as changeStatus, 19 checks one second apart, and an
			// interrupt aborts with a RuntimeException.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		logger.info("获取总线服务响应超时！");
		throw new ServletException("获取总线服务响应超时！");
	}
}
