/*
 * Reads and writes rows of t_flowComp, the steps that belong to a flow, and joins t_flow where
 * access rights or the parent flow's status matter. Each method takes its own pooled connection,
 * binds parameters by position, maps result columns onto FlowCompInfo objects, and hands
 * connection, statement and result set to the inherited closeAll in a finally block. Database
 * errors are wrapped in ServletException, except in updateActivated, which reports them as false.
 * Write methods record their SQL text and affected row count on the caller's LogInfo. deleteById
 * first calls selectById0 so that the access filter and the parent flow's status decide whether
 * the delete runs.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.FlowCompInfo;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.LogUtils;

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

public class FlowCompServices extends CommonServices{
	
	static Logger logger = Logger.getLogger(FlowCompServices.class);
	
	public static void main(String[] args) throws Exception {
		SystemProperties.getInstance().load();
		C3p0.getInstance().init();
		
	}
	
	/***
	 * 插入一个流程步骤
	 * @param info
	 * @throws ServletException 
	 */
	public static boolean insert(FlowCompInfo info,LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		int count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			// The eight placeholders are bound in column order by the ++i counter, giving indexes
			// 1 to 8; createtime is filled by the database with now(), so it has no placeholder
			// and the counter must skip it.
			sql.append("insert into t_flowComp (flowId,code,name,config,version,status,createtime,createAccount,`type`) values (?,?,?,?,?,?,now(),?,?)");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(++i, info.getFlowId());
			stmt.setString(++i, info.getCode());
			stmt.setString(++i, info.getName());
			stmt.setString(++i, info.getConfig());
			stmt.setString(++i, info.getVersion());
			stmt.setString(++i, info.getStatus());
			stmt.setString(++i, info.getCreateAccount());
			stmt.setString(++i, info.getType());
			count = stmt.executeUpdate();
			// Status and SQL are set on logInfo before the count is checked, so the caller's log
			// reflects a failed insert as well as a successful one.
			logInfo.setStatus((count == 1)?true:false);
			logInfo.setSql(sql.toString()+" count="+count+";");
			if (count == 1) {
				// The generated key is read only after exactly one row was inserted, and it is
				// written back into info so the caller can use the new id straight away.
				rs = stmt.getGeneratedKeys();
				if(rs.next()){
					int autoId = rs.getInt(1);
					info.setId(autoId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
		// The row count is checked after the finally block, so the connection is already released
		// when the "创建失败！" exception is thrown.
		if (count != 1) {
			throw new ServletException("创建失败！");
		}
		return true;
	}

	/***
	 * 更新一个流程步骤
	 * @param info
	 * @throws ServletException 
	 */
	public static boolean update(FlowCompInfo info,LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			// Only name, config, updateAccount and type can change; flowId, code, version and
			// status keep the values given at insert time.
			sql.append("update t_flowComp set name=?,config=?,updatetime=now(),updateAccount=?,`type`=? where id=?");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getName());
			stmt.setString(++i, info.getConfig());
			stmt.setString(++i, info.getUpdateAccount());
			stmt.setString(++i, info.getType());
			stmt.setInt(++i, info.getId());
			int count = stmt.executeUpdate();
			logInfo.setStatus((count == 1)?true:false);
			logInfo.setSql(sql.toString()+" count="+count+";");
			// The log entry is written here before the row count is tested, so an update that
			// matched no row is still logged with status false.
			LogUtils.write(logInfo);
			if (count != 1) {
				// A missing id gives false rather than an exception; only database errors become
				// ServletException.
				return false;
			}
		} catch (Exception e) {
			logger.info("Exception", e);
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
		return true;
	}
	/**
	 * 根据id，获取流程步骤信息
	 * @param id
	 * @param createUid  用于判断是否当前用户是否有权限
	 * @return
	 * @throws ServletException
	 */
	public static FlowCompInfo selectById(int id,int createUid) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("select fm.id,fm.flowId,fm.code,fm.name,fm.config,f.name as flowName from t_flowComp fm,t_flow f where fm.id=? and fm.flowId=f.id");
			// A createUid of 1 skips the ownership filter and sees any step; every other user sees
			// a step only if its flow was created by that user or has shared='y'.
			if(createUid!=1){
				sql.append(" and (f.createUid=? OR f.shared='y') ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			// Parameter 2 exists only when the filter was appended, so this condition must stay
			// identical to the one that builds the SQL.
			if(createUid!=1){
				stmt.setInt(2, createUid);
			}
			FlowCompInfo info = new FlowCompInfo();
			rs = stmt.executeQuery();
			// Null means either that no such step exists or that the user may not see it; callers
			// cannot tell these two cases apart.
			if(!rs.next()){
				return null;
			}
			info.setId(rs.getInt("id"));
			info.setFlowId(rs.getInt("flowId"));
			info.setFlowName(rs.getString("flowName"));
			info.setCode(rs.getString("code"));
			info.setName(rs.getString("name"));
			// oldname receives the same stored name as name, so a later comparison can detect
			// whether an edit renamed the step.
			info.setOldname(rs.getString("name"));
			info.setConfig(rs.getString("config"));
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * 根据flowId，获取流程的所有步骤信息
	 * @param flowId
	 * @return
	 * @throws ServletException
	 */
	public static List<FlowCompInfo> selectList(int flowId) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			// Returns every step of the flow in whatever order the database yields, with no access
			// check; an unknown flowId gives an empty list.
			sql.append("select * from t_flowComp where flowId=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, flowId);
			List<FlowCompInfo> list = new LinkedList<FlowCompInfo>();
			rs = stmt.executeQuery();
			while(rs.next()){
				FlowCompInfo info = new FlowCompInfo();
				info.setId(rs.getInt("id"));
				info.setFlowId(rs.getInt("flowId"));
				info.setCode(rs.getString("code"));
				info.setName(rs.getString("name"));
				info.setConfig(rs.getString("config"));
				info.setVersion(rs.getString("version"));
				info.setStatus(rs.getString("status"));
				info.setType(rs.getString("type"));
				info.setCreateAccount(rs.getString("createAccount"));
				info.setActivated(rs.getString("activated"));
				list.add(info);
			}
			return  list;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Lists only steps whose code is toEs or realtimeReceive; the account "admin" sees all of
	 * them, and any other account only the rows it created.
	 */
	public static List<FlowCompInfo> selectListById(String createAccount) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("select * from t_flowComp where (code='toEs' or code='realtimeReceive' ) ");
			if(!"admin".equals(createAccount)){
				sql.append(" and createAccount=?  ");
			}
			// Sorting by code descending puts the toEs rows before the realtimeReceive rows.
			sql.append(" ORDER BY CODE DESC ");
			stmt = conn.prepareStatement(sql.toString());
			// Parameter 1 is bound only when the createAccount clause was appended, mirroring the
			// condition above.
			if(!"admin".equals(createAccount)){
				stmt.setString(1, createAccount);
			}
			List<FlowCompInfo> list = new LinkedList<FlowCompInfo>();
			rs = stmt.executeQuery();
			while(rs.next()){
				FlowCompInfo info = new FlowCompInfo();
				info.setId(rs.getInt("id"));
				info.setFlowId(rs.getInt("flowId"));
				info.setCode(rs.getString("code"));
				info.setName(rs.getString("name"));
				info.setConfig(rs.getString("config"));
				info.setVersion(rs.getString("version"));
				info.setStatus(rs.getString("status"));
				info.setType(rs.getString("type"));
				info.setCreateAccount(rs.getString("createAccount"));
				info.setActivated(rs.getString("activated"));
				list.add(info);
			}
			return  list;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 获取所有实时收集步骤信息
	 * @return
	 * @throws ServletException
	 */
	public static List<FlowCompInfo> selectRealtimeReceiveList() throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			// Returns every realtimeReceive step across all flows, with no access filter.
			sql.append("select * from t_flowComp where code='realtimeReceive'");
			stmt = conn.prepareStatement(sql.toString());
			List<FlowCompInfo> list = new LinkedList<FlowCompInfo>();
			rs = stmt.executeQuery();
			while(rs.next()){
				FlowCompInfo info = new FlowCompInfo();
				info.setId(rs.getInt("id"));
				info.setFlowId(rs.getInt("flowId"));
				info.setCode(rs.getString("code"));
				info.setName(rs.getString("name"));
				info.setConfig(rs.getString("config"));
				info.setVersion(rs.getString("version"));
				info.setStatus(rs.getString("status"));
				info.setType(rs.getString("type"));
				info.setCreateAccount(rs.getString("createAccount"));
				info.setActivated(rs.getString("activated"));
				list.add(info);
			}
			return  list;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 获取简单自定义的的流程步骤
	 * @return
	 * @throws ServletException
	 */
	public static List<FlowCompInfo> selectUdcUsedList() throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			// Unlike the other list queries, this one maps neither createAccount nor activated, so
			// those fields stay unset on the returned objects.
			sql.append("select * from t_flowComp where code='simpleCustom'");
			stmt = conn.prepareStatement(sql.toString());
			List<FlowCompInfo> list = new LinkedList<FlowCompInfo>();
			rs = stmt.executeQuery();
			while(rs.next()){
				FlowCompInfo info = new FlowCompInfo();
				info.setId(rs.getInt("id"));
				info.setFlowId(rs.getInt("flowId"));
				info.setCode(rs.getString("code"));
				info.setName(rs.getString("name"));
				info.setConfig(rs.getString("config"));
				info.setVersion(rs.getString("version"));
				info.setStatus(rs.getString("status"));
				info.setType(rs.getString("type"));
				list.add(info);
			}
			return  list;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据id列表，获取流程步骤信息
	 * @param ids
	 * @return
	 * @throws ServletException
	 */
	public static List<FlowCompInfo> selectListByIds(List<FlowCompInfo> ids) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("select * from t_flowComp where id in (");
			// One placeholder is added per element; for three elements the clause becomes "id in
			// (?,?,?)", with no comma after the last one.
			for (int i = 0; i < ids.size(); i++) {
				sql.append("?");
				if((i + 1) != ids.size()){
					sql.append(",");
				}
			}
			sql.append(")");
			stmt = conn.prepareStatement(sql.toString());
			for (int i = 0; i < ids.size(); i++) {
				FlowCompInfo idInfo =  ids.get(i);
				logger.error("idInfo = " + idInfo);
				// Parameters are numbered from 1, so element i is bound at index i + 1; only
				// getId() is read from each element.
				stmt.setInt(i + 1, idInfo.getId());
			}
			logger.info("sqlsssss===" + sql);
			List<FlowCompInfo> flowComps = new LinkedList<FlowCompInfo>();
			rs = stmt.executeQuery();
			// Rows come back in database order, not in the order of ids, and an id with no row is
			// simply absent from the result.
			while(rs.next()){
				FlowCompInfo info = new FlowCompInfo();
				info.setId(rs.getInt("id"));
				info.setFlowId(rs.getInt("flowId"));
				info.setCode(rs.getString("code"));
				info.setName(rs.getString("name"));
				// As in selectById, oldname is set from the stored name so that renames can be
				// detected later.
				info.setOldname(rs.getString("name"));
				info.setConfig(rs.getString("config"));
				info.setActivated(rs.getString("activated"));
				flowComps.add(info);
			}
			return  flowComps;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
	}

	public  static List<FlowCompInfo> selectDataList() throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<FlowCompInfo> flowComps = new LinkedList<FlowCompInfo>();
			FlowCompInfo info1 = new FlowCompInfo();
			info1.setId(1);
			info1.setName("col1");
			FlowCompInfo info2 = new FlowCompInfo();
			info2.setId(2);
			info2.setName("col2");
			flowComps.add(info1);
			flowComps.add(info2);
			return  flowComps;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
	}

	public static List<FlowCompInfo> selectHbaseList() throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<FlowCompInfo> flowComps = new LinkedList<FlowCompInfo>();
			FlowCompInfo info1 = new FlowCompInfo();
			info1.setId(1);
			info1.setName("c1");
			FlowCompInfo info2 = new FlowCompInfo();
			info2.setId(2);
			info2.setName("c2");
			FlowCompInfo info3 = new FlowCompInfo();
			info3.setId(3);
			info3.setName("c3");
			flowComps.add(info1);
			flowComps.add(info2);
			flowComps.add(info3);
			return  flowComps;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据id，删除流程步骤；所属流程已上线时不允许删除
	 * @param id
	 * @return
	 * @throws ServletException
	 */
	public static JSONObject deleteById(int id,int uid,  LogInfo logInfo) throws ServletException{
		logger.info("deleteById.id=" + id);
		// The returned JSON uses key 0 for success and key 1 for refusal or failure, with a
		// message under value; flowId is added whenever the step was found.
		JSONObject info = new JSONObject();
		FlowCompInfo param = new FlowCompInfo();
		param.setId(id);
		// This lookup applies the same createUid access filter as the query, so a step the user
		// may not see comes back as null and is never deleted.
		FlowCompInfo FlowCompInfo1 = selectById0(id,uid);
		// Starting from an empty status lets a missing step pass the online check and fall through
		// to the failure branch below.
		String flowStatu = "";
		if(FlowCompInfo1 != null){
			flowStatu = FlowCompInfo1.getFlowStatus();
			info.put("flowId",FlowCompInfo1.getFlowId());
		}
		// Deletion is refused while the parent flow's status is "online"; the flow must be taken
		// offline first, and no SQL runs in that case.
		if("online".equals(flowStatu)){
			String message = "已上线的任务不允许被删除！如果要删除请先进行下线操作！";
			logInfo.setStatus(false);
			logInfo.setHttp_message(message);
			logger.info(message);
			info.put("key",1);
			info.put("value",message);
			return info;
		}
		int sql_update=0;
		// When the step was not found or not visible, sql_update stays 0 and the reply reports
		// "删除失败！".
		if(FlowCompInfo1 != null){
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				conn = C3p0.getInstance().getConnection();
				String sql = "delete from t_flowComp where id = ? ";
				stmt = conn.prepareStatement(sql);
				stmt.setInt(1, id);
				sql_update = stmt.executeUpdate();
				logInfo.setSql(sql+" count="+sql_update+";");
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ServletException(e);
			} finally {
				closeAll(conn, stmt, rs);
			}
		}
		// Success requires exactly one deleted row; zero rows, for example when another request
		// removed the step between lookup and delete, is reported as failure.
		if(sql_update==1){
			info.put("key",0);
			info.put("value","删除成功");
		}else{
			logInfo.setStatus(false);
			info.put("key",1);
			info.put("value","删除失败！");
		}
		return info;
	}
	
	/**
	 * 根据flowId，删除流程的所有步骤
	 * @param flowId
	 * @return
	 * @throws ServletException
	 */
	public static int deleteByFlowId(int flowId,LogInfo logInfo) throws ServletException{
		logger.info("deleteByFlowId.flowId=" + flowId);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			String sql = "delete from t_flowComp where flowId = ? ";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, flowId);
			int del = stmt.executeUpdate();
			// The SQL is appended to what logInfo already holds, so a flow deletion that logged
			// earlier statements keeps them in one entry.
			logInfo.setSql(logInfo.getSql() + sql + " count="+del+";");
			// Returns the number of rows removed, which is 0 for a flow with no steps; this is not
			// treated as an error.
			return del;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * 根据id，获取流程步骤信息及所属流程的状态
	 * @param id
	 * @return
	 * @throws ServletException
	 */
	public static FlowCompInfo selectById0(int id,int createUid) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			// Same access filter as selectById, but it reads the parent flow's status as
			// flowStatus together with config and createAccount instead of names.
			sql.append("SELECT fc.config,fc.createAccount,fc.id,fc.flowId,f.status AS flowStatus FROM t_flowComp fc,t_flow f WHERE fc.id=? and fc.flowId=f.id ");
			if(createUid!=1){
				sql.append(" and (f.createUid=? OR f.shared='y') ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			// The second parameter must be bound under the same condition that appended its
			// placeholder.
			if(createUid!=1){
				stmt.setInt(2, createUid);
			}
			FlowCompInfo info = new FlowCompInfo();
			rs = stmt.executeQuery();
			if(!rs.next()){
				return null;
			}
			info.setId(rs.getInt("id"));
			info.setFlowId(rs.getInt("flowId"));
			info.setConfig(rs.getString("config"));
			info.setFlowStatus(rs.getString("flowStatus"));
			info.setCreateAccount(rs.getString("createAccount"));
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
	}

	public static boolean updateActivated(FlowCompInfo flowCompInfo,LogInfo logInfo){
		// A blank activated value or a non-positive id returns false at once without opening a
		// connection.
		if(StringUtils.isBlank(flowCompInfo.getActivated()) || flowCompInfo.getId()<=0) return false;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// This method draws its connection from DruidSingle, while every other method in the
			// class uses C3p0.
			conn = DruidSingle.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			sql.append("update t_flowComp set activated=? where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, flowCompInfo.getActivated());
			stmt.setInt(2, flowCompInfo.getId());
			int count = stmt.executeUpdate();
			logInfo.setSql(sql.toString()+" count="+count+";");
			// False is returned when no row matched the id; a database error is also turned into
			// false rather than thrown.
			if (count <= 0) {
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
	 * 根据flowId，获取流程所有步骤的激活状态
	 * @param flowId
	 * @return
	 * @throws ServletException
	 */
	public static List<FlowCompInfo> selectActivatedList(int flowId) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("");
			// Only id and activated are mapped from each row, giving a light list of the
			// activation state of every step in the flow.
			sql.append("select * from t_flowComp where flowId=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, flowId);
			List<FlowCompInfo> list = new LinkedList<FlowCompInfo>();
			rs = stmt.executeQuery();
			while(rs.next()){
				FlowCompInfo info = new FlowCompInfo();
				info.setId(rs.getInt("id"));
				info.setActivated(rs.getString("activated"));
				list.add(info);
			}
			return  list;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
	}
	
}
