/*
 * Data-access and dispatch methods for alert triggers stored in t_trigger. Each method opens its
 * own connection from C3p0 and hands it to closeAll in a finally block. Owner filtering uses
 * createUid, where the value 1 (or the username admin in selectList02) drops the owner condition.
 * getMids parses a trigger's strategy JSON into the monitor ids it uses. notifyNodeByTriggerId
 * turns the trigger and those monitors into a JSON message, sends it to a node through Bootstrap2,
 * and on success writes the node id back to the row. updateStatus writes the new status only after
 * that send reports success.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.DataCategoryInfo;
import com.belratix.realTime.services.db.bean.DatasourceInfo;
import com.belratix.realTime.services.db.bean.MonitorInfo;
import com.belratix.realTime.services.db.bean.TaskInfo;
import com.belratix.realTime.services.db.bean.TriggerInfo;
import com.belratix.realTime.services.db.bean.sys.DataCategoryTree;
import com.belratix.realTime.services.socket.ClientHandler;
import com.belratix.realTime.services.socket.NodeResponse;
import com.belratix.realTime.services.socket.node2.Bootstrap2;
import com.belratix.realTime.services.socket.node2.Node2;
import com.belratix.realTime.utils.LogUtils;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 告警配置表
 * @TableName t_trigger
 * @FieldMap TriggerInfo
 * @see TriggerInfo
 */
public class TriggerServices extends CommonServices{
	static Logger logger = Logger.getLogger(TriggerServices.class);

	public static void main(String[] args) throws IOException, PropertyVetoException {
		
	}
	
	
	/**
	 * Builds the page query from the same optional filters as selectPagerListCount, so the two
	 * must change together or the total will not match the rows. The correlated subquery returns
	 * the newest triggerDateTime from t_triggerHistory for each trigger, or null when it has no
	 * history. Placeholders are bound in the order the filters were appended, with offset and page
	 * size always last, matching the "limit offset,count" form.
	 */
	public static PagerModel selectPagerList(TriggerInfo param,PagerModel pm) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select t.*,n.id nId,n.name nName,n.ip nIp,n.port nPort, ");
			sql.append("(SELECT r.triggerDateTime FROM t_triggerHistory r where r.triggerId=t.id order by r.triggerDateTime desc limit 1) triggerDateTime ");
			sql.append("from t_trigger t LEFT JOIN t_node n ON t.nodeId=n.id  where 1=1");
			// A createUid of 1 is treated the same as a blank one, so that user sees triggers of
			// every owner.
			if(StringUtils.isNotBlank(param.getCreateUid())&&!"1".equals(param.getCreateUid())){
				sql.append(" and t.`createUid`=?  ");
			}
			if (StringUtils.isNotBlank(param.getName())) {
				sql.append(" and t.name like ? ");
			}

			if(StringUtils.isNotBlank(param.getPriority())){
				sql.append(" and priority=?");
			}

			sql.append(" order by id desc limit ?,?");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			logger.debug("--------------------????"+sql);
			// paramIndex counts up so each value lands on the next ? in append order. For example,
			// with only a name filter, the name pattern is 1, the offset 2 and the page size 3.
			int paramIndex = 0;
			if(StringUtils.isNotBlank(param.getCreateUid())&&!"1".equals(param.getCreateUid())){
				paramIndex++;stmt.setString(paramIndex, param.getCreateUid());
			}
			if (StringUtils.isNotBlank(param.getName())) {
				// The name is wrapped in % on both sides, so "cpu" matches any trigger whose name
				// contains cpu anywhere.
				paramIndex++;stmt.setString(paramIndex, "%" + param.getName() + "%");
			}

