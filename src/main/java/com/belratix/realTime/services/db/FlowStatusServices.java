/*
 * Reads execution-status rows of flows and their components from t_flowStatus, joined with t_flow,
 * t_flowComp, t_project and t_node, and turns them into FlowStatusInfo beans for paged lists and
 * per-period detail views. The paged methods build SQL with optional filters and bind parameters
 * in the same order the clauses were appended. After the rows are read, each one sets the page
 * total from a matching count query and then calls cacl. Per-flow views first find the current
 * period, by latest run time or by MAX(period), then load that period's component rows, order them
 * by the flow's dependency config, and roll them up into one status, a finished count and a
 * progress percentage. Epoch-millisecond strings stored in the table are turned into display times
 * and durations by changTime and getCosTime. Methods that run SQL each open their own pooled
 * connection and release it through closeAll in a finally block, and the class keeps no state
 * beyond its logger.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.bean.FlowStatusInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 描述：管理流程状态
 */
public class FlowStatusServices extends CommonServices {
	/**
	 * Splits a JDBC URL into host, port and database name and prints them as a JSON object, using
	 * the same substring steps that code elsewhere can apply to a configured URL.
	 */
	public static void main(String[] args) throws ParseException {
		JSONObject in = new JSONObject();
		
	
		String url = "jdbc:mysql://127.0.0.1:3306/realtimedb?useUnicode=true&characterEncoding=UTF8&zeroDateTimeBehavior=convertToNull";
		// start is everything before the first "//", for a MySQL URL the "jdbc:mysql:" prefix.
		// mysqlUrl then drops that prefix and the query string, leaving "host:port/dbname". The
		// URL must contain a '?', or indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		String start = url.substring(0,url.indexOf("//"));
		String mysqlUrl = url.substring(0,url.indexOf("?")).replace(start+"//", "");
		String[] url01 = mysqlUrl.split("/");
		// Splitting on ',' keeps only the first host of a multi-host list. Splitting that host on
		// ':' needs an explicit port, or url03[1] throws ArrayIndexOutOfBoundsException.
		String[] url02 = url01[0].split(",");
		String[] url03 = url02[0].split(":");
		String dbip = url03[0];
		String port = url03[1];
		String dbname = url01[1];
		in.put("ip", dbip);
		in.put("port", port);
		in.put("dbname", dbname);
		
		System.out.println(in.toString());
	}
	
	
	/**
	 * Shared log4j logger for the class; only getOncePeriodStatus writes to it, at debug level.
	 */
	static Logger logger = Logger.getLogger(FlowStatusServices.class);
	// 后台分页查询
	public static PagerModel selectPagerList(FlowStatusInfo param,PagerModel pm) throws ServletException {
		// Fills one page of the flow list, with one row per flow that has at least one status row
		// with a run time. Each row gets its latest run time and a rolled-up status from follow-up
		// queries. The page total comes from selectPagerListCount, which uses the same filters.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The two scalar subqueries on t_node give a bracketed node-type label plus name, and
			// an "ip:port" string. If the flow's nodeId matches no node they yield NULL, and the
			// flow is still listed. The "runTime IS NOT NULL" condition leaves out flows with no
			// started status row.
			StringBuilder sql = new StringBuilder("select "
					+ "f.periodType as periodType,f.cron as cron,"
					+ "p.name as projectName,f.name AS flowName,"
					+ "f.createAccount AS createAccount,"
					+ "fs.*,"
					+ "(SELECT CONCAT('[',CASE n.type WHEN 'spider' THEN '采集点' WHEN 'node' THEN '节点' ELSE '其他' END ,']',n.name,'') FROM t_node n WHERE n.id=f.nodeId) nodeInfo,"
					+ "(SELECT CONCAT(n.ip,':',CAST(n.port AS CHAR),'') FROM t_node n where n.id=f.nodeId) nodeIp "
					+ "from "
					+ "t_flowStatus fs,t_flow f,t_project p "
					+ "where fs.flowId=f.id and p.id=f.projectId "
					+ "and runTime IS NOT NULL ");
			// Each optional clause here has a twin in the binding block below, and the two must
			// stay in the same order. Adding a filter in only one place shifts every later
			// placeholder.
			if (StringUtils.isNotBlank(param.getFlowName())) {
				sql.append(" and f.name like ? ");
			}
			if (param.getProjectId() > 0) {
				sql.append(" and f.projectId = ? ");
			}
			// A createUid of "1" adds no creator filter, so that account gets flows from every
			// creator. Any other non-blank value limits the list to flows whose createUid matches.
			if(StringUtils.isNotBlank(param.getCreateUid())){
				if(!"1".equals(param.getCreateUid())){
					sql.append(" and f.createUid= ?");
				}
			}
			// GROUP BY flowId collapses the several status rows of a flow into one output row, so
			// the fs.* columns come from one of that flow's rows. Rows are ordered by flowId
			// descending, and the limit takes offset first, then page size.
			sql.append(" GROUP BY fs.`flowId`");
			sql.append(" order by fs.flowId desc limit ?,? ");

			conn = C3p0.getInstance().getConnection();

			stmt = conn.prepareStatement(sql.toString());
			// paramIndex is increased only when the matching clause was appended, so placeholders
			// line up. For example, with a blank flow name, projectId 5 and createUid "7", the
			// bindings are 1=5, 2="7", 3=offset and 4=pageSize.
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getFlowName())) {
				paramIndex++;
				stmt.setString(paramIndex, "%" + param.getFlowName() + "%");
			}
			if (param.getProjectId() > 0) {
				paramIndex++;
				stmt.setInt(paramIndex, param.getProjectId());
			}
			if(StringUtils.isNotBlank(param.getCreateUid())){
				if(!"1".equals(param.getCreateUid())){
					paramIndex++;
					stmt.setString(paramIndex, param.getCreateUid());
				}
			}
			
			paramIndex++;
			stmt.setInt(paramIndex, pm.getOffset());
			paramIndex++;
			stmt.setInt(paramIndex, pm.getPageSize());
			
			rs = stmt.executeQuery();
			List<FlowStatusInfo> list = new LinkedList<FlowStatusInfo>();
			while (rs.next()) {
				FlowStatusInfo ds = new FlowStatusInfo();
				ds.setFlowId(rs.getInt("flowId"));
				ds.setFlowName(rs.getString("flowName"));
				ds.setFlowCompId(rs.getInt("flowCompId"));
				ds.setProjectName(rs.getString("projectName"));
				ds.setPeriod(rs.getString("period"));
				ds.setStatus(rs.getString("status"));
				ds.setReturnCode(rs.getInt("returnCode"));
				// Each listed flow costs extra queries here and in getPeriodStatus below, about
				// three per row. The run time shown is the flow's latest runTime across all its
				// status rows, not necessarily the runTime of the grouped row.
				FlowStatusInfo flowStatusInfo = getPeriodByRunTimeForIndex(rs.getInt("flowId"));
				if(flowStatusInfo != null){
					ds.setRunTime(FlowStatusServices.changTime(flowStatusInfo.getRunTime()));
				}else{
					ds.setRunTime(FlowStatusServices.changTime(rs.getString("runTime")));
				}
				ds.setStopTime(FlowStatusServices.changTime(rs.getString("stopTime")));
				ds.setLog(rs.getString("log"));
				// isOnce stays true when periodType is blank, "second" or "rt". Any other
				// non-blank value makes it false, and getPeriodStatus then looks at non-once
				// periods instead of the 'once' rows.
				boolean isOnce = true; // 替换成tFlow表中的periodType
				String periodType = rs.getString("periodType");
				if(StringUtils.isNotBlank(periodType)){
					if(!"second".equals(periodType)&&!"rt".equals(periodType)){ // 非rt和分钟级,是天钟级别
						isOnce = false;
					}
				}
				ds.setPeriodType(periodType);
				ds.setCron(rs.getString("cron"));
				ds.setNodeInfo(rs.getString("nodeInfo"));
				ds.setNodeIp(rs.getString("nodeIp")); 
				ds.setCreateAccount(rs.getString("createAccount"));
				// flowId is passed as a String, because getPeriodStatus binds it with setString.
				// flowStatusInfo carries the period of the latest run, so a cyclic flow is judged
				// on that one period.
				ds.setPeriodStatus(getPeriodStatus(String.valueOf(rs.getInt("flowId")), isOnce, flowStatusInfo));
				list.add(ds);
			}
			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// The total is counted after the page connection has been closed, on a fresh connection,
		// so rows added between the two queries can make the total and the page disagree. cacl is
		// called only after both the list and the total are set.
		pm.setTotal(selectPagerListCount(param));
		pm.cacl();
		return pm;
	}

	// 任务监控分页查询
	public static PagerModel selectFlowMonitor(FlowStatusInfo param,PagerModel pm) throws ServletException {
		// Same page building as selectPagerList, with three differences: t_node is inner-joined,
		// so flows whose node row is missing are dropped; there is no runTime filter, so flows
		// that never ran are included; and an optional node filter is applied. Each row also
		// carries nodeId.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select n.`id` AS nodeId,"
					+ "f.periodType as periodType,f.cron as cron,"
					+ "p.name as projectName,f.name AS flowName,"
					+ "f.createAccount AS createAccount,"
					+ "fs.*,"
					+ "(SELECT CONCAT('[',CASE n.type WHEN 'spider' THEN '采集点' WHEN 'node' THEN '节点' ELSE '其他' END ,']',n.name,'') FROM t_node n WHERE n.id=f.nodeId) nodeInfo,"
					+ "(SELECT CONCAT(n.ip,':',CAST(n.port AS CHAR),'') FROM t_node n where n.id=f.nodeId) nodeIp "
					+ "from "
					+ "t_flowStatus fs,t_flow f,t_project p,t_node n "
					+ "where fs.flowId=f.id and p.id=f.projectId "
					+ "AND n.`id`=f.`nodeId`");
			if (StringUtils.isNotBlank(param.getFlowName())) {
				sql.append(" and f.name like ? ");
			}
			if (param.getProjectId() > 0) {
				sql.append(" and f.projectId = ? ");
			}
			if(StringUtils.isNotBlank(param.getCreateUid())){
				if(!"1".equals(param.getCreateUid())){
					sql.append(" and f.createUid= ?");
				}
			}
			// A nodeId of 0 means no node filter. Any other value, including a negative one, is
			// bound as a node id.
			if(param.getNodeId()!=0){
				sql.append(" and n.`id`= ?");
			}
			sql.append(" GROUP BY fs.`flowId`");
			sql.append(" order by fs.flowId desc limit ?,? ");

			conn = C3p0.getInstance().getConnection();

			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getFlowName())) {
				paramIndex++;
				stmt.setString(paramIndex, "%" + param.getFlowName() + "%");
			}
			if (param.getProjectId() > 0) {
				paramIndex++;
				stmt.setInt(paramIndex, param.getProjectId());
			}
			if(StringUtils.isNotBlank(param.getCreateUid())){
				if(!"1".equals(param.getCreateUid())){
					paramIndex++;
					stmt.setString(paramIndex, param.getCreateUid());
				}
			}
			if(param.getNodeId()!=0){
				paramIndex++;
				stmt.setInt(paramIndex, param.getNodeId());
			}
			paramIndex++;
			stmt.setInt(paramIndex, pm.getOffset());
			paramIndex++;
			stmt.setInt(paramIndex, pm.getPageSize());
			
			rs = stmt.executeQuery();
			List<FlowStatusInfo> list = new LinkedList<FlowStatusInfo>();
			while (rs.next()) {
				FlowStatusInfo ds = new FlowStatusInfo();
				ds.setFlowId(rs.getInt("flowId"));
				ds.setFlowName(rs.getString("flowName"));
				ds.setFlowCompId(rs.getInt("flowCompId"));
				ds.setProjectName(rs.getString("projectName"));
				ds.setPeriod(rs.getString("period"));
				ds.setStatus(rs.getString("status"));
				ds.setReturnCode(rs.getInt("returnCode"));
				FlowStatusInfo flowStatusInfo = getPeriodByRunTimeForIndex(rs.getInt("flowId"));
				if(flowStatusInfo != null){
					ds.setRunTime(FlowStatusServices.changTime(flowStatusInfo.getRunTime()));
				}else{
					ds.setRunTime(FlowStatusServices.changTime(rs.getString("runTime")));
				}
				ds.setStopTime(FlowStatusServices.changTime(rs.getString("stopTime")));
				ds.setLog(rs.getString("log"));
				String periodType = rs.getString("periodType");
				boolean isOnce = true; // 替换成tFlow表中的periodType
				if(StringUtils.isNotBlank(periodType)){
					if(!"second".equals(periodType)&&!"rt".equals(periodType)){ // 非rt和分钟级,是天钟级别
						isOnce = false;
					}
				}
				ds.setPeriodType(periodType);
				ds.setCron(rs.getString("cron"));
				ds.setNodeInfo(rs.getString("nodeInfo"));
				ds.setNodeIp(rs.getString("nodeIp")); 
				// nodeId comes from the joined t_node row, aliased at the top of the select list.
				ds.setNodeId(rs.getInt("nodeId"));
				ds.setCreateAccount(rs.getString("createAccount"));
				ds.setPeriodStatus(getPeriodStatus(String.valueOf(rs.getInt("flowId")), isOnce, flowStatusInfo));
				list.add(ds);
			}
			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// selectFlowMonitorCount must repeat the same joins and filters as this query, or the
		// pager's page count drifts from the rows shown.
		pm.setTotal(selectFlowMonitorCount(param));
		pm.cacl();
		return pm;
	}
	
	public static int selectFlowMonitorCount(FlowStatusInfo param) throws ServletException{
		// Counts the flows the monitor list can show. COUNT(DISTINCT fs.flowId) matches the page
		// query's GROUP BY flowId, so the result is a number of flows, not of status rows. It
		// applies the same optional filters with the same placeholder ordering.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuilder sql = new StringBuilder(
					"select COUNT(DISTINCT fs.flowId) c from t_flowStatus fs,t_flow f,t_node n,t_project p where fs.flowId=f.id and f.nodeId=n.id and p.id=f.projectId ");
			if (StringUtils.isNotBlank(param.getFlowName())) {
				sql.append(" and f.name like ? ");
			}
			if (param.getProjectId() > 0) {
				sql.append(" and f.projectId = ? ");
			}
			if(StringUtils.isNotBlank(param.getCreateUid())){
				if(!"1".equals(param.getCreateUid())){
					sql.append(" and f.createUid= ? ");	
				}
			}
			if(param.getNodeId()!=0){
				sql.append(" and n.id= ? ");
			}
			conn = C3p0.getInstance().getConnection();

			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getFlowName())) {
				paramIndex++;
				stmt.setString(paramIndex, "%" + param.getFlowName() + "%");
			}
			if (param.getProjectId() > 0) {
				paramIndex++;
				stmt.setInt(paramIndex, param.getProjectId());
			}
			if(StringUtils.isNotBlank(param.getCreateUid())){
				if(!"1".equals(param.getCreateUid())){
					paramIndex++;
					stmt.setString(paramIndex, param.getCreateUid());
				}
			}
			if(param.getNodeId()!=0){
				paramIndex++;
				stmt.setInt(paramIndex, param.getNodeId());
			}
			rs = stmt.executeQuery();
			// An aggregate query without GROUP BY normally returns exactly one row. The
			// empty-result branch only guards against a driver returning none.
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt("c");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	public static int selectPagerListCount(FlowStatusInfo param) throws ServletException{
		// Counts the flows selectPagerList can list, keeping its runTime IS NOT NULL condition and
		// three optional filters, and leaving out the node join and node filter of the monitor
		// count.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuilder sql = new StringBuilder(
					"select COUNT(DISTINCT fs.flowId) c from t_flowStatus fs,t_flow f,t_project p where fs.flowId=f.id and p.id=f.projectId and fs.runTime IS NOT NULL ");
			if (StringUtils.isNotBlank(param.getFlowName())) {
				sql.append(" and f.name like ? ");
			}
			if (param.getProjectId() > 0) {
				sql.append(" and f.projectId = ? ");
			}
			if(StringUtils.isNotBlank(param.getCreateUid())){
				if(!"1".equals(param.getCreateUid())){
					sql.append(" and f.createUid= ? ");	
				}
			}
			conn = C3p0.getInstance().getConnection();

			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getFlowName())) {
				paramIndex++;
				stmt.setString(paramIndex, "%" + param.getFlowName() + "%");
			}
			if (param.getProjectId() > 0) {
				paramIndex++;
				stmt.setInt(paramIndex, param.getProjectId());
			}
			if(StringUtils.isNotBlank(param.getCreateUid())){
				if(!"1".equals(param.getCreateUid())){
					paramIndex++;
					stmt.setString(paramIndex, param.getCreateUid());
				}
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt("c");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	public static List<FlowStatusInfo> selectNowById2(String flowId,String periodFlag,boolean historyFlag) throws ServletException {
		// Returns the status rows of the flow's activated components for the current period.
		// periodFlag "0" selects the single 'once' period, "2" selects 'rt', and any other value
		// selects the period of the latest run. Each bean gets formatted run and stop times and a
		// duration.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// 查询flowStatus表看需要几个节点就可以了 不同于里面的节点,每个节点只需要一个状态就可以了
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			if("0".equals(periodFlag)){  // 一次性
				sql = new StringBuilder("SELECT fs.* FROM t_flowStatus fs, t_flowComp fc WHERE fs.period='once' AND fs.flowId=? AND fs.flowCompId=fc.id AND fc.activated='true'");
				// With historyFlag true, only rows whose historyFlag column is '0' are returned.
				// With false, rows of every history flag are included.
				if(historyFlag){
					sql.append(" AND fs.historyFlag='0' ");
				}
				stmt = conn.prepareStatement(sql.toString());
				stmt.setString(1, flowId);
			}else if("2".equals(periodFlag)){  // RT
				sql = new StringBuilder("SELECT fs.* FROM t_flowStatus fs, t_flowComp fc WHERE fs.period='rt' AND fs.flowId=? AND fs.flowCompId=fc.id AND fc.activated='true'");
				if(historyFlag){
					sql.append(" AND fs.historyFlag='0' ");
				}
				stmt = conn.prepareStatement(sql.toString());
				stmt.setString(1, flowId);
			}else{  // 周期性： 天、分钟 
				// Integer.valueOf throws NumberFormatException for a non-numeric flowId, which
				// surfaces as a ServletException. When the latest run has no historyFlag '0' row,
				// the period comes back null. Binding null then matches nothing, because SQL
				// equality with NULL is never true, so the result is an empty list.
				FlowStatusInfo flowStatusInfo = getPeriodByRunTime(Integer.valueOf(flowId));
				String period = "";
				if(flowStatusInfo != null){
					period = flowStatusInfo.getPeriod();
				}
				sql = new StringBuilder(
						"SELECT fs.* FROM t_flowStatus fs, t_flowComp fc WHERE fs.period=? AND fs.flowId=? AND fs.flowCompId=fc.id AND fc.activated='true' And fs.`period`<>'once'");
				if(historyFlag){
					sql.append(" AND fs.historyFlag='0' ");
				}
				stmt = conn.prepareStatement(sql.toString());
				stmt.setString(1, period);
				stmt.setString(2, flowId);
			}
			rs = stmt.executeQuery();
			List<FlowStatusInfo> list = new LinkedList<FlowStatusInfo>();
			while (rs.next()) {
				FlowStatusInfo info = new FlowStatusInfo();
				info.setFlowId(rs.getInt("flowId"));
				info.setPeriod(rs.getString("period"));
				info.setFlowCompId(rs.getInt("flowCompId"));
				info.setStatus(rs.getString("status"));
				info.setRunTime(changTime(rs.getString("runTime")));
				info.setStopTime(changTime(rs.getString("stopTime")));
				// The duration is computed from the raw millisecond strings, not the formatted
				// times. A row with no stopTime is measured up to the current moment.
				info.set_costTime(getCosTime(rs.getString("runTime"), rs.getString("stopTime")));
				info.setLog(rs.getString("log"));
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
	
	public static List<FlowStatusInfo> selectNowByPeriod(String flowId,String period) throws ServletException {
		// Returns status rows of activated components for one explicit flow and period, with no
		// history filter. It selects only the columns copied into the bean, so log and returnCode
		// stay unset.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// 查询flowStatus表看需要几个节点就可以了 不同于里面的节点,每个节点只需要一个状态就可以了
			conn = C3p0.getInstance().getConnection();
			
			StringBuilder sql = new StringBuilder(
					"SELECT fs.flowId,fs.flowCompId,fs.period,fs.`status`,fs.runTime,fs.stopTime FROM t_flowStatus fs, t_flowComp fc WHERE fs.flowId=? AND fs.period =? "
							+ "AND fs.flowCompId=fc.id AND fc.activated='true'");
			
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, flowId);
			stmt.setString(2, period);
			rs = stmt.executeQuery();
			List<FlowStatusInfo> list = new LinkedList<FlowStatusInfo>();
			while (rs.next()) {
				FlowStatusInfo info = new FlowStatusInfo();
				info.setFlowId(rs.getInt("flowId"));
				info.setRunTime(changTime(rs.getString("runTime")));
				info.setStopTime(changTime(rs.getString("stopTime")));
				info.set_costTime(getCosTime(rs.getString("runTime"), rs.getString("stopTime")));
				info.setPeriod(rs.getString("period"));
				info.setFlowCompId(rs.getInt("flowCompId"));
				info.setStatus(rs.getString("status"));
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
	 * 获取当前日期最大的period
	 * 
	 * @return
	 * @throws ServletException
	 */
	public static FlowStatusInfo getPeriodByRunTime(int flowId) throws ServletException {
		// Finds the period of the flow's most recent run, for rows with historyFlag '0'. The
		// result is a bean holding flowId, runTime, period and the flow's periodType.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// The subquery takes MAX(runTime) over every row of the flow, whatever its
			// historyFlag, while the outer query also demands historyFlag '0'. If the newest row
			// has another flag, nothing matches. GROUP BY flowCompId, period can return several
			// rows, and only the first is read.
			StringBuilder sql = new StringBuilder("SELECT fs.runTime,fs.period,f.periodType AS periodType FROM t_flowStatus fs,t_flow f WHERE fs.flowId=? AND fs.flowId=f.id AND fs.historyFlag='0' AND runTime=(SELECT MAX(fs.runTime) FROM t_flowStatus fs "
					+ "WHERE fs.flowId=? ) GROUP BY fs.flowCompId,fs.period ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, flowId);
			stmt.setInt(2, flowId);
			rs = stmt.executeQuery();
			// A bean is returned even when no row matched. Its period, runTime and periodType are
			// then null, and callers receive that empty bean rather than null.
			FlowStatusInfo info = new FlowStatusInfo();
			if (rs.next()) {
				info.setFlowId(flowId);
				info.setRunTime(rs.getString("runTime"));
				info.setPeriod(rs.getString("period"));
				info.setPeriodType(rs.getString("periodType"));
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * 获取当前日期最大的period
	 * 
	 * @return
	 * @throws ServletException
	 */
	public static FlowStatusInfo getPeriodByRunTimeForIndex(int flowId) throws ServletException {
		// Same lookup as getPeriodByRunTime without the historyFlag '0' condition. The newest run
		// is therefore always found as long as the flow has any status row with a runTime that
		// joins to t_flow.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("SELECT fs.runTime,fs.period,f.periodType AS periodType FROM t_flowStatus fs,t_flow f WHERE fs.flowId=? AND fs.flowId=f.id AND runTime=(SELECT MAX(fs.runTime) FROM t_flowStatus fs "
					+ "WHERE fs.flowId=? ) GROUP BY fs.flowCompId,fs.period ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, flowId);
			stmt.setInt(2, flowId);
			rs = stmt.executeQuery();
			FlowStatusInfo info = new FlowStatusInfo();
			if (rs.next()) {
				info.setFlowId(flowId);
				info.setRunTime(rs.getString("runTime"));
				info.setPeriod(rs.getString("period"));
				info.setPeriodType(rs.getString("periodType"));
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * 根据flowId 获取表字段 status
	 * @param flowId
	 * @return
	 * @throws ServletException
	 */
	public static String getPeriodStatus(String flowId,boolean isOnce,FlowStatusInfo flowStatusInfo) throws ServletException {
		// Rolls the status rows of a flow into one status string. For one-off flows it reads the
		// 'once' rows. Otherwise it reads non-once rows, narrowed to flowStatusInfo's period when
		// that bean is given. If that selection is empty, it falls back to every row of the flow.
		Connection conn = null;
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		PreparedStatement stmt3 = null;
		ResultSet rs3 = null;
		String statu = "";
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql2 = new StringBuilder("select `status` from t_flowStatus where flowId=? ");
			// Only the isOnce branch binds a single parameter. The else branch binds the period as
			// parameter 2 exactly when the extra clause was appended.
			if(isOnce){
				sql2.append(" and period='once' ");
				stmt2 = conn.prepareStatement(sql2.toString());
				stmt2.setString(1, flowId);
			}else{
				sql2.append(" and period<>'once' ");
				// When flowStatusInfo is non-null but its period is null, the bound NULL matches
				// no row. The fallback query below then takes over.
				if(flowStatusInfo!=null){
					sql2.append(" and period=? ");
				}
				stmt2 = conn.prepareStatement(sql2.toString());
				stmt2.setString(1, flowId);
				if(flowStatusInfo!=null){
					stmt2.setString(2,flowStatusInfo.getPeriod());
				}
			}
			rs2 = stmt2.executeQuery();
			List<FlowStatusInfo> list = new LinkedList<FlowStatusInfo>();
			while(rs2.next()){
				FlowStatusInfo info = new FlowStatusInfo();
				info.setStatus(rs2.getString("status"));
				list.add(info);
			}
			// The fallback reads rows of all periods, 'once' included. The rolled-up status then
			// mixes periods, for example an older period's failed row with the current one's
			// success rows.
			if(list.size()==0){
				StringBuilder sql3 = new StringBuilder("select `status` from t_flowStatus where flowId=? ");
				stmt3 = conn.prepareStatement(sql3.toString());
				stmt3.setString(1, flowId);
				rs3 = stmt3.executeQuery();
				while(rs3.next()){
					FlowStatusInfo info = new FlowStatusInfo();
					info.setStatus(rs3.getString("status"));
					list.add(info);
				}
			}
			// The status strings collected above are reduced to a single value by
			// getFlowStatusByInfoList.
			statu = getFlowStatusByInfoList(list);
			return statu;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt2, rs2);
			closeAll(conn, stmt3, rs3);
		}
	}
	
	/**
	 * 判断一次性任务是否还有未结束的任务组
	 * @param flowId
	 * @return
	 * @throws ServletException 
	 */
	public static boolean getOncePeriodStatus(String flowId) throws ServletException{
		// Returns true when at least one 'once' row of the flow still has no stopTime, meaning
		// some component of the one-off run is unfinished. It returns false when every 'once' row
		// has stopped or none exist.
		Connection conn = null;
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		boolean flag = false;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql2 = new StringBuilder(
					"SELECT COUNT(*) c FROM t_flowStatus WHERE flowId=? AND period='once' AND stopTime IS NULL");
			stmt2 = conn.prepareStatement(sql2.toString());
			stmt2.setString(1, flowId);
			rs2 = stmt2.executeQuery();
			// The debug line writes the flowId directly followed by the SQL text, with no
			// separator between them.
			logger.debug("页面sql2"+flowId+sql2);
			int c = 0;
			if(rs2.next()){
				c = rs2.getInt("c");
			}
			if (c > 0){
				flag = true;
			}
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt2, rs2);
		}
	}
	
	/**
	 * 根据任务的list获取状态
	 * @param list
	 * @return
	 */
	public static String getFlowStatusByInfoList(List<FlowStatusInfo> list){
		// Rolls a list of component statuses into one flow status by counting each known value.
		String status = "";
		int waitCount = 0;
		int runningCount = 0;
		int successCount = 0;
		int failedCount = 0;
		int cancelingCount = 0;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			FlowStatusInfo info = list.get(i);
			// status keeps the status of the last element after the loop. When none of the
			// decision branches below match, that value is what gets returned.
			status = info.getStatus();
			if ("wait".equals(status)) {
				waitCount += 1;
			}
			if ("running".equals(status)) {
				runningCount += 1;
			}
			if ("success".equals(status)) {
				successCount += 1;
			}
			if ("failed".equals(status)) {
				failedCount += 1;
			}
			if ("canceling".equals(status)) {
				cancelingCount += 1;
			}
		}

		// 判断流程状态
		if (waitCount == size) {
			status = "wait";
		} else if (runningCount > 0) {
			status = "running";
		} else if (cancelingCount > 0) {
			status = "canceling";
		} else if (successCount == size) {
			status = "success";
		} else if (failedCount > 0) {
			status = "failed";
		}
		return status;
	}

	// ===============以flowId为主的页面查询
	/*
	 * 根据flowId 获取当前周期下面的状态
	 */
	public static List<FlowStatusInfo> selectCompsList(int flowId,String period) throws ServletException{
		// Lists a period's component rows with their names and statuses. Unlike
		// selectListByPeriod, it has no activated filter, so rows of deactivated components are
		// included.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"select fc.name AS flowCompName,fs.flowCompId,fs.status from t_flowStatus fs,t_flowComp fc where fs.flowCompId=fc.id and fs.flowId=? and period = ?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, flowId);
			stmt.setString(2, period);
			List<FlowStatusInfo> flowStatusInfos = new LinkedList<FlowStatusInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				FlowStatusInfo info = new FlowStatusInfo();
				info.setFlowCompId(rs.getInt("flowCompId"));
				info.setFlowCompName(rs.getString("flowCompName"));
				info.setStatus(rs.getString("status"));
				flowStatusInfos.add(info);
			}
			return flowStatusInfos;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	public static PagerModel selectPagerListByFlowId(FlowStatusInfo param,PagerModel pm) throws ServletException{
		// Pages through the periods of one flow. Each period row shows the earliest run time, the
		// latest stop time, its components and a rolled-up status. Periods are ordered as strings,
		// descending, so the comparison is lexicographic, not numeric.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuilder sql = new StringBuilder(
					"SELECT period, MIN(runTime) AS runTime,MAX(stopTime) AS stopTime FROM t_flowStatus WHERE flowId=? ");
			sql.append("GROUP BY period ORDER BY period DESC limit ?,? ");
			conn = C3p0.getInstance().getConnection();

			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			paramIndex++;
			stmt.setInt(paramIndex, param.getFlowId());
			
			paramIndex++;
			stmt.setInt(paramIndex, pm.getOffset());
			paramIndex++;
			stmt.setInt(paramIndex, pm.getPageSize());
			
			rs = stmt.executeQuery();
			List<FlowStatusInfo> list = new LinkedList<FlowStatusInfo>();
			while (rs.next()) {
				FlowStatusInfo ds = new FlowStatusInfo();
				// param's period is overwritten for every row so that selectCountStopTimeNull
				// checks that period. After the loop it holds the last period read.
				// selectPagerListCountByFlowId below ignores period, so the total is not affected.
				param.setPeriod(rs.getString("period"));
				int countStopTime = selectCountStopTimeNull(param);
				ds.setPeriod(rs.getString("period"));
				ds.setRunTime(changTime(rs.getString("runTime")));
				// If any row in the period has no stopTime, the stop time is left blank rather
				// than showing the latest stop of the finished components. The period is then
				// still treated as running.
				if (countStopTime > 0) {
					ds.setStopTime("");
				} else {
					ds.setStopTime(changTime(rs.getString("stopTime")));
				}
				// Each period row costs two more queries, one in selectCountStopTimeNull and one
				// here. The component list includes deactivated components, and so does the period
				// status computed from it.
				List<FlowStatusInfo> flowCompList = selectCompsList(param.getFlowId(), rs.getString("period"));
				ds.setFlowCompList(flowCompList);
				ds.setPeriodStatus(getFlowStatusByInfoList(flowCompList));
				list.add(ds);
			}
			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		pm.setTotal(selectPagerListCountByFlowId(param));
		pm.cacl();
		return pm;
	}
	
	public static FlowStatusInfo getMaxMinTime(FlowStatusInfo info) throws ServletException{
		// Fills the run and stop times of the passed bean in place and returns that same bean. The
		// run time is the earliest runTime and the stop time the latest stopTime for its flowId
		// and period. The stop time is blank while any row of that period is unfinished.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			StringBuilder sql = new StringBuilder(
					"SELECT MIN(runTime) AS runTime,MAX(stopTime) AS stopTime FROM t_flowStatus WHERE flowId=? and period=?");
			conn = C3p0.getInstance().getConnection();

			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			paramIndex++;
			stmt.setInt(paramIndex, info.getFlowId());
			
			paramIndex++;
			stmt.setString(paramIndex, info.getPeriod());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// An aggregate query returns one row even when no rows match. In that case runTime
				// is null and changTime turns it into an empty string.
				int countStopTime = selectCountStopTimeNull(info);
				info.setRunTime(changTime(rs.getString("runTime")));
				if (countStopTime > 0) {
					info.setStopTime("");
				} else {
					info.setStopTime(changTime(rs.getString("stopTime")));
				}
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	public static int selectPagerListCountByFlowId(FlowStatusInfo param) throws ServletException{
		// Counts the distinct periods of a flow, matching the GROUP BY period of
		// selectPagerListByFlowId, so the pager counts periods and not status rows.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuilder sql = new StringBuilder(
					"SELECT COUNT(DISTINCT f.period) c FROM t_flowStatus f WHERE f.flowId=? ");
			conn = C3p0.getInstance().getConnection();

			stmt = conn.prepareStatement(sql.toString());
			
			int paramIndex = 0;
			paramIndex++;
			stmt.setInt(paramIndex, param.getFlowId());
			
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt("c");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	public static List<FlowStatusInfo> selectListByPeriod(int flowId,String period) throws ServletException{
		// Loads every status row of activated components for one flow and period, with the
		// component name, return code, log, formatted times and duration. The join with t_flow
		// drops rows whose flow no longer exists.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"select f.nodeId AS nodeId,fc.name AS flowCompName,fs.* from t_flowStatus fs,t_flowComp fc,t_flow f where f.id=fs.flowId and fs.flowCompId=fc.id and fc.activated='true' and fs.flowId=? and period = ?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, flowId);
			stmt.setString(2, period);
			List<FlowStatusInfo> flowStatusInfos = new LinkedList<FlowStatusInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				FlowStatusInfo info = new FlowStatusInfo();
				info.setFlowId(rs.getInt("flowId"));
				info.setFlowCompId(rs.getInt("flowCompId"));
				info.setFlowCompName(rs.getString("flowCompName"));
				info.setPeriod(rs.getString("period"));
				info.setStatus(rs.getString("status"));
				info.setReturnCode(rs.getInt("returnCode"));
				info.setRunTime(FlowStatusServices.changTime(rs.getString("runTime")));
				info.setStopTime(FlowStatusServices.changTime(rs.getString("stopTime")));
				info.set_costTime(getCosTime(rs.getString("runTime"), rs.getString("stopTime")));
				info.setLog(rs.getString("log"));
				flowStatusInfos.add(info);
			}
			return flowStatusInfos;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	
	/**
	 * 对任务组进行排序
	 * @param list
	 * @param flowId
	 * @return
	 * @throws ServletException 
	 */
	public static List<FlowStatusInfo> getFlowCompSort(List<FlowStatusInfo> list,int flowId) throws ServletException{
		// 获取配置信息
		String config = FlowServices.selectConfig(flowId);
		
		// Orders a period's component rows by the flow's dependency config, a JSON array whose
		// items carry "comp" and optionally "depends". Items without depends come first, then the
		// components that others depend on and that have a depends of their own, then the
		// remaining dependents. Rows whose flowCompId appears in no config item are left out of
		// the result.
		JSONArray configJson = JSON.parseArray(config);
		
		JSONArray relyJson = new JSONArray();	
		// 任务组 找到不依赖的任务组
		List<String> ids01 = new LinkedList<String>();
		// 任务组 剩下依赖的任务组
		List<String> ids02 = new LinkedList<String>();
		// 任务组 被依赖的任务组
		List<String> ids03 = new LinkedList<String>();
		// 任务组 第一级
		List<String> ids02_1 = new LinkedList<String>();
		// 任务组 第二级
		List<String> ids03_1 = new LinkedList<String>();
		
		// Every item goes either to ids01, when it has no depends, or to ids02, with its depends
		// value added to ids03. The depends value is compared as one whole string.
		for (int i = 0; i < configJson.size(); i++) {
			JSONObject item = configJson.getJSONObject(i);
			String comp = item.getString("comp");
			String depends = item.getString("depends");
			if(StringUtils.isBlank(depends)){
				ids01.add(comp);
			}else{
				JSONObject rely = new JSONObject();
				rely.put("comp", comp);
				rely.put("depends", depends);
				relyJson.add(rely);
				ids03.add(depends);
				ids02.add(comp);
			}
		}
		
		// Passing ids03 through a HashSet removes duplicates. The set's iteration order is not
		// defined, so the order of components inside the middle tier is not stable.
		Set<String> set = new HashSet<String>(ids03);
		ids03 = new Vector<String>(set);
		
		// ids03_1 keeps the depended-on ids that are not themselves roots. For config
		// [{comp:"1"},{comp:"2",depends:"1"},{comp:"3",depends:"2"}], ids01=[1] and ids03={1,2},
		// so ids03_1=[2].
		for (int i = 0; i < ids03.size(); i++) {
			boolean flag = true;
			String comp = ids03.get(i);
			for (int j = 0; j < ids01.size(); j++) {
				String comp02 = ids01.get(j);
				if(comp.equals(comp02)){
					flag = false;
					break;
				}
			}
			if(flag){
				ids03_1.add(comp);
			}
		}
		
		// ids02_1 keeps dependents that are not already in ids03_1, so no component is placed in
		// both tiers. In the example above, ids02=[2,3] becomes ids02_1=[3].
		for (int i = 0; i < ids02.size(); i++) {
			boolean flag = true;
			String comp = ids02.get(i);
			for (int j = 0; j < ids03_1.size(); j++) {
				String comp02 = ids03_1.get(j);
				if(comp.equals(comp02)){
					flag = false;
					break;
				}
			}
			if(flag){
				ids02_1.add(comp);
			}
		}
		
		// 拼装不同层级任务组
		List<FlowStatusInfo> resultList = new LinkedList<FlowStatusInfo>();
		// 不依赖的任务组
		for (int i = 0; i < ids01.size(); i++) {
			// Config ids are strings and flowCompId is an int, so the int is turned into a string
			// before the comparison. Every list entry with a matching id is appended, so
			// duplicates in the list stay duplicated.
			String comp = ids01.get(i);
			for (int k = 0; k < list.size(); k++) {
				FlowStatusInfo info = list.get(k);
				String flowCompId = String.valueOf(info.getFlowCompId());
				if(comp.equals(flowCompId)){
					resultList.add(info);
				}
			}
		}
		
		// 第一级
		for (int i = 0; i < ids03_1.size(); i++) {
			// Middle tier: components that are depended on and have a depends of their own. In the
			// example this adds component 2 after root 1.
			String comp = ids03_1.get(i);
			for (int k = 0; k < list.size(); k++) {
				FlowStatusInfo info = list.get(k);
				String flowCompId = String.valueOf(info.getFlowCompId());
				if(comp.equals(flowCompId)){
					resultList.add(info);
				}
			}
		}
		
		// 第二级
		for (int i = 0; i < ids02_1.size(); i++) {
			// Last tier. For the example, the final order is 1, 2, 3, whatever order the rows
			// arrived in.
			String comp = ids02_1.get(i);
			for (int k = 0; k < list.size(); k++) {
				FlowStatusInfo info = list.get(k);
				String flowCompId = String.valueOf(info.getFlowCompId());
				if(comp.equals(flowCompId)){
					resultList.add(info);
				}
			}
		}
		
		return resultList;
	}

	// 后台分页查询
	public static PagerModel selectPagerListByPeriod(FlowStatusInfo param,PagerModel pm) throws ServletException{
		// Builds the detail view of one given period of a flow. It shows the time span, duration,
		// sorted components, finished count, progress percentage and rolled-up status. Because the
		// query filters on a single flowId and period and groups by period, it yields at most one
		// row.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuilder sql = new StringBuilder(
					"select fs.flowId,f.name AS flowName,fs.period, Min(fs.runTime) AS runTimeMin"
							+ ", MAX(fs.stopTime) AS stopTimeMax" + " from t_flowStatus fs,t_flow f "
							+ "where fs.flowId=f.id and fs.flowId=? and fs.period=? GROUP BY fs.`period`");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			paramIndex++;
			stmt.setInt(paramIndex, param.getFlowId());
			
			paramIndex++;
			stmt.setString(paramIndex, param.getPeriod());
			
			rs = stmt.executeQuery();
			// The unfinished-row count is taken once, before the loop, using param's flowId and
			// period. It covers all components, including deactivated ones.
			int countStopTime = selectCountStopTimeNull(param);
			List<FlowStatusInfo> list = new LinkedList<FlowStatusInfo>();
			while (rs.next()) {
				FlowStatusInfo ds = new FlowStatusInfo();
				ds.setFlowId(rs.getInt("flowId"));
				ds.setFlowName(rs.getString("flowName"));
				ds.setPeriod(rs.getString("period"));
				String runTimeMin = rs.getString("runTimeMin");
				String stopTimeMax = rs.getString("stopTimeMax");
				ds.setRunTimeMin(changTime(runTimeMin));
				// When any component is unfinished, stopTimeMax is cleared as well. getCosTime
				// then measures from the earliest run time up to the current moment instead of up
				// to the latest recorded stop.
				if (countStopTime > 0) {
					ds.setStopTimeMax("");
					stopTimeMax = "";
				} else {
					ds.setStopTimeMax(changTime(stopTimeMax));
				}
				ds.set_costTime(getCosTime(runTimeMin,stopTimeMax));
				// The unsorted listPeriod drives the size, finished count and status. The
				// config-sorted resultList is only used for display, and it can be shorter when
				// some components are missing from the config.
				List<FlowStatusInfo> listPeriod = selectListByPeriod(rs.getInt("flowId"), param.getPeriod());
				
				List<FlowStatusInfo> resultList = getFlowCompSort(listPeriod, rs.getInt("flowId"));
				
				ds.setFlowCompList(resultList);
				
				ds.set_flowCompListSize(listPeriod.size());
				int overSize = 0; // 结束的任务组 
				int _progressBar = 0;
				// A component counts as finished when its formatted stop time is non-blank, which
				// is the case when a stopTime value is stored.
				for (FlowStatusInfo info : listPeriod) {
					if(StringUtils.isNotBlank(info.getStopTime())){
						overSize = overSize + 1;
					}
				}
				ds.set_overSize(overSize);
				if(listPeriod.size()>0){
					// The ratio is computed in float and truncated by the int cast. For example, 2
					// finished of 3 gives 0.6667 × 100 = 66.67, so the progress is 66. With an
					// empty list, the progress stays 0.
					float size = overSize/((float)listPeriod.size());
					_progressBar = (int)(size*100);
				}
				ds.set_progressBar(_progressBar);
				ds.setPeriodStatus(getFlowStatusByInfoList(listPeriod));
				list.add(ds);
			}
			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// The total here is the number of activated component rows in the period, not a number of
		// pages or periods.
		pm.setTotal(selectPagerListCountByPeriod(param));
		pm.cacl();
		return pm;
	}
	
	public static PagerModel selectPagerListByOnce(FlowStatusInfo param,PagerModel pm) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Builds the single-item detail view of a flow's one-off run. The time span comes from
		// 'once' rows with historyFlag '0' of activated components.
		int flowId = param.getFlowId();
		try {
			// Without GROUP BY, this aggregate always returns one row, holding nulls when nothing
			// matches. The if below is therefore normally entered, and empty times come out as
			// blank strings.
			StringBuilder sql = new StringBuilder(
					"SELECT MIN(fs.runTime) AS runTimeMin,MAX(fs.stopTime) AS stopTimeMax "
							+ "FROM t_flowStatus fs, t_flowComp fc WHERE fs.flowId=? AND fs.`period`='once' AND fs.historyFlag='0' "
							+ "AND fs.flowCompId=fc.id AND fc.activated='true'");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			paramIndex++;
			stmt.setInt(paramIndex, flowId);
			
			rs = stmt.executeQuery();
			List<FlowStatusInfo> list = new LinkedList<FlowStatusInfo>();
			FlowStatusInfo info = new FlowStatusInfo();
			if (rs.next()) {
				// The unfinished count, component list and total use param's period, while the
				// time span above is fixed to 'once'. Callers therefore pass "once" as the period
				// to keep the two consistent.
				int countStopTime = selectCountStopTimeNull(param);
				String runTimeMin = rs.getString("runTimeMin");
				String stopTimeMax = rs.getString("stopTimeMax");
				info.setRunTimeMin(changTime(runTimeMin));
				if (countStopTime > 0) {
					info.setStopTimeMax("");
					stopTimeMax = "";
				} else {
					info.setStopTimeMax(changTime(stopTimeMax));
				}
				info.set_costTime(getCosTime(runTimeMin,stopTimeMax));
			}
			// The flow id, name, period and components are filled after the if, so the page list
			// always holds exactly one bean, even for a flow without 'once' rows.
			info.setFlowId(flowId);
			info.setFlowName(FlowServices.selectFlowName(flowId));
			info.setPeriod(param.getPeriod());
			List<FlowStatusInfo> listPeriod = selectListByPeriod(flowId, param.getPeriod());
			
			List<FlowStatusInfo> resultList = getFlowCompSort(listPeriod, flowId);

			info.setFlowCompList(resultList);
			
			info.set_flowCompListSize(listPeriod.size());
			int overSize = 0; // 结束的任务组 
			int _progressBar = 0;
			for (FlowStatusInfo periodInfo : listPeriod) {
				if(StringUtils.isNotBlank(periodInfo.getStopTime())){
					overSize = overSize + 1;
				}
			}
			
			info.set_overSize(overSize);
			if(listPeriod.size()>0){
				float size = overSize/((float)listPeriod.size());
				_progressBar = (int)(size*100);
			}
			info.set_progressBar(_progressBar);
			info.setPeriodStatus(getFlowStatusByInfoList(listPeriod));
			list.add(info);
			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		pm.setTotal(selectPagerListCountByPeriod(param));
		pm.cacl();
		return pm;
	}
	
	public static PagerModel selectPagerListByPeriodNow(FlowStatusInfo param,PagerModel pm,String periodType) throws ServletException{
		// Builds the detail view for the flow's current period. For periodType "dict", that is the
		// period of the latest run. For any other periodType, it is the largest non-once period
		// with historyFlag '0', compared as strings.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn02 = null;
		PreparedStatement stmt02 = null;
		ResultSet rs02 = null;
		int flowId = param.getFlowId();
		try {
			String period = "";
			conn = C3p0.getInstance().getConnection();
			// In the "dict" branch the connection opened above goes unused, because
			// getPeriodByRunTime takes its own connection. It is still closed in the finally
			// block.
			if("dict".equals(periodType)){
				FlowStatusInfo flowStatusInfo = getPeriodByRunTime(flowId);
				if(flowStatusInfo != null){
					period = flowStatusInfo.getPeriod();
				}
			}else{
				int paramIndex = 0;
				// MAX on a string column picks the lexicographically largest period. This equals
				// the newest period only when periods are written in a fixed-width, sortable form.
				StringBuilder sql01= new StringBuilder("SELECT MAX(fs.`period`) AS period FROM t_flowStatus fs WHERE fs.flowId=? AND fs.historyFlag='0' AND fs.`period`<>'once'");
				stmt = conn.prepareStatement(sql01.toString());
				paramIndex++;
				stmt.setInt(paramIndex, flowId);
				rs = stmt.executeQuery();
				if(rs.next()){
					period = rs.getString("period");
				}
			}
			// When no period is found, the page list is left as the caller passed it. The total
			// below is then counted with whatever period param already held.
			if(StringUtils.isNotBlank(period)){
				int paramIndex02 = 0;
				StringBuilder sql02 = new StringBuilder(
						"SELECT MIN(fs.runTime) AS runTimeMin,MAX(fs.stopTime) AS stopTimeMax "
								+ "FROM t_flowStatus fs, t_flowComp fc  WHERE fs.flowId=? AND fs.historyFlag='0' AND fs.`period`=? AND fs.flowCompId=fc.id AND fc.activated='true'");
				// A second pooled connection is taken while the first is still open, so this
				// method holds two connections at once. Both are released in the finally block.
				conn02 = C3p0.getInstance().getConnection();
				stmt02 = conn02.prepareStatement(sql02.toString());
				paramIndex02++;
				stmt02.setInt(paramIndex02, flowId);
				paramIndex02++;
				stmt02.setString(paramIndex02, period);
				rs02 = stmt02.executeQuery();
				List<FlowStatusInfo> list = new LinkedList<FlowStatusInfo>();
				if (rs02.next()) {
					FlowStatusInfo ds = new FlowStatusInfo();
					ds.setFlowId(flowId);
					ds.setFlowName(FlowServices.selectFlowName(flowId));
					ds.setPeriod(period);
					// The found period is copied into param so that selectCountStopTimeNull,
					// selectListByPeriod and the final count all use it. This is a side effect
					// visible to the caller.
					param.setPeriod(period);
					int countStopTime = selectCountStopTimeNull(param);
					String runTimeMin = rs02.getString("runTimeMin");
					String stopTimeMax = rs02.getString("stopTimeMax");
					ds.setRunTimeMin(changTime(runTimeMin));
					if (countStopTime > 0) {
						ds.setStopTimeMax("");
						stopTimeMax = "";
					} else {
						ds.setStopTimeMax(changTime(stopTimeMax));
					}
					ds.set_costTime(getCosTime(runTimeMin,stopTimeMax));
					List<FlowStatusInfo> listPeriod = selectListByPeriod(flowId, param.getPeriod());
					
					List<FlowStatusInfo> resultList = getFlowCompSort(listPeriod, flowId);
					
					ds.setFlowCompList(resultList);
					
					ds.set_flowCompListSize(listPeriod.size());
					int overSize = 0; // 结束的任务组 
					int _progressBar = 0;
					for (FlowStatusInfo info : listPeriod) {
						if(StringUtils.isNotBlank(info.getStopTime())){
							overSize = overSize + 1;
						}
					}
					ds.set_overSize(overSize);
					if(listPeriod.size()>0){
						float size = overSize/((float)listPeriod.size());
						_progressBar = (int)(size*100);
					}
					ds.set_progressBar(_progressBar);
					ds.setPeriodStatus(getFlowStatusByInfoList(listPeriod));
					list.add(ds);
				}
				pm.setList(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
			closeAll(conn02, stmt02, rs02);
		}
		// This total is the number of activated component rows in the chosen period, as in
		// selectPagerListByPeriod.
		pm.setTotal(selectPagerListCountByPeriod(param));
		pm.cacl();
		return pm;
	}
	
	public static int selectPagerListCountByPeriod(FlowStatusInfo param) throws ServletException{
		// Counts the status rows of activated components for param's flowId and period. The period
		// views use this count as their pager total.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			StringBuilder sql = new StringBuilder(
					"select COUNT(*) c from t_flowStatus fs, t_flowComp fc where fs.flowId=? and fs.period = ? AND fs.flowCompId=fc.id AND fc.activated='true'");
			conn = C3p0.getInstance().getConnection();

			stmt = conn.prepareStatement(sql.toString());
			
			int paramIndex = 0;
			paramIndex++;
			stmt.setInt(paramIndex, param.getFlowId());
			
			paramIndex++;
			stmt.setString(paramIndex, param.getPeriod());
			
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt("c");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	public static int selectCountStopTimeNull(FlowStatusInfo param) throws ServletException{
		// Counts the rows of a flow and period that have no stopTime, meaning components that have
		// not finished. A count above zero makes callers blank the stop time. The join with t_flow
		// leaves out rows whose flow row is gone, and no activated filter is applied.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuilder sql = new StringBuilder(
					"select count(*) c from t_flowStatus fs,t_flow f where fs.flowId=f.id and fs.flowId=? and fs.period=? and fs.stopTime IS NULL");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			
			int paramIndex = 0;
			paramIndex++;
			stmt.setInt(paramIndex, param.getFlowId());
			
			paramIndex++;
			stmt.setString(paramIndex, param.getPeriod());
			
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 0;
			}
			return rs.getInt("c");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * 按flowId 查询周期
	 * 
	 * @param id
	 * @return
	 * @throws ServletException
	 */
	public static List<FlowStatusInfo> selectPeriods(String id) throws ServletException{
		// Lists the distinct periods recorded for a flow, 'once' and 'rt' included, in whatever
		// order the GROUP BY yields. Only the period field of each bean is filled.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder(
					"select fs.period from t_flowStatus fs where fs.flowId=? group by fs.period ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, id);
			rs = stmt.executeQuery();
			List<FlowStatusInfo> list = new LinkedList<FlowStatusInfo>();
			while (rs.next()) {
				FlowStatusInfo info = new FlowStatusInfo();
				info.setPeriod(rs.getString("period"));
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
	
	public static FlowStatusInfo selectNowPeriodStatus(FlowStatusInfo param) throws ServletException{
		// Builds the same single-period summary as selectPagerListByPeriod but returns it
		// directly. The component list is left in query order instead of being sorted by the
		// dependency config.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		FlowStatusInfo info = new FlowStatusInfo();
		try {
			StringBuilder sql = new StringBuilder("select fs.flowId,f.name AS flowName,fs.period, Min(fs.runTime) AS runTimeMin, MAX(fs.stopTime) AS stopTimeMax from t_flowStatus fs,t_flow f where fs.flowId=f.id and fs.flowId=? and fs.period=? GROUP BY fs.`period`");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			paramIndex++;
			stmt.setInt(paramIndex, param.getFlowId());
			
			paramIndex++;
			stmt.setString(paramIndex, param.getPeriod());
			
			rs = stmt.executeQuery();
			// The unfinished-row count uses param's flowId and period, the same pair bound to the
			// summary query.
			int countStopTime = selectCountStopTimeNull(param);
			if (rs.next()) {
				info.setFlowId(rs.getInt("flowId"));
				info.setFlowName(rs.getString("flowName"));
				info.setPeriod(rs.getString("period"));
				info.setRunTimeMin(FlowStatusServices.changTime(rs.getString("runTimeMin")));
				String runTimeMin = rs.getString("runTimeMin");
				String stopTimeMax = rs.getString("stopTimeMax");
				if (countStopTime > 0) {
					info.setStopTimeMax("");
					stopTimeMax = "";
				} else {
					info.setStopTimeMax(FlowStatusServices.changTime(stopTimeMax));
				}
				info.set_costTime(getCosTime(runTimeMin,stopTimeMax));
				List<FlowStatusInfo> listPeriod = selectListByPeriod(rs.getInt("flowId"), rs.getString("period"));
				info.setFlowCompList(listPeriod);
				info.set_flowCompListSize(listPeriod.size());
				int overSize = 0; // 结束的任务组
				int _progressBar = 0;
				for (FlowStatusInfo info01 : listPeriod) {
					if (StringUtils.isNotBlank(info01.getStopTime())) {
						overSize = overSize + 1;
					}
				}
				info.set_overSize(overSize);
				if (listPeriod.size() > 0) {
					float size = overSize / ((float) listPeriod.size());
					_progressBar = (int) (size * 100);
				}
				info.set_progressBar(_progressBar);
				info.setPeriodStatus(getFlowStatusByInfoList(listPeriod));
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// Reached only when the flow has no row for that period. The caller then receives a bean
		// whose fields are all unset.
		return info;
	}

	// ================固定查询
	public static boolean deleteById(int id) throws ServletException {
		// Deletes one status row by its primary key. It returns true only when exactly one row was
		// removed. Zero affected rows, for an unknown id, throw a ServletException after the
		// connection has been released.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int del = 0;

		try {
			conn = C3p0.getInstance().getConnection();

			String sql = "delete from t_flowStatus where id = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, id);
			del = stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}

		if (del == 1) {
			return true;
		} else {
			throw new ServletException("删除失败！");
		}
	}
	
	public static List<Integer> getStatusByFlowId(int id,List<Integer> list){
		// Adds id to the given list when the flow has at least one status row and every one of
		// them is "success". The same list object is returned. A flow with no rows leaves the list
		// unchanged.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sql = new StringBuilder("select  * from t_flowStatus where flowId= ").append(id).toString();
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			List<FlowStatusInfo> statusList = null;
			while (rs.next()) {
				// statusList is created only when the first row arrives. A null list after the
				// loop therefore means the flow has no status rows, and decide is skipped.
				if (statusList == null) {
					statusList = new LinkedList<FlowStatusInfo>();
				}
				FlowStatusInfo info = new FlowStatusInfo();
				info.setFlowId(rs.getInt("flowId"));
				info.setStatus(rs.getString("status"));
				statusList.add(info);
			}
			if(statusList!=null){
				Boolean flag = decide(statusList);
				if(flag){
					list.add(id);
				}
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			closeAll(conn, stmt, rs);
		}
		return list;
	}

	public static int getRunNodeId(String flowId,String flowCompId,String period){
		// Returns the runNode value stored for one flow, component and period. When several rows
		// match, the first returned row is used.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			String sql = "select runNode from `t_flowStatus` where flowId =? and flowCompId=? and period=? ";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, flowId);
			stmt.setString(2, flowCompId);
			stmt.setString(3, period);
			rs = stmt.executeQuery();
			// -1 stands for "no row found". The same -1 is returned after a SQLException, so
			// callers cannot tell a missing row from a failed query.
			if(!rs.next()){return -1;}
			return rs.getInt("runNode");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeAll(conn, stmt, rs);
		}
		return -1;
	}

	public static List<Integer> getRunNodeList(String flowId, String flowCompId) {
		// Returns the distinct runNode values of a flow, optionally limited to one component. On a
		// SQLException, the values read so far are returned, possibly none.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Integer> intList = new LinkedList<Integer>();
		try {
			conn = C3p0.getInstance().getConnection();
			// flowCompId is bound as parameter 2 only when it is non-blank. A blank value
			// therefore lists nodes across all of the flow's components.
			StringBuilder sql = new StringBuilder("select DISTINCT(runNode) from `t_flowStatus` where flowId =? ");
			if(StringUtils.isNotBlank(flowCompId)){
				sql.append(" and flowCompId=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, flowId);
			if(StringUtils.isNotBlank(flowCompId)){
				stmt.setString(2, flowCompId);
			}
			rs = stmt.executeQuery();
			while (rs.next())
				intList.add(rs.getInt("runNode"));
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeAll(conn, stmt, rs);
		}
		return intList;
	}

	/**
	 * Returns false at the first status other than "success", null included. An empty list yields
	 * true.
	 */
	private static Boolean decide(List<FlowStatusInfo> statusList) {
		for(int i =0;i<statusList.size();i++ ){
			if(!"success".equals(statusList.get(i).getStatus())){
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Turns a string of epoch milliseconds into "yyyy-MM-dd HH:mm:ss,SSS" in the JVM's default
	 * time zone. Null or blank input gives an empty string.
	 */
	public static String changTime(String time){
		String reTime = "";
		if (StringUtils.isNotBlank(time)) {
			// Long.valueOf throws NumberFormatException for any non-numeric text, for example an
			// already formatted date. Callers must pass the raw column value.
			long millis = Long.valueOf(time);
			Date date = new Date(millis);
			
			// A formatter is built on every call, so no SimpleDateFormat instance is shared
			// between threads.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
			reTime = sdf.format(date);
		}
		return reTime;
	}
	
	/**
	 * 根据开始时间，结束时间计算耗时
	 */
	public static String getCosTime(String start,String end){
		// Formats the time between two epoch-millisecond strings in hours, minutes and seconds. A
		// blank start returns "0.000秒". A blank end measures up to the current moment.
		String costTime = "0.000秒";
		if(StringUtils.isNotBlank(start)){
			if(StringUtils.isBlank(end)){
					costTime = new DecimalFormat("0.000").format((System.currentTimeMillis()-Long.valueOf(start))/1000.0);
			}else{
				costTime = new DecimalFormat("0.000").format((Long.valueOf(end)-Long.valueOf(start))/1000.0);
			}
			// A negative difference, with stop before start, is clamped to "0.000".
			if(costTime.contains("-")){
				costTime = "0.000";
			}
			// bigTime is the whole number of seconds before the decimal point. Only the branch for
			// 60 seconds or less keeps the three decimals.
			String bigTime = costTime.substring(0,costTime.indexOf("."));
			String costTimeH = "";
			String costTimeM = "";
			String costTimeS = "";
			long bigTimeS = Long.valueOf(bigTime);
			// Example: start 1000 and end 3725500 give 3724.500 seconds, so bigTimeS is 3724. That
			// is 1 hour; minute holds the remaining 124 seconds, giving 2 minutes and 4 seconds,
			// so the result is "1小时2分4秒".
			if(bigTimeS>3600){
				costTimeH = new DecimalFormat("0").format((bigTimeS/60/60));
				costTime = costTimeH + "小时";
				long minute = bigTimeS-(Long.valueOf(costTimeH)*60*60);
				costTimeM = new DecimalFormat("0").format((minute/60));
				costTime = costTime + costTimeM + "分";
				costTimeS = new DecimalFormat("0").format(minute-(Long.valueOf(costTimeM))*60);
				costTime = costTime + costTimeS + "秒";
			}else if(bigTimeS>60){
				costTimeM = new DecimalFormat("0").format((bigTimeS/60));
				costTime = costTimeM + "分";
				costTimeS = new DecimalFormat("0").format(bigTimeS-(Long.valueOf(costTimeM))*60);
				costTime = costTime + costTimeS+"秒";
			}else{
				// For up to 60 seconds, the fractional text is kept. For example, 45250 ms gives
				// "45.250秒".
				costTime = costTime + "秒";
			}
		}
		return costTime;
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and returns epoch milliseconds.
	 */
	public static long fromDateStringToLong(String inVal) { // 此方法计算时间毫秒
		Date date = new Date(); // 定义时间类型
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A blank input is replaced by the current time formatted to whole seconds. The result is
		// then the current moment with its milliseconds dropped.
		if(StringUtils.isBlank(inVal)){
			inVal = inputFormat.format(date);
		}
		try {
			// If parsing fails, the stack trace is printed and date still holds the Date created
			// at the start. The method then returns the current time, milliseconds included,
			// instead of throwing.
			date = inputFormat.parse(inVal); // 将字符型转换成日期型
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date.getTime(); // 返回毫秒数
	}

}