			if (StringUtils.isNotBlank(param.getPriority())){
				paramIndex++;stmt.setString(paramIndex, param.getPriority());
			}
			paramIndex++;stmt.setInt(paramIndex, pm.getOffset());
			paramIndex++;stmt.setInt(paramIndex, pm.getPageSize());
			rs = stmt.executeQuery();
			List<TriggerInfo> list = new LinkedList<TriggerInfo>();
			while (rs.next()) {
				TriggerInfo data = new TriggerInfo();
				data.setId(rs.getInt("id"));
				data.setName(rs.getString("name"));
				data.setPeriodType(rs.getString("periodType"));
				data.setCron(rs.getString("cron"));
				data.setStatus(rs.getString("status"));
				data.setTriggerDateTime(rs.getString("triggerDateTime"));
				// nodeId comes from the trigger row and nId from the joined node. When no node row
				// matches, the LEFT JOIN yields nulls, and getInt reads those as 0.
				data.setNodeId(rs.getInt("nodeId"));
				data.setnId(rs.getInt("nId"));
				data.setnIp(rs.getString("nIp"));
				data.setnName(rs.getString("nName"));
				data.setnPort(rs.getString("nPort"));
				data.setPriority(rs.getString("priority"));
				data.setCategoryId(rs.getInt("categoryId"));
				list.add(data);
			}
			pm.setList(list);
			// The total comes from a second query on its own connection. pm.cacl is called only
			// after both the list and the total are set.
			pm.setTotal(selectPagerListCount(param));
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
	 * Counts rows under the same createUid, name and priority filters as selectPagerList, but
	 * without the node join, the history subquery or paging. The binding order must match the
	 * append order in the same way.
	 */
	public static int  selectPagerListCount(TriggerInfo param) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try {
			StringBuilder sql = new StringBuilder("select count(*) c from t_trigger t where 1=1");
			if (StringUtils.isNotBlank(param.getCreateUid())&&!"1".equals(param.getCreateUid())){
				sql.append(" and t.`createUid`=?  ");
			}
			if (StringUtils.isNotBlank(param.getName())){
				sql.append(" and name like ?");
			}
			if(StringUtils.isNotBlank(param.getPriority())){
				sql.append(" and priority=? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if(StringUtils.isNotBlank(param.getCreateUid())&&!"1".equals(param.getCreateUid())){
				paramIndex++;stmt.setString(paramIndex , param.getCreateUid());
			}
			if (StringUtils.isNotBlank(param.getName())){
				paramIndex++;stmt.setString(paramIndex, "%"+param.getName()+"%");
			}
			if(StringUtils.isNotBlank(param.getPriority())){
				paramIndex++;stmt.setString(paramIndex, param.getPriority());
			}
			rs = stmt.executeQuery();		
			if(rs.next()){
				return rs.getInt("c");
			}else{
				return 0;
			}		
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn,stmt,rs);		
		}		
	}
	
	/**
	 * Runs the given SQL text unchanged through a plain Statement and logs it at error level. On
	 * any exception it prints the trace and returns an empty list instead of throwing.
	 */
	@SuppressWarnings("unused")
	public static List<DatasourceInfo> selectList(String sql,boolean newIndex) {
		Connection conn = null;
		Statement stmt=null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.createStatement();
			logger.error("sql="+sql);
			rs = stmt.executeQuery(sql);
			List<DatasourceInfo> list = new LinkedList<DatasourceInfo>();
			StringBuilder idsBuff = new StringBuilder();
			while(rs.next()){
				DatasourceInfo data = new DatasourceInfo();
			}
			String ids;
			if(newIndex&&idsBuff.length()>0){
				ids = idsBuff.toString();
				if(ids.endsWith(",")){
					ids = ids.substring(0,ids.length()-1).toString();
				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeAll(conn, stmt, rs);
		}
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * Loads every trigger but fills only id, name, strategy and categoryId. getTriggers depends on
	 * strategy being present so it can find monitor ids.
	 */
	public static List<TriggerInfo> selectList() throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_trigger where 1=1");
			stmt = conn.prepareStatement(sql.toString());
			List<TriggerInfo> list = new LinkedList<TriggerInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				TriggerInfo info = new TriggerInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setStrategy(rs.getString("strategy"));
				info.setCategoryId(rs.getInt("categoryId"));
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
	 * 添加数据权限过滤
	 * @param username
	 * @return
	 * @throws ServletException
	 */
	public static List<TriggerInfo> selectList02(String username,JSONArray array) throws ServletException{
		// Any username other than admin limits rows to that creator's name. When array has items,
		// each is cast to DataCategoryTree and its id becomes one ? in an in-list; two items, for
		// example, give "categoryId in ( ? , ? )". An element of another type makes the cast fail,
		// and the call then throws ServletException.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// categoryIds collects the ids as text only so the loop can tell whether a comma is needed
		// before the next ?. It is never bound into the query.
		String categoryIds="";
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_trigger where 1=1 ");
			if(!"admin".equals(username)){
				sql.append(" and createUsername=?  ");
			}
			if(array!=null&&array.size()>0){
				sql.append(" and categoryId in ( ");
				for(int i=0;i<array.size();i++){
					DataCategoryTree item=(DataCategoryTree)array.get(i);
					if(StringUtils.isNotBlank(categoryIds)){
						categoryIds+=",";
						sql.append(" , ");
					}
					categoryIds+= item.getId();
					sql.append(" ? ");
				}
				sql.append(" ) ");
			}
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex=0;
			if(!"admin".equals(username)){
				paramIndex++;stmt.setString(paramIndex , username);
			}
			// This second pass binds the ids in the same order the placeholders were added. It
			// starts after the optional username at index 1.
			if(array!=null&&array.size()>0){
				for(int i=0;i<array.size();i++){
					DataCategoryTree	item=(DataCategoryTree)array.get(i);
					paramIndex++;stmt.setInt(paramIndex ,  item.getId());
				}
			}
			List<TriggerInfo> list = new LinkedList<TriggerInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				TriggerInfo info = new TriggerInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setPriority(rs.getString("priority"));
				// Stored priority codes become display labels: high and middle get their own
				// labels, and any other value, including null, falls to the low label. Status
				// works the same way: only "on" gets the active label.
				if("high".equals(info.getPriority())){
					info.setPriority("高");
				} else if("middle".equals(info.getPriority())){
					info.setPriority("中");
				}else{
					info.setPriority("低");
				}
				info.setStatus(rs.getString("status"));
				if("on".equals(info.getStatus())){
					info.setStatus("生效");
				} else {
					info.setStatus("失效");
				}
				info.setCreateTime(rs.getString("createTime"));
				info.setStrategy(rs.getString("strategy"));
				info.setCategoryId(rs.getInt("categoryId"));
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
	@SuppressWarnings("unused")
	public HashMap<String,String>selectTrigger(String name){	
		// An instance method, unlike the rest of the class. It maps a trigger name to the name of
		// its t_stage row through stage_id. Because the query filters on one name, the map holds
		// at most one key. On SQLException it returns whatever was collected, possibly an empty
		// map.
		Connection conn = null;
		PreparedStatement stmt=null;
		ResultSet rs = null;		
		HashMap<String, String >map=new HashMap<String,String>();
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sb =new StringBuilder();			
			sb.append("SELECT t1.name  , t2.name belong FROM t_trigger  AS t1 ,t_stage AS t2 WHERE  t1.stage_id  = t2.id and t1.name = ?");
			stmt = conn.prepareStatement(sb.toString());
			stmt.setString(1, name);
			 rs=stmt.executeQuery();
			while (rs.next()) {
				map.put(rs.getString("name"), rs.getString("belong"));
			}			
			return map;
		} catch (SQLException e) {
			e.printStackTrace();
			return map;
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 * 查询告警：报表中心修改告警用
	 * @param id
	 * @param createUid
	 * @return
	 * @throws ServletException
	 */
	public static TriggerInfo selectByIdToJsp(int id, int createUid) throws ServletException {
		// A createUid of 1, or any value of 0 or below, looks up by id alone. Any other value also
		// requires the owner to match, so another user's trigger comes back as null.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select * FROM t_trigger where id=? ");
			if(createUid>0&&createUid!=1 ){
				sql.append("and createUid=?  ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if(createUid>0&&createUid!=1 ){
				stmt.setInt(2, createUid);
			}
			TriggerInfo info = new TriggerInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setStatus(rs.getString("status"));
				info.setStrategy(rs.getString("strategy"));
				String periodType = rs.getString("periodType");
				String cron = rs.getString("cron");
				String digital = "";
				info.setPeriodType(periodType);
				if("minute".equals(periodType)){ //分钟
					String[] crons = cron.split(" ");
					digital = crons[0].replace("*/", "");
					cron = "* * * * *";
				}else if("hour".equals(periodType)){ //小时
					String[] crons = cron.split(" ");
					digital = crons[1].replace("*/", "");
					cron = crons[0]+" * * * *";
				} else if("day".equals(periodType)){ //天
					String[] crons = cron.split(" ");
					digital = crons[2].replace("*/", "");
					cron = crons[0]+" "+crons[1]+" * * *";
				}
				info.setPeriodType(periodType);
				info.setDigital(digital);
				info.setCron(cron);
				info.setPriority(rs.getString("priority"));
				info.setLimitType(rs.getString("limitType"));
				info.setMaxTimes(rs.getInt("maxTimes"));
				info.setPeriodTimes(rs.getString("periodTimes"));
				info.setLastPeriod(rs.getString("lastPeriod"));
				info.setNotice(rs.getString("notice"));
				info.setShellFile(rs.getString("shellFile"));
				info.setNoticeTemplate(rs.getString("noticeTemplate"));
				info.setNodeId(rs.getInt("nodeId"));
				info.setCategoryId(rs.getInt("categoryId"));
				// The category name stays empty when DataCategoryServices.selectById returns null
				// for the stored categoryId.
				String categoryName = "";
				DataCategoryInfo param =new DataCategoryInfo();
				param.setId(info.getCategoryId());
				param=DataCategoryServices.selectById(param);
				if(param!=null){
					categoryName = param.getName();
				}
				info.setCategoryName(categoryName);
			}else{
				return null;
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
	 * Uses the same owner rule as selectByIdToJsp but returns the raw cron and periodType,
	 * together with nodeId and the limit fields. Returns null when no row matches id under that
	 * rule. notifyNodeByTriggerId and getMonitorList both rely on this lookup.
	 */
	public static TriggerInfo selectById(int id, int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select * FROM t_trigger where id=? ");
			if(createUid>0&&createUid!=1 ){
				sql.append("and createUid=?  ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if(createUid>0&&createUid!=1 ){
				stmt.setInt(2, createUid);
			}
			TriggerInfo info = new TriggerInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setStatus(rs.getString("status"));
				info.setStrategy(rs.getString("strategy"));
				info.setPeriodType(rs.getString("periodType"));
				info.setCron(rs.getString("cron"));
				info.setPriority(rs.getString("priority"));
				info.setLimitType(rs.getString("limitType"));
				info.setMaxTimes(rs.getInt("maxTimes"));
				info.setPeriodTimes(rs.getString("periodTimes"));
				info.setLastPeriod(rs.getString("lastPeriod"));
				info.setNotice(rs.getString("notice"));
				info.setShellFile(rs.getString("shellFile"));
				info.setNoticeTemplate(rs.getString("noticeTemplate"));
				info.setNodeId(rs.getInt("nodeId"));
				info.setCategoryId(rs.getInt("categoryId"));
			}else{
				return null;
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
	 * @param id
	 * @param createUid
	 * @return
	 * @throws ServletException
	 */
	public static TriggerInfo selectById2(int id, int createUid) throws ServletException {
		// Joins each trigger to the t_task row whose dsId is the trigger id and whose type is
		// alert. periodType, cron and priority are taken from the task rather than from the
		// trigger. When several tasks match, only the first row is used. When none match, the
		// method throws ServletException rather than returning null.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("SELECT tr.id,tr.name,tr.strategy,tr.shellFile,tr.noticeTemplate,task.periodType,task.cron,task.priority,tr.notice,tr.categoryId ");
			sql.append(" FROM t_trigger tr,t_task task where tr.id=task.dsId and task.type='alert' and tr.id=? ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			TriggerInfo info = new TriggerInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setStrategy(rs.getString("strategy"));
				info.setCron(rs.getString("cron"));
				info.setPeriodType(rs.getString("periodType"));
				info.setNotice(rs.getString("notice"));
				info.setPriority(rs.getString("priority"));
				info.setShellFile(rs.getString("shellFile"));
				info.setNoticeTemplate(rs.getString("noticeTemplate"));
				info.setCategoryId(rs.getInt("categoryId"));
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		throw new ServletException("查询不到告警！");
	}

	/**
	 * Any createUid other than 1 restricts the delete to that owner. Zero deleted rows, from a
	 * missing id or a different owner, return false and leave the history untouched.
	 */
	public static boolean deleteById(int id,int createUid, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("delete from t_trigger where id = ? ");
			if(createUid!=1){
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1,id);
			if(createUid!=1){
				stmt.setInt(2, createUid);
			}
			logInfo.setSql(sql.toString());
			int del = stmt.executeUpdate();
			if (del!=1) {
				return false;
			}
			//删除告警历史
			boolean delHistory = TriggerHistoryServices.deleteById(id);
			// History is deleted only after the trigger row is gone. Its result is only logged, so
			// the method still returns true when the history delete fails.
			logger.info("删除监控告警历史   = "+delHistory);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return true;
	}

	/**
	 * A blank status is stored as "off", so a new trigger starts inactive unless the caller sets a
	 * status. createTime comes from the database's now(). The 13 placeholders are bound with a
	 * running counter in column order, and nodeId is not written here.
	 */
	public static boolean insert(TriggerInfo info, LogInfo logInfo) throws ServletException {
		if(StringUtils.isBlank(info.getStatus()))
			info.setStatus("off");
		logger.info(info);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i =0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("insert into t_trigger (name,status,strategy,periodType,cron,notice,priority,createUid,createUsername,createTime,shellFile,noticeTemplate,maxTimes,categoryId) ");
			sql.append("values (?,?,?,?,?,?,?,?,?,now(),?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			i++;stmt.setString(i,info.getName());
			i++;stmt.setString(i,info.getStatus());
			i++;stmt.setString(i, info.getStrategy());
			i++;stmt.setString(i, info.getPeriodType());
			i++;stmt.setString(i, info.getCron());
			i++;stmt.setString(i, info.getNotice());
			i++;stmt.setString(i, info.getPriority());
			i++;stmt.setString(i, info.getCreateUid());
			i++;stmt.setString(i, info.getCreateUsername());
			i++;stmt.setString(i, info.getShellFile());
			i++;stmt.setString(i, info.getNoticeTemplate());
			i++;stmt.setInt(i, info.getMaxTimes());
			i++;stmt.setInt(i, info.getCategoryId());
			int count = stmt.executeUpdate();		
			// The log entry is written before the count is checked, so a failed insert is logged
			// too.
			logInfo.setStatus(count==1);
			logInfo.setSql(sql.toString()+" count="+count+";");
			 LogUtils.write(logInfo);
			// When one row is inserted, the generated key is copied into info.setId so the caller
			// can use the new id. Any other count falls through to the "insert faild!" exception.
			if (count == 1) {
				rs = stmt.getGeneratedKeys();
				if(rs.next()) {
					int autoId = rs.getInt(1);
					info.setId(autoId);
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		throw new ServletException("insert faild!");
	}

	/**
	 * 产生告警的任务
	 * @throws ServletException 
	 */
	@Deprecated
	@SuppressWarnings("unused")
	private static void createTriggerTask(TriggerInfo info) throws ServletException {
		// Creates at most one alert task per trigger: it returns early if TaskServices already has
		// one. Otherwise it inserts a task whose dsId is the trigger id, copying the trigger's
		// schedule and priority. This is the kind of t_task row selectById2 joins on. changeOnLine
		// runs only after a successful insert. createUid must be a numeric string, or
		// Integer.valueOf throws NumberFormatException.
		if(TaskServices.selectTriggerTask(info.getId())!=null){
			logger.info("告警的任务已经存在！");
			return;
		}
		TaskInfo taskInfo = new TaskInfo();
		taskInfo.setDsId(String.valueOf(info.getId()));
		taskInfo.setName("告警的任务");
		taskInfo.setType("alert");
		taskInfo.setStatus("init");
		taskInfo.setCreateUid(Integer.valueOf(info.getCreateUid()));
		taskInfo.setCreateUsername(info.getCreateUsername());
		taskInfo.setPeriodType(info.getPeriodType());
		taskInfo.setCron(info.getCron());
		taskInfo.setScheduled("1");//默认
		taskInfo.setPriority(info.getPriority());
		taskInfo.setOnLine("on");//默认
		
		if(TaskServices.insert(taskInfo)){
			TaskServices.changeOnLine(taskInfo);
		}else{
			throw new ServletException("创建告警的任务失败！");
		}
	}

	/**
	 * Overwrites every editable column, including nodeId, maxTimes and categoryId, for the row
	 * with info's id. Exactly one affected row returns true. Zero rows, as with an unknown id, end
	 * in the "update faild!" exception after the log entry has been written.
	 */
	public static boolean update(TriggerInfo info, LogInfo logInfo) throws ServletException {
		logger.info(info);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i =0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_trigger set name=?,status=?,strategy=?,periodType=?,cron=?,notice=?,shellFile=?,noticeTemplate=?,priority=?,nodeId=?,maxTimes=?,categoryId=? where id=?");
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			i++;stmt.setString(i,info.getName());
			i++;stmt.setString(i,info.getStatus());
			i++;stmt.setString(i,info.getStrategy());
			i++;stmt.setString(i,info.getPeriodType());
			i++;stmt.setString(i,info.getCron());
			i++;stmt.setString(i,info.getNotice());
			i++;stmt.setString(i,info.getShellFile());
			i++;stmt.setString(i,info.getNoticeTemplate());
			i++;stmt.setString(i, info.getPriority());
			i++;stmt.setInt(i, info.getNodeId());
			i++;stmt.setInt(i, info.getMaxTimes());
			i++;stmt.setInt(i, info.getCategoryId());
			i++;stmt.setInt(i, info.getId());
			int count = stmt.executeUpdate();
			logInfo.setStatus(count==1);
			logInfo.setSql(sql.toString()+" count="+count+";");
			LogUtils.write(logInfo);
			if (count == 1) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		throw new ServletException("update faild!");
	}


	/**
	 * 得到该监控异常时触发的告警列表
	 * @param monitorId
	 * @return
	 * @throws ServletException 
	 */
	public static List<Integer> getTriggers(int monitorId) throws ServletException {
		// Matching is done in memory rather than in SQL: every trigger's strategy is parsed by
		// getMids, and a trigger's id is kept when monitorId appears among the results. Triggers
		// whose strategy cannot be parsed give null and are skipped, as are triggers with no
		// monitor ids.
		List<TriggerInfo> triggers = selectList();
		List<Integer> triggerList = new LinkedList<Integer>();
		for(int i=0,len=triggers.size();i<len;i++){
			TriggerInfo item = triggers.get(i);
			Set<Integer> mids = getMids(item);if(mids==null||mids.size()==0)continue;
			if(mids.contains(monitorId)){
				triggerList.add(item.getId());
			}
		}
		return triggerList;
	}
	
	
	/**
	 * 当前告警修改保存时，要通知告警信息给所在各个节点
	 * 并且更新数据库节点ID
	 * @param triggerId
	 * @param createUid
	 * @param tempContextUrl 
	 * @return 
	 */
	public static NodeResponse notifyNodeByTriggerId(int triggerId, int createUid,LogInfo logInfo, String tempContextUrl) { 
		NodeResponse nodeResp = new NodeResponse();
		try {
			// createUid filters this lookup as in selectById, so another owner's trigger reports
			// triggerInfo_null.
			TriggerInfo triggerInfo = selectById(triggerId, createUid);
			if(triggerInfo==null){
				nodeResp.setStatus("triggerInfo_null");
				logger.info("告警不存在！");
				return nodeResp;
			}
			
			String api="";
			int updateNodeId=0;
			
			Node2 node=null;
			//如果节点本身状态等于停止，node = node，并且更新。
			//没有启动 ，或者什么都行，node = master
			if(StringUtils.isNotBlank(triggerInfo.getStatus())&&
					"on".equals(triggerInfo.getStatus())){
				// The request reverses the stored state. A trigger that is on gets off_alert, sent
				// to the node recorded in its nodeId. Any other status gets on_alert, sent to the
				// node with id 0.
				Integer  nodeId = triggerInfo.getNodeId();
				node =  Bootstrap2.getNode("node", nodeId);
				api="off_alert";
			}else{
				node =  Bootstrap2.getNode("node", 0);
				api="on_alert";
			}
			
			// A missing node, or one whose status is not success, stops before any message is
			// built and returns not_any_node. A null node status throws, is caught below, and the
			// still-empty response is returned.
			if(node==null||!node.getNodeInfo().getStatus().equals("success")){
				nodeResp.setStatus("not_any_node");
				return nodeResp;
			}
			
			Set<Integer> mids = getMids(triggerInfo);
			logger.info("mids="+mids);
			List<MonitorInfo> monitorList = MonitorServices.selectListByIds(mids);
			logger.info("monitorList="+monitorList.size());
			// msg_id comes from the shared counter ClientHandler.uuid, so each call gets a new
			// value. The same value goes into the JSON and into Bootstrap2.send.
			String msg_id = String.valueOf(ClientHandler.uuid.incrementAndGet());
			// The message nests as json, then params, then config, with params also holding the
			// monitors array. Each child object is put into its parent before it is filled; this
			// still works because the parent keeps the reference to the same object.
			JSONObject json = new JSONObject();
			JSONObject params = new JSONObject();
			JSONObject config = new JSONObject();
			JSONArray monitors=new JSONArray();
			
			json.put("service","yict");
			json.put("api",api);
			json.put("from_node",1);
			json.put("to_node",node.getNodeInfo().getId());
			json.put("msg_id",msg_id);
			json.put("params",params);
			
			params.put("id",triggerInfo.getId());
			params.put("priority",triggerInfo.getPriority());
			params.put("cron",triggerInfo.getCron());
			params.put("periodType",triggerInfo.getPeriodType());
			params.put("config",config);
			
			config.put("name",triggerInfo.getName());
			config.put("limitType",triggerInfo.getLimitType());
			config.put("maxTimes",triggerInfo.getMaxTimes());
			// strategy and noticeTemplate are HTML-unescaped before sending, so for example &quot;
			// becomes a double quote and the node receives the plain text.
			config.put("strategy",StringEscapeUtils.unescapeHtml(triggerInfo.getStrategy()));
			config.put("notice",triggerInfo.getNotice());
			String  shellFile  = triggerInfo.getShellFile();
			// A non-blank shellFile is prefixed with tempContextUrl so the node gets a full
			// location. A blank one is sent as an empty string.
			if(StringUtils.isBlank(shellFile)){
				config.put("shellFile","");
			}else{
				config.put("shellFile",tempContextUrl+triggerInfo.getShellFile());
			}	
			config.put("noticeTemplate",StringEscapeUtils.unescapeHtml(triggerInfo.getNoticeTemplate()));
			
			params.put("monitors",monitors);
			
			for (int i = 0,len = monitorList.size(); i < len; i++) {
				MonitorInfo mm = monitorList.get(i);
				JSONObject mItem = new JSONObject();
				mItem.put("id",mm.getId());
				mItem.put("name",mm.getName());
				mItem.put("type",mm.getType());
				mItem.put("target",mm.getTarget());
				mItem.put("polyMethod",mm.getPolyMethod());// es多指标
				mItem.put("colName",mm.getColName());
				mItem.put("indexName",mm.getIndex());
				// cond is rewritten by clearLimit. The optional fields pass through getBlank, so
				// null or whitespace values reach the node as empty strings.
				mItem.put("cond",clearLimit(mm));
				mItem.put("rangeType",getBlank(mm.getRangeType()));// es多指标
				mItem.put("timeField",getBlank(mm.getDatetimeField()));
				mItem.put("startTime",getBlank(mm.getStartTime()));// es多指标
				mItem.put("stopTime",getBlank(mm.getStopTime()));// es多指标
				mItem.put("groupFields",getBlank(mm.getGroupFields()));// es多指标
				mItem.put("maxMin",getBlank(mm.getMaxMin()));// es多指标
				mItem.put("quota",getBlank(mm.getQuota()));// es多指标
				mItem.put("quotaFunc",getBlank(mm.getQuotaFunc()));// es多指标
				
				monitors.add(mItem);
			}
			logger.info("json.toJSONString()="+json.toJSONString());
			nodeResp = Bootstrap2.send(node,json.toJSONString(), msg_id, null, null);
			// On success the row's nodeId is rewritten: turning off stores 0, and turning on
			// stores the id of the node that accepted the request. updateForNodeId writes the
			// other columns from the freshly loaded triggerInfo, so status and the rest keep their
			// stored values.
			if(nodeResp.runningSuccess()){
				//跳转到当前node节点执行，关闭当前节点直接吧当前的告警信息在master设置为0；
				//跳转启动当前的节点，需要更新节点ID
				if(!"on".equals(triggerInfo.getStatus())){
					updateNodeId=node.getNodeInfo().getId();
				}
				triggerInfo.setNodeId(updateNodeId);
				logger.info("更新节点信息 == "+node.getNodeInfo().getId());
				updateForNodeId(triggerInfo);
			}
			
			// logInfo receives the sent JSON and the response text; this method does not write the
			// log itself. An exception skips this step, and the response built so far is returned,
			// which is the empty NodeResponse if the failure came before the send.
			logInfo.setSocket_json(json.toJSONString());
			logInfo.setSocket_message(nodeResp.toString());
			
			return nodeResp;
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (ServletException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return nodeResp;
	}

	/**
	 * 更新告警信息中的节点信息
	 * @param info
	 * @return
	 * @throws Exception
	 */
	private static boolean updateForNodeId(TriggerInfo info) throws Exception {
		// Unlike update, this leaves maxTimes, categoryId and the limit fields unchanged. One
		// affected row returns true; otherwise it throws. notifyNodeByTriggerId catches that
		// exception, so the node has already been notified even when this write fails.
		logger.info("updateForNodeId....");
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i =0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_trigger set name=?,status=?,strategy=?,periodType=?,cron=?,notice=?,shellFile=?,noticeTemplate=?,priority=?,nodeId=? where id=?");
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			i++;stmt.setString(i,info.getName());
			i++;stmt.setString(i,info.getStatus());
			i++;stmt.setString(i,info.getStrategy());
			i++;stmt.setString(i,info.getPeriodType());
			i++;stmt.setString(i,info.getCron());
			i++;stmt.setString(i,info.getNotice());
			i++;stmt.setString(i,info.getShellFile());
			i++;stmt.setString(i,info.getNoticeTemplate());
			i++;stmt.setString(i, info.getPriority());
			i++;stmt.setInt(i, info.getNodeId());
			i++;stmt.setInt(i, info.getId());
			logger.info("sql...."+sql);
			int count = stmt.executeUpdate();
			logger.info("count...."+count);
			if (count == 1) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		throw new ServletException("update faild!");
	}

	/**
	 * 空白串统一返回空串
	 * @param target
	 * @return
	 */
	private static String getBlank(String target){
		// Null and whitespace-only input both count as blank, so "  " becomes "".
		if(StringUtils.isBlank(target)){
			return "";
		}
		return target;
	}


	/**
	 * es监控在条件中追加聚合，其他监控去掉sql最后的limit
	 * @param mm
	 * @return
	 */
	private static String clearLimit(MonitorInfo mm) {
		// For es monitors whose target is not searchCount, an aggregations block is spliced into
		// the JSON cond just before its final closing brace. If cond does not end with a brace, it
		// is returned unchanged. A null cond throws NullPointerException.
		if("es".equals(mm.getType())){
			String target = mm.getTarget();
			String cond = mm.getCond();
			String polyMethod = mm.getPolyMethod();
			String colName = mm.getColName();
			logger.error("target="+target+",polyMethod="+polyMethod+",colName="+colName);
			//agg
			if(!"searchCount".equals(target)){
				String curlMethod="",colName0=colName;										
				// count becomes a cardinality aggregation named COUNT(DISTINCT col). Any other
				// polyMethod is used as given and named in upper case. For example, avg on price
				// gives the key "AVG(price)" with {"avg":{"field":"price"}}, nested under a terms
				// aggregation on _index. A null polyMethod outside the count case throws
				// NullPointerException.
				if("count".equals(polyMethod)){//最后针对去重的进行处理
					curlMethod = "COUNT";
					colName0="DISTINCT "+colName0;
					polyMethod="cardinality";
				}else{
					curlMethod = polyMethod.toUpperCase();
				}
				String jsonStr = "\"aggregations\":{\"_index\":{\"terms\":{\"field\":\"_index\"},"
						+ "\"aggregations\":{\"" 
						+ curlMethod+"("+colName0+")"+"\":{"
						+ "\""+polyMethod+"\":{"
						+ "\"field\":\""+colName+"\""
						+ "}"
						+ "}"
						+ "}"
						+ "}"
						+ "}";
				if(cond.endsWith("}")){
					cond = cond.substring(0,cond.length()-1)+","+jsonStr+"}";
				}
			}
			logger.error("处理后cond = "+cond);
			return cond;
		}
		// Non-es monitors must have a SQL cond; a blank one throws NullPointerException with a
		// message.
		String sql = mm.getCond();
		if(StringUtils.isBlank(sql))throw new NullPointerException("sql is null");
		//最后的limit要删除
		if(sql.substring(sql.indexOf("from")).contains("limit")){
			return sql.substring(0,sql.lastIndexOf("limit"));
		}
		return sql;
	}


	/**
	 * Reads strategy as JSON and takes params[0].params. It collects m1Id for compare items and
	 * both m1Id and m2Id for eval items; other types add nothing. For example,
	 * [{"type":"eval","m1Id":3,"m2Id":7}] yields {3,7}. A missing id reads as 0, and duplicates
	 * collapse in the set. Any parse error, missing key or item without a type logs the strategy
	 * and returns null, which callers must handle.
	 */
	private static Set<Integer> getMids(TriggerInfo triggerInfo) {
		
		try {
			JSONArray paramsObj = JSON.parseObject(triggerInfo.getStrategy()).getJSONArray("params").getJSONObject(0).getJSONArray("params");
			Set<Integer> mids = new HashSet<Integer>();
			for (int i = 0; i < paramsObj.size(); i++) {
				JSONObject item = paramsObj.getJSONObject(i);
				String type = item.getString("type");
				if (type.equals("compare")) {
					mids.add(item.getIntValue("m1Id"));
				} else if (type.equals("eval")) {
					mids.add(item.getIntValue("m1Id"));
					mids.add(item.getIntValue("m2Id"));
				}
			}
			return mids;
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("triggerInfo.getStrategy()="+triggerInfo.getStrategy());
			return null;
		}
	
	}


	/**
	 * Description: 告警状态启动or停止
	 * @param info
	 * @param tempContextUrl 
	 * @return
	 */
	public static NodeResponse updateStatus(TriggerInfo info,LogInfo logInfo, String tempContextUrl) {
		// The node is notified first, and the row's status is written only when that call reports
		// running success. A failed send leaves the database unchanged and logs false. The on/off
		// direction is chosen from the stored row, while the status written comes from info.
		// createUid must parse as an integer, or NumberFormatException leaves this method.
		NodeResponse nodeResponse = notifyNodeByTriggerId(info.getId(),Integer.valueOf(info.getCreateUid()),logInfo, tempContextUrl);
		if(nodeResponse.runningSuccess()){
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			int i =0;
			try {
				conn = C3p0.getInstance().getConnection();
				StringBuilder sql = new StringBuilder("update t_trigger set status=? where id=?");
				stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
				i++;stmt.setString(i,info.getStatus());
				i++;stmt.setInt(i,info.getId());
				int count = stmt.executeUpdate();
				// The log status is set to true whenever the update executes, even when zero rows
				// match. The actual count is kept only in the SQL text.
				logInfo.setStatus(true);
				logInfo.setSql(sql.toString()+" count="+count+";");
				if (count == 1) {
					logger.info("更新状态 = "+info.getStatus());
				} 
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeAll(conn, stmt, rs);
			}
		}else{
			logInfo.setStatus(false);
		}
		LogUtils.write(logInfo);
		return nodeResponse;
	}

	/**
	 * Writes the status directly without contacting any node. Exactly one affected row returns
	 * true. Zero rows log the trigger and throw "updateStatus faild!".
	 */
	public static boolean updateStatus1(TriggerInfo info,HttpServletResponse response) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i =0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_trigger set status=? where id=?");
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			i++;stmt.setString(i,info.getStatus());
			i++;stmt.setInt(i,info.getId());
			int count = stmt.executeUpdate();
			if (count == 1) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		logger.info(info);
		throw new ServletException("updateStatus faild!");
	}

	public static List<MonitorInfo> getMonitorList(int id) throws ServletException {
		// A createUid of 0 removes the owner filter. An unknown id gives an empty list. A strategy
		// that getMids cannot parse passes null on to MonitorServices.selectListByIds.
		TriggerInfo triggerInfo = selectById(id,0);
		if(triggerInfo==null){
			return new LinkedList<MonitorInfo>();
		}
		Set<Integer> mids = getMids(triggerInfo);
		return MonitorServices.selectListByIds(mids);
	}

	public static TriggerInfo decideExist(String name,String createUid){
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// The name must match exactly here, unlike the like filter used by the paging queries.
			StringBuilder sql = new StringBuilder("select * from t_trigger where name=?");
			// A null or empty createUid checks the name across all owners. Only the id of the
			// first match is returned, and a query error is rethrown unchecked.
			if(createUid!=null&&!createUid.equals("")){
				sql.append(" and createUid=?");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, name);
			if(createUid!=null&&!createUid.equals("")){
				stmt.setString(2, createUid);
			}
			rs = stmt.executeQuery();
			if(rs.next()){
				TriggerInfo info = new TriggerInfo();
				info.setId(rs.getInt("id"));
				return info;
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				throw new ServletException(e);
			} catch (ServletException e1) {
				e1.printStackTrace();
				throw new RuntimeException(e1);
			}
		} finally {
			closeAll(conn, stmt, rs);
		}	
	}

	/**
	 * Counts triggers with status "on" assigned to the given node by collecting their ids and
	 * returning the list size. The ids are logged at error level. Passing 0 counts active triggers
	 * whose stored nodeId is 0.
	 */
	public static int selectCountByNodeId(int nodeId) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("SELECT id FROM t_trigger where status='on' and nodeId =? ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, nodeId);
			rs = stmt.executeQuery();
			List<Integer> ids = new LinkedList<>();
			while (rs.next()) {
				ids.add(rs.getInt("id"));
			}
			logger.error("t_trigger selectCountByNodeId="+ids+",nodeId="+nodeId);
			return ids.size();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}			
	}
	
	
}
