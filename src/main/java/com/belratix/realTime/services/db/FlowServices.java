/*
 * Reads and writes flow rows in the t_flow table. It covers filtered paging with a matching count
 * query, lookups by id, node, name or project, inserts and updates that record their SQL in a
 * LogInfo through LogUtils, deletion that also removes the flow's components through
 * FlowCompServices, and copying a flow and its components in one transaction. Every database
 * method takes its own pooled connection from C3p0 and hands it back through the inherited
 * closeAll in a finally block, so methods share no connection or transaction. The only shared
 * state is the static logger. Across the owner filters, a user id of "1" (or int 1) skips the
 * createUid restriction. getHdfsStatus also turns the disk figures from WebAPI.getDFSHealthy into
 * whole percentages.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.darwin.apiservice.api.WebAPI;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.FlowCompInfo;
import com.belratix.realTime.services.db.bean.FlowInfo;
import com.belratix.realTime.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 流程数据访问层
 */
public class FlowServices extends CommonServices{
	/**
	 * One logger for the whole class, used from static methods. Some diagnostic traces are logged
	 * at error level rather than info.
	 */
	static Logger logger = org.apache.log4j.Logger.getLogger(FlowServices.class);

	public static void main(String[] args) throws Exception {
		// Prints "3072,3333". This is a plain replaceAll of one component id inside a depends
		// list.
		System.out.println("3072,3073".replaceAll(String.valueOf(3073), String.valueOf(3333)));
	}
	/**
	 * 
	 * 流程管理的分页
	 */
	public static PagerModel selectPagerList(FlowInfo param,PagerModel pm) throws ServletException{
		// Builds the SQL by appending optional filter clauses, then binds their placeholders in a
		// second pass. The two passes must test the same conditions in the same order, or values
		// land on the wrong placeholders.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
		    StringBuilder sql = new StringBuilder();
		    sql.append("select f.isTemplate,p.name as projectName,f.*,(SELECT CONCAT('[',n.type,']',n.ip,':',CAST(n.port AS CHAR),'') "
		    		+ "FROM t_node n where n.id=f.nodeId) nodeInfo from t_flow f,t_project p where p.id=f.projectId");
		    // A blank filter value adds no clause, so an empty FlowInfo returns every flow the
		    // user may see.
		    if(StringUtils.isNotBlank(param.getName())){
		    	sql.append(" and f.name like ? ");
		    }
		    if(StringUtils.isNotBlank(param.getIsTemplate())){
		    	sql.append(" and f.isTemplate= ? ");
		    }
		    if(StringUtils.isNotBlank(param.getStatus())){
		    	sql.append(" and f.status=? ");
		    }
		    if(StringUtils.isNotBlank(param.getRunStatus())){
		    	sql.append(" and f.runStatus=?");
		    }
		    // A projectId of 0 or below means no project restriction.
		    if(param.getProjectId()>0){
		    	sql.append(" and projectId=? ");
		    }
		    // User "1" and a blank uid see all flows. Any other uid sees its own flows plus those
		    // with shared='y'.
		    if(StringUtils.isNotBlank(param.getCreateUid())&&!"1".equals(param.getCreateUid())){
		    	sql.append(" and (f.createUid=? or f.shared='y')");
		    }
		    // Newest flows come first, since higher ids sort first. The MySQL "limit offset,count"
		    // form means offset 20 with pageSize 10 returns the 21st to 30th rows.
		    sql.append(" order by id desc");
	        sql.append(" limit ?,? ");
			conn =com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// JDBC placeholders are 1-based, so the counter starts at 0 and is incremented before
			// each bind.
			int paramIndex = 0;
			if(StringUtils.isNotBlank(param.getName())){
				paramIndex++;
				// The name is wrapped for a substring match, so "etl" is bound as "%etl%".
				stmt.setString(paramIndex,new StringBuilder().append("%").append(param.getName()).append("%").toString());
			}
		    if(StringUtils.isNotBlank(param.getIsTemplate())){
				paramIndex++;
				stmt.setString(paramIndex, param.getIsTemplate());
			}
		    if(StringUtils.isNotBlank(param.getStatus())){
		    	paramIndex++;
		    	stmt.setString(paramIndex, param.getStatus());
		    }
		    if(StringUtils.isNotBlank(param.getRunStatus())){
		    	paramIndex++;
		    	stmt.setString(paramIndex, param.getRunStatus());
		    }
		    if(param.getProjectId()>0){
		    	paramIndex++;
		    	stmt.setInt(paramIndex, param.getProjectId());
		    }
		    if(StringUtils.isNotBlank(param.getCreateUid())&&!"1".equals(param.getCreateUid())){
		    	paramIndex++;
				stmt.setString(paramIndex,param.getCreateUid());
			}
		    // Offset and page size always fill the last two placeholders, whichever filters were
		    // bound before them.
		    paramIndex++;
		    stmt.setInt(paramIndex, pm.getOffset());
		    paramIndex++;
		    stmt.setInt(paramIndex,pm.getPageSize());
			rs = stmt.executeQuery();
			List<FlowInfo> list = new LinkedList<FlowInfo>();
	        while(rs.next()){
	        	FlowInfo ds = new FlowInfo();
	        	ds.setId(rs.getInt("id"));
	        	ds.setProjectName(rs.getString("projectName"));
	        	ds.setProjectId(rs.getInt("projectId"));
	        	ds.setType(rs.getString("type"));
	        	ds.setName(rs.getString("name"));
	        	ds.setConfig(rs.getString("config"));
	        	ds.setStatus(rs.getString("status"));
	        	ds.setRunStatus(rs.getString("runStatus"));
	        	// Formats createtime as year-month-day. DateFormat.parse reads only the leading
	        	// yyyy-MM-dd text and ignores the rest, so a stored time of day is dropped. A null
	        	// createtime throws, and the catch block below rethrows it as ServletException.
	        	Date date = new SimpleDateFormat("yyyy-MM-dd").parse(rs.getString("createtime"));
	        	String now = new SimpleDateFormat("yyyy-MM-dd").format(date);
	        	ds.setCreateTime(now);
	        	ds.setCreateAccount(rs.getString("createAccount"));
	        	ds.setNodeInfo(rs.getString("nodeInfo"));
	        	ds.setIsTemplate(rs.getString("isTemplate"));
	        	ds.setCron(rs.getString("cron"));
	        	ds.setPeriodType(rs.getString("periodType"));
	        	list.add(ds);
	        }
	        // The page rows are stored on pm before the connection is released. The total is
	        // filled in separately afterwards.
	        pm.setList(list);
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			// The connection goes back to the pool before selectPagerListCount opens its own.
			closeAll(conn, stmt, rs);
		}
		// The total comes from a second query on a new connection, using the same filters and
		// the project join.
		pm.setTotal(selectPagerListCount(param));
		pm.cacl();
		return pm;
	}
	/**
	 * 
	 * 根据nodeId查询在线流程个数
	 */
	public static int getCountByNodeId(int id,String status) {
		// The node id is an int appended straight into the SQL text, so the statement has no
		// placeholders. Only rows with status 'online' are counted.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = new StringBuilder().append("select count(*) c from t_flow where nodeId= ").append(id).append(" and status='online'").toString();
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			// count(*) always produces one row, so the trailing return 0 is reached only if the
			// result set is unexpectedly empty.
			if(rs.next()){
				return rs.getInt("c");
			}
		} catch (SQLException e) {
			// An SQL error is printed and rethrown unchecked.
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			closeAll(conn,stmt,rs);
		}
		return 0;
	}
	/**
	 * 
	 * 根据nodeId查询相关在线流程
	 */
	public static List<FlowInfo> getFlowByNodeId(int id) {
		// Lists the online flows on a node. Each returned FlowInfo carries only its id, and the
		// other fields keep their bean defaults.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = new StringBuilder().append("select  * from t_flow where nodeId= ").append(id).append(" and status='online'").toString();
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			List<FlowInfo> FlowList = new LinkedList<FlowInfo>();
			while(rs.next()){
				FlowInfo info =new FlowInfo();
				info.setId(rs.getInt("id"));
				FlowList.add(info);
			}
			return FlowList;
		} catch (SQLException e) {
			// An SQLException is printed and not rethrown, so the method then returns null.
			// Callers must handle null as well as an empty list.
			e.printStackTrace();
		}finally{
			closeAll(conn,stmt,rs);
		}
		return null;
	}
	/**
	 * 查询流程总数
	 * @return 流程总数
	 * @throws ServletException
	 */
	public static int selectPagerListCount(FlowInfo param)throws ServletException{
		// Gives the total for selectPagerList. It uses the same filter conditions and binding
		// order, with no ordering or limit. The join to t_project limits the count to flows whose
		// project exists, as in the page query.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
		    StringBuilder sql = new StringBuilder();
		    sql.append("select count(*) c from t_flow t,t_project p where p.id=t.projectId ");
		    if(StringUtils.isNotBlank(param.getName())){
		    	sql.append("and t.name like ? ");
		    }
		    if(StringUtils.isNotBlank(param.getIsTemplate())){
		    	sql.append(" and isTemplate= ? ");
		    }
		    if(StringUtils.isNotBlank(param.getStatus())){
		    	sql.append(" and status=? ");
		    }
		    if(StringUtils.isNotBlank(param.getRunStatus())){
		    	sql.append(" and runStatus=?");
		    }
		    if(param.getProjectId()>0){
		    	sql.append(" and projectId=? ");
		    }
		    if(StringUtils.isNotBlank(param.getCreateUid())&&!"1".equals(param.getCreateUid())){
		    	// Non-root users count their own flows plus shared ones, matching the visibility
		    	// rule of the page query.
		    	sql.append(" and (t.createUid=? or shared='y' )");
		    }
			conn =com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if(StringUtils.isNotBlank(param.getName())){
				paramIndex++;
				stmt.setString(paramIndex,new StringBuilder().append("%").append(param.getName()).append("%").toString());
			}
		    if(StringUtils.isNotBlank(param.getIsTemplate())){
				paramIndex++;
				stmt.setString(paramIndex, param.getIsTemplate());
			}
		    if(StringUtils.isNotBlank(param.getStatus())){
		    	paramIndex++;
		    	stmt.setString(paramIndex, param.getStatus());
		    }
		    if(StringUtils.isNotBlank(param.getRunStatus())){
		    	paramIndex++;
		    	stmt.setString(paramIndex, param.getRunStatus());
		    }
		    if(param.getProjectId()>0){
		    	paramIndex++;
		    	stmt.setInt(paramIndex, param.getProjectId());
		    }
		    if(StringUtils.isNotBlank(param.getCreateUid())&&!"1".equals(param.getCreateUid())){
		    	paramIndex++;
				stmt.setString(paramIndex,param.getCreateUid());
			}
			// This returns the single count row. The trailing return 0 covers only an empty result
			// set.
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt("c");
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
		return 0;
	}
	/**
	 * 查询所有流程个数
	 * @return 流程个数
	 * @throws ServletException
	 */
	public static int selectCount(String createUid)throws ServletException{
		// Counts non-template flows (isTemplate='n'). Uid "1" counts every such flow, and any
		// other value counts only that creator's flows. A null uid gets bound as SQL NULL, which
		// matches no row, so the result is 0.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
		    StringBuilder sql = new StringBuilder();
		    sql.append("select count(*) c from t_flow where isTemplate='n' ");
		    if(!"1".equals(createUid)){
		    	sql.append(" and createUid=? ");
		    }
			conn =com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
		    if(!"1".equals(createUid)){
		    	stmt.setString(1, createUid);
		    }
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt("c");
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
		return 0;
	}
	
	/**
	 * 查询上线流程个数
	 * @return 上线流程个数
	 * @throws ServletException
	 */
	public static int selectOnlineCount(String createUid)throws ServletException{
		// Works like selectCount, but also excludes flows whose status is 'offline'. Rows with a
		// NULL status are excluded too, because NULL<>'offline' is not true in SQL.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
		    StringBuilder sql = new StringBuilder();
		    sql.append("select count(*) c from t_flow where isTemplate='n' and status<>'offline' ");
		    if(!"1".equals(createUid)){
		    	sql.append(" and createUid=? ");
		    }
			conn =com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
		    if(!"1".equals(createUid)){
		    	stmt.setString(1, createUid);
		    }
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt("c");
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
		return 0;
	}
	
	
	
	/**
	 * 保存流程
	 * @param info 流程bean，不能为null
	 * @throws ServletException
	 */
	public static boolean insert(FlowInfo info,LogInfo logInfo) throws ServletException{
		// Inserts a new flow row, writes an audit entry and stores the generated id back into
		// info. The caller's bean therefore carries the new id after a successful return.
		logger.info(info);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i=0;
		boolean created = false;
		try{
			conn = com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			StringBuilder sql = null;
			// With a positive nodeId the row is inserted already attached to that node. Otherwise
			// the nodeId column is left out and takes the table's default.
			if(info.getNodeId()>0){
				sql = new StringBuilder("insert into t_flow "
						+ "(`type`,projectId,`name`,`config`,`status`,createtime,createAccount,"
						+ "periodType,cron,nodeId,relyMySelf,cronMaxThreads,createUid) "
						+ "values (?,?,?,?,?,now(),?,?,?,?,?,?,?)");
			}else{
				sql = new StringBuilder("insert into t_flow "
						+ "(`type`,projectId,`name`,`config`,`status`,createtime,createAccount,"
						+ "periodType,cron,relyMySelf,cronMaxThreads,createUid) "
						+ "values (?,?,?,?,?,now(),?,?,?,?,?,?)");
			}
			
			// RETURN_GENERATED_KEYS is requested so the auto-increment id can be read back after
			// the insert.
			stmt=conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			// Binding order: type, projectId, name, config, status, createAccount, periodType,
			// cron, nodeId (only when positive), relyMySelf, cronMaxThreads, createUid. createtime
			// comes from now() and has no placeholder.
			stmt.setString(++i, info.getType());
			stmt.setInt(++i, info.getProjectId());
			stmt.setString(++i, info.getName());
			stmt.setString(++i, info.getConfig());
			stmt.setString(++i, info.getStatus());
			stmt.setString(++i, info.getCreateAccount());
			stmt.setString(++i, info.getPeriodType());
			stmt.setString(++i, info.getCron());
			if(info.getNodeId()>0){
				stmt.setInt(++i,  info.getNodeId());
			}
			stmt.setString(++i, info.getRelyMySelf());
			stmt.setInt(++i, info.getCronMaxThreads());
			stmt.setString(++i, info.getCreateUid());
			int count =stmt.executeUpdate();
			// The audit entry is marked successful as soon as executeUpdate returns, whatever the
			// count. The SQL and count are appended to any SQL already in logInfo, as in
			// "...values (...) count=1;".
			logInfo.setStatus(true);
			logInfo.setSql(logInfo.getSql()+sql.toString()+" count="+count+";");
			LogUtils.write(logInfo);
			// The generated key is read only when exactly one row was inserted. Only that path
			// sets created, which the check after the finally block relies on.
			if (count == 1) {//成功
				rs = stmt.getGeneratedKeys(); //返回id
				if(rs.next()){
					int autoId = rs.getInt(1);
					info.setId(autoId);
					created = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
		// Resources are already released here. Any outcome other than a single inserted row with a
		// returned key ends in a ServletException.
		if(!created){
			throw new ServletException("创建失败！");
		}
		return true;
	}
	
	/**
	 * 修改流程
	 * @param info 流程bean，不能为null
	 * @param method 方法
	 * @throws ServletException
	 */
	public static boolean update(FlowInfo info,String method,LogInfo logInfo) throws ServletException{
		// Updates a flow from the edit form. The SET clause is built from optional parts, and the
		// values are bound in the same order, with the id always bound last.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i=0;
		int count = 0;
		try{
			conn = com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			StringBuilder sql = null;
			// A nodeId of 0 or above is written to the row. Below 0, the nodeId column is left
			// unchanged.
			if(info.getNodeId()>=0){
				sql = new StringBuilder("update t_flow set "
						+ "name=?,`projectId`=?,updateTime=now(),updateAccount=?,nodeId=? ");
			}else{
				//不更新nodeId
				sql = new StringBuilder("update t_flow set "
						+ "name=?,`projectId`=?,updateTime=now(),updateAccount=? ");
			}
		    // A blank config adds no config assignment, so the stored config is kept rather than
		    // cleared.
		    if(StringUtils.isNotBlank(info.getConfig())){
		    	sql.append(",`config`=? ");
		    }
		    // Only method "save" also rewrites the scheduling columns (periodType, cron,
		    // relyMySelf, cronMaxThreads). A null method throws inside the try and comes back as
		    // ServletException.
		    if(method.equals("save")){
		    	sql.append(",`periodType`=? ");
			    sql.append(",`cron`=? ");
			    sql.append(",`relyMySelf`=?");
			    sql.append(",`cronMaxThreads`=? ");
		    }
		    sql.append(" where id=?");
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getName());
			stmt.setInt(++i, info.getProjectId());
			stmt.setString(++i, info.getUpdateAccount());
			// This nodeId test must match the one that chose the SQL text, or the placeholder
			// count will differ from the values bound.
			if(info.getNodeId()>=0){
				stmt.setInt(++i,  info.getNodeId());
			}
		    if(StringUtils.isNotBlank(info.getConfig())){
		    	stmt.setString(++i, info.getConfig());
		    }
		    if(method.equals("save")){
		    	stmt.setString(++i, info.getPeriodType());
		    	stmt.setString(++i, info.getCron());
				stmt.setString(++i, info.getRelyMySelf());
				stmt.setInt(++i, info.getCronMaxThreads());
		    }
			stmt.setInt(++i, info.getId());
			count =stmt.executeUpdate();
			// The audit entry is written before the row count is checked, so an update that
			// matched no row is still logged with status true and count=0.
			logInfo.setStatus(true);
			logInfo.setSql(logInfo.getSql()+sql.toString()+" count="+count+";");
			LogUtils.write(logInfo);
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
		// Zero rows, which happens when the id does not exist, is reported as a ServletException
		// rather than a false return.
		if (count != 1){//失败
			throw new ServletException("修改失败！");
		}
		return true;
	}
	/**
	 * 修改流程(用于ajax修改)
	 * @param info 流程bean，不能为null
	 * @throws ServletException
	 */
	public static boolean updateWhenAjax(FlowInfo info,String method,LogInfo logInfo) throws ServletException{
		// Same as update, except that nodeId is never part of the SET clause. The flow's node
		// assignment is therefore untouched whatever nodeId the bean holds.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i=0;
		int count = 0;
		try{
			conn = com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			StringBuilder sql = null;
			sql = new StringBuilder("update t_flow set "
						+ "name=?,`projectId`=?,updateTime=now(),updateAccount=? ");
		    // As in update, a blank config keeps the stored one, and "save" adds the four
		    // scheduling columns in a fixed order.
		    if(StringUtils.isNotBlank(info.getConfig())){
		    	sql.append(",`config`=? ");
		    }
		    if(method.equals("save")){
		    	sql.append(",`periodType`=? ");
			    sql.append(",`cron`=? ");
			    sql.append(",`relyMySelf`=?");
			    sql.append(",`cronMaxThreads`=? ");
		    }
		    sql.append(" where id=?");
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getName());
			stmt.setInt(++i, info.getProjectId());
			stmt.setString(++i, info.getUpdateAccount());
		    if(StringUtils.isNotBlank(info.getConfig())){
		    	stmt.setString(++i, info.getConfig());
		    }
		    if(method.equals("save")){
		    	stmt.setString(++i, info.getPeriodType());
		    	stmt.setString(++i, info.getCron());
				stmt.setString(++i, info.getRelyMySelf());
				stmt.setInt(++i, info.getCronMaxThreads());
		    }
			stmt.setInt(++i, info.getId());
			count =stmt.executeUpdate();
			logInfo.setStatus(true);
			logInfo.setSql(logInfo.getSql()+sql.toString()+" count="+count+";");
			LogUtils.write(logInfo);
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
		if (count != 1){//失败
			throw new ServletException("修改失败！");
		}
		return true;
	}
	
	/**
	 * 把流程挂到某一节点下
	 * @param info 流程bean，不能为null
	 * @throws ServletException
	 */
	public static boolean updateNoId(FlowInfo info,LogInfo logInfo) throws ServletException{
		// Moves a flow to another node by writing only nodeId. Unlike insert and update, the audit
		// status here reflects whether exactly one row changed. The audit SQL replaces any SQL
		// already in logInfo instead of being appended to it.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i=0;
		int count = 0;
		try{
			conn = com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_flow set `nodeId`=? where id=?");
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(++i, info.getNodeId());
			stmt.setInt(++i, info.getId());
			count=stmt.executeUpdate();
			logInfo.setStatus(count==1);
			logInfo.setSql(sql.toString()+ " count="+count+";");
			LogUtils.write(logInfo);
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
		if (count == 1)//成功
			return true;
		else
			throw new ServletException("修改失败！");
	}
	/**
	 * 把流程挂到某一节点下,并修改状态
	 * @param info 流程bean，不能为null
	 * @throws ServletException
	 */
	public static boolean updateWhenSendFlow(FlowInfo info,LogInfo logInfo) throws ServletException{
		// Writes status and nodeId in one statement, so a flow's status and its node change
		// together. Audit handling is the same as in updateNoId.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i=0;
		int count = 0;
		try{
			conn = com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_flow set `status`=?,`nodeId`=? where id=?");
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getStatus());
			stmt.setInt(++i, info.getNodeId());
			stmt.setInt(++i, info.getId());
			count=stmt.executeUpdate();
			logInfo.setStatus(count==1);
			logInfo.setSql(sql.toString()+ " count="+count+";");
			LogUtils.write(logInfo);
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
		if (count == 1)//成功
			return true;
		else
			throw new ServletException("修改失败！");
	}
	/**
	 * 修改流程状态
	 * @param info 流程bean，不能为null
	 * @throws ServletException
	 */
	public static boolean updateStatus(FlowInfo info) throws ServletException{
		// Changes only the status column and writes no audit entry. A count other than 1 is
		// reported as ServletException.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i=0;
		int count = 0;
		try{
			conn = com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_flow set `status`=? where id=?");
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getStatus());
			stmt.setInt(++i, info.getId());
			count=stmt.executeUpdate();
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
		if (count == 1)//成功
			return true;
		else
			throw new ServletException("修改失败！");
	}
	/**
	 * 修改流程运行状态
	 * @param info 流程bean，不能为null
	 * @throws ServletException
	 */
	public static boolean updateRunStatus(FlowInfo info) throws ServletException{
		// Changes only runStatus and writes no audit entry. A missing id surfaces as
		// ServletException.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i=0;
		int count = 0;
		try{
			conn = com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_flow set `runStatus`=? where id=?");
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getRunStatus());
			stmt.setInt(++i, info.getId());
			count=stmt.executeUpdate();
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
		if (count == 1)//成功
			return true;
		else
			throw new ServletException("修改失败！");
	}
	
	
	/**
	 * 修改流程配置
	 * @param info 流程bean，不能为null
	 * @throws ServletException
	 */
	public static boolean updateCompName(FlowInfo info,LogInfo logInfo) throws ServletException{
		// Rewrites a flow's config JSON and stamps updateTime and updateAccount. copy uses it to
		// store a config whose component ids were remapped.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i=0;
		int count = 0;
		try{
			conn = com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_flow set "
					+ "config=?," + "updateTime=now(),updateAccount=? where id=?"); 
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getConfig());
			stmt.setString(++i, info.getUpdateAccount());
			stmt.setInt(++i, info.getId());
			count=stmt.executeUpdate();
			logInfo.setStatus(true);
			logInfo.setSql(sql.toString()+ " count="+count+";");
			LogUtils.write(logInfo);
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
		if (count == 1)//成功
			return true;
		else
			throw new ServletException("修改流程失败！");
	}
	
	
	/**
	 * 按id查询流程  flowJsp使用
	 * @return 流程
	 * @throws ServletException
	 */
	public static FlowInfo selectByIdToJsp(int id) throws ServletException{
		// Loads one flow for display. It merges each component's activated flag into the config
		// JSON and splits the stored cron into a period number (digital) and a display cron.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select f.*,(SELECT CONCAT('[',n.type,']',n.ip,':',CAST(n.port AS CHAR),'') FROM t_node n where n.id=f.nodeId) nodeInfo from t_flow f where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			FlowInfo info = new FlowInfo();
			rs = stmt.executeQuery();
			if(rs.next()){
				info.setId(rs.getInt("id"));
				info.setType(rs.getString("type"));
				info.setProjectId(rs.getInt("projectId"));
				info.setName(rs.getString("name"));
				String config  = rs.getString("config");
				info.setConfig(config);
				// The config must be a JSON array of objects that each carry a "comp" id.
				// getIntValue yields 0 when "comp" is absent. An item with no matching component
				// keeps its old content.
				if(StringUtils.isNotBlank(info.getConfig())){
					JSONArray array=JSON.parseArray(info.getConfig());
					List<FlowCompInfo> flowCompList=FlowCompServices.selectActivatedList(info.getId());
					// The config text is re-serialized only when at least one component came back.
					// Otherwise the stored string is returned as is.
					if(CollectionUtils.isNotEmpty(flowCompList)){
						for(Iterator<Object> it=array.iterator();it.hasNext();){
							JSONObject item=(JSONObject) it.next();
							int comp=item.getIntValue("comp");
							for(int i=0;i<flowCompList.size();i++){
								FlowCompInfo flowInfo=flowCompList.get(i);
								if(flowInfo.getId()==comp){
									item.put("activated", flowInfo.getActivated());
									break;
								}
							}
						}
						info.setConfig(array.toJSONString());
					}
				}
				info.setStatus(rs.getString("status"));
				info.setNodeId(rs.getInt("nodeId"));
				info.setNodeInfo(rs.getString("nodeInfo"));
				info.setRunStatus(rs.getString("runStatus"));
				String periodType = rs.getString("periodType");
				String  cron = rs.getString("cron");
				String digital = "";//页面中要展示的数字
				info.setPeriodType(periodType);
				if("minute".equals(periodType)){//分钟
					String[] crons = cron.split(" ");
					digital = crons[0].replace("*/", "");//周期分钟
					cron = "* * * * *";
				}else if("hour".equals(periodType)){//小时
					String[] crons = cron.split(" ");
					digital = crons[1].replace("*/", "");//周期小时
					cron = new StringBuilder().append(crons[0]+" * * * *").toString();
				}else if("day".equals(periodType)){//天
					String[] crons = cron.split(" ");
					digital = crons[2].replace("*/", "");//周期天
					cron = new StringBuilder().append(crons[0]+" ").append(crons[1]+" * * *").toString();
				}else if("month".equals(periodType)){//月
					String[] crons = cron.split(" ");
					digital = crons[3].replace("*/", "");//周期月
					cron = new StringBuilder().append(crons[0]+" ")
							.append(crons[1]+" ").append(crons[2]+" ")
							.append("* ").append(crons[4]).toString();
				}else if("week".equals(periodType)){//周
					String[] crons = cron.split(" ");
					String cronsNo4 = crons[4];
					if(cronsNo4.contains("*/")){
						digital = crons[4].replace("*/", "");//周期周
						cron = new StringBuilder().append(crons[0]+" ")
								.append(crons[1]+" ").append(crons[2]+" ")
								.append(crons[3]+" ").append("0").toString();
					}
				}
				info.setDigital(digital);
				info.setCron(cron);
				info.setRelyMySelf(rs.getString("relyMySelf"));
				info.setCronMaxThreads(rs.getInt("cronMaxThreads"));
				info.setCreateUid(rs.getString("createUid"));
				info.setShared(rs.getString("shared"));
				info.setIsTemplate(rs.getString("isTemplate"));
				info.setCreateAccount(rs.getString("createAccount"));
			} else {
				// A missing id returns null rather than throwing.
				return null;
			}
			return info;
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
	}
	
	
	/**
	 * 按id查询流程
	 * @return 流程
	 * @throws ServletException
	 */
	public static FlowInfo selectById(int id) throws ServletException{
		// Returns the same fields as selectByIdToJsp, with the same activated-flag merge into
		// config, but keeps cron exactly as stored and leaves digital unset.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select f.*,(SELECT CONCAT('[',n.type,']',n.ip,':',CAST(n.port AS CHAR),'') FROM t_node n where n.id=f.nodeId) nodeInfo from t_flow f where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			FlowInfo info = new FlowInfo();
			rs = stmt.executeQuery();
			if(rs.next()){
				info.setId(rs.getInt("id"));
				info.setType(rs.getString("type"));
				info.setProjectId(rs.getInt("projectId"));
				info.setName(rs.getString("name"));
				String config  = rs.getString("config");
				info.setConfig(config);
				if(StringUtils.isNotBlank(info.getConfig())){
					JSONArray array=JSON.parseArray(info.getConfig());
					List<FlowCompInfo> flowCompList=FlowCompServices.selectActivatedList(info.getId());
					if(CollectionUtils.isNotEmpty(flowCompList)){
						for(Iterator<Object> it=array.iterator();it.hasNext();){
							JSONObject item=(JSONObject) it.next();
							int comp=item.getIntValue("comp");
							for(int i=0;i<flowCompList.size();i++){
								FlowCompInfo flowInfo=flowCompList.get(i);
								if(flowInfo.getId()==comp){
									item.put("activated", flowInfo.getActivated());
									break;
								}
							}
						}
						info.setConfig(array.toJSONString());
					}
				}
				info.setStatus(rs.getString("status"));
				info.setNodeId(rs.getInt("nodeId"));
				info.setNodeInfo(rs.getString("nodeInfo"));
				info.setRunStatus(rs.getString("runStatus"));
				String periodType = rs.getString("periodType");
				String  cron = rs.getString("cron");
				info.setPeriodType(periodType);
				info.setCron(cron);
				info.setRelyMySelf(rs.getString("relyMySelf"));
				info.setCronMaxThreads(rs.getInt("cronMaxThreads"));
				info.setCreateUid(rs.getString("createUid"));
				info.setShared(rs.getString("shared"));
				info.setIsTemplate(rs.getString("isTemplate"));
				info.setCreateAccount(rs.getString("createAccount"));
			} else {
				return null;
			}
			return info;
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 * 权限判断
	 * @return 流程
	 * @throws ServletException
	 */
	public static FlowInfo selectById0(int id,int createUid) throws ServletException{
		// Access check: returns the flow only if uid 1 asks, the caller created it, or it has
		// shared='y'. null means either no such id or no access. Only the listed fields are
		// filled.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select * from t_flow f where id=? ");
			// createUid is bound as an int here, whereas the paging queries bind it as a string.
			if(createUid!=1){
				sql.append(" and (createUid=? OR shared=?) ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if(createUid!=1){
				stmt.setInt(2, createUid);
				stmt.setString(3, "y");
			}
			FlowInfo info = new FlowInfo();
			rs = stmt.executeQuery();
			if(rs.next()){
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setStatus(rs.getString("status"));
				info.setRunStatus(rs.getString("runStatus"));
				info.setNodeId(rs.getInt("nodeId"));
				info.setPeriodType(rs.getString("periodType"));
				info.setCron(rs.getString("cron"));
				info.setIsTemplate(rs.getString("isTemplate"));
				info.setShared(rs.getString("shared"));
				info.setCreateAccount(rs.getString("createAccount"));
			} else {
				return null;
			}
			return info;
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
	}
	
	
	/**
	 * 按id精确查询流程
	 * @return 流程
	 * @throws ServletException
	 */
	public static FlowInfo selectById2(int id,String createAccount,String name) throws ServletException{
		// Finds a flow by creator account, optionally narrowed by a positive id and an exact name.
		// With several matches, only the first row the database returns is used, since the query
		// has no ordering.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select * from t_flow f where createAccount=? ");
			if(id>0){
				sql.append(" and id=? ");
			}
			if(StringUtils.isNotBlank(name)){
				sql.append(" and name=? ");
			}
			logger.error("sql="+sql);
			int ii = 0;
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(++ii,createAccount);
			if(id>0){
				stmt.setInt(++ii, id);
			}
			if(StringUtils.isNotBlank(name)){
				stmt.setString(++ii, name);
			}
			FlowInfo info = new FlowInfo();
			rs = stmt.executeQuery();
			if(rs.next()){
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setStatus(rs.getString("status"));
				info.setRunStatus(rs.getString("runStatus"));
				info.setNodeId(rs.getInt("nodeId"));
				info.setPeriodType(rs.getString("periodType"));
				info.setCron(rs.getString("cron"));
				info.setIsTemplate(rs.getString("isTemplate"));
				info.setCreateAccount(rs.getString("createAccount"));
			} else {
				return null;
			}
			return info;
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 * 检查流程变量
	 * 判断任务类型是一次性任务还是周期性任务
	 * @return 任务类型
	 * @throws ServletException
	 */
	public static String checkPeriodType(int id) throws ServletException{
		// Classifies the run mode. Returns "once" when periodType and cron are both blank or
		// periodType is "second", and "dict" or "rt" for those types. Any other type, such as
		// "minute", or a missing id returns "".
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String period = "";
		try{
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select f.periodType,f.cron from t_flow f where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if(rs.next()){
				String periodType = rs.getString("periodType");
				String cron = rs.getString("cron");
				if(StringUtils.isBlank(periodType)&&StringUtils.isBlank(cron)){
					period = "once";
				}else if(StringUtils.isNotBlank(periodType)&&"second".equals(periodType)){
					period = "once";
				}else if("dict".equals(periodType)){
					period = "dict";
				}else if("rt".equals(periodType)){
					period = "rt";
				}
			}
			return period;
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
	}
	
	
	
	
	
	
	/**
	 * 按id查询flow状态
	 * @return flow状态
	 * @throws ServletException
	 */
	public static String selectStatus(int id) throws ServletException{
		// Returns "" for a missing id. For an existing row whose status column is NULL it returns
		// null.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String status = "";
		try{
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select status from t_flow f where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if(rs.next()){
				status = rs.getString("status");
			}
			return status;
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 * 按id查询flow name
	 * @return flow name
	 * @throws ServletException
	 */
	public static String selectFlowName(int id) throws ServletException{
		// Returns "" for a missing id and null for a NULL name column.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String name = "";
		try{
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select name from t_flow f where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if(rs.next()){
				name = rs.getString("name");
			}
			return name;
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 * 按id查询flow config
	 * @return flow config
	 * @throws ServletException
	 */
	public static String selectConfig(int id) throws ServletException{
		// Returns "" for a missing id and null for a NULL config. Callers that parse the result
		// must allow for both.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String config = "";
		try{
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select config from t_flow f where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if(rs.next()){
				config = rs.getString("config");
			}
			return config;
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 * 删除流程
	 * @param id 流程id
	 * @return boolean
	 * @throws ServletException
	 */
	public static boolean deleteById(int id,int createUid,LogInfo logInfo) throws ServletException{
		// Uid 1 may delete any flow. Other users can delete only flows they created, so shared
		// flows of others are refused.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int del = 0;
		try{
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("delete from t_flow where id = ? ");
	    	if(createUid!=1){
				sql.append("and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if(createUid!=1){
				stmt.setInt(2, createUid);
			}
			del =stmt.executeUpdate();
			// The delete SQL is appended to logInfo, but no audit entry is written here. The same
			// logInfo goes on to FlowCompServices.deleteByFlowId.
			logInfo.setSql(logInfo.getSql()+sql.toString()+" count="+del+";");
			// Components are removed only after exactly one flow row was deleted. A refused or
			// missing id leaves them in place and ends in the exception below.
			if(del == 1){
				FlowCompServices.deleteByFlowId(id,logInfo);
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
		if(del != 1){
			throw new ServletException("删除流程失败！");
		}
		return true;
	}
	/**
	 * Converts WebAPI.getDFSHealthy's "Used" and "Remaining" byte figures into integer
	 * percentages. Used 30 and remaining 70 give 30 and 70. Used 1 and remaining 2 give 100/3 = 33
	 * and 67, because division truncates.
	 */
	public static Map<String, Integer> getHdfsStatus(){
		logger.info("getHdfsStatus...");
		Map<String,Object> dfsHealthy = new HashMap<>();
		Map<String, Integer> map = new HashMap<>();
		int usedInt = 0;
		// These defaults (0 used, 100 remaining) are returned when the health map is null or any
		// step throws. Examples are a missing key that is not a number, or both figures being 0,
		// which makes the division fail.
		int remainingInt = 100;
		try{
			logger.info("---------------");
			dfsHealthy=WebAPI.getDFSHealthy();
			logger.info("---------------");
			logger.info("dfsHealthy = "+dfsHealthy);
			if(dfsHealthy!=null){
				logger.info("dfsHealthy++++++++========="+dfsHealthy);
				long used = Long.valueOf(String.valueOf(dfsHealthy.get("Used")));
				long remaining = Long.valueOf(String.valueOf(dfsHealthy.get("Remaining")));
				// Multiplying by 100 in long arithmetic before the cast keeps large byte counts
				// from overflowing int.
				usedInt = (int) (used*100/(used+remaining));
				remainingInt = 100-usedInt;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		map.put("Used", usedInt);
		map.put("Remaining", remainingInt);
		return map;
	}
	/**
	 * Copies a flow and all its components under a new name, owner and template flag, then
	 * rewrites the copied config so it points at the new component ids. The source id must exist,
	 * because selectById returns null for a missing one.
	 */
	public static int copy(FlowInfo flowInfo,int uid,String userName,LogInfo logInfo) throws ServletException{
		//通过源id获得基本信息
		FlowInfo flow=FlowServices.selectById(flowInfo.getId());
		flow.setIsTemplate(flowInfo.getIsTemplate());
		flow.setName(flowInfo.getNewName());
		//通过源id获得流程组件表的信息
		List<FlowCompInfo> flowComp=FlowCompServices.selectList(flow.getId());
		logger.info(flow);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i=0;
		try{
			// Auto-commit is turned off so the new flow row and all copied component rows commit
			// together. The catch block rolls them back on any failure.
			conn = C3p0.getInstance().getConnection();
			//保证整个流程的完整性
			conn.setAutoCommit(false);        
	        StringBuilder sql = null;
			sql = new StringBuilder("insert into t_flow "
						+ "(`type`,projectId,`name`,`config`,`status`,createtime,createAccount,"
						+ "periodType,cron,nodeId,relyMySelf,cronMaxThreads,createUid,isTemplate) "
						+ "values (?,?,?,?,?,now(),?,?,?,?,?,?,?,?)");
			stmt=conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, flow.getType());
			stmt.setInt(++i, flow.getProjectId());
			stmt.setString(++i,flow.getName());
			stmt.setString(++i, flow.getConfig());
			// A copy always starts 'offline'. createAccount comes from userName, createUid from
			// uid, name from getNewName and isTemplate from the request bean.
			stmt.setString(++i, "offline");
			stmt.setString(++i, userName);
			stmt.setString(++i, flow.getPeriodType());
			stmt.setString(++i, flow.getCron());
			stmt.setInt(++i, flow.getNodeId());
			stmt.setString(++i,flow.getRelyMySelf());
			stmt.setInt(++i, flow.getCronMaxThreads());
			stmt.setInt(++i, uid);
			stmt.setString(++i, flow.getIsTemplate());
			int c =stmt.executeUpdate();
			logInfo.setStatus(c==1);
			logInfo.setSql(logInfo.getSql()+sql.toString()+" count="+c+";");
			LogUtils.write(logInfo);
			// 向 t_flow 中插入信息
			if (c == 1) {
				// The first generated key becomes the new flow id. Every component row inserted
				// below refers to it.
				rs = stmt.getGeneratedKeys(); //返回id
				while(rs.next()){
					int autoId = rs.getInt(1);
					flow.setId(autoId);
					break;
				}
				// A blank config leaves an empty array, so the remapping loops below change
				// nothing.
				String config = flow.getConfig();
				JSONArray compments = new JSONArray();
				if(StringUtils.isNotBlank(config)){
					compments = JSON.parseArray(config);
				}
				//向 t_flowComp 中插入信息
				StringBuilder sql0 = new StringBuilder("insert into t_flowComp "
						+ "(flowId,code,name,config,version,status,createtime,createAccount,`type`,activated) "
						+ "values (?,?,?,?,?,?,now(),?,?,?)");
				// The component insert SQL is logged once as a template before the loop, not once
				// per component.
				logInfo.setStatus(true);
				logInfo.setSql(sql0.toString()+";");
				LogUtils.write(logInfo);
				for(int j=0;j<flowComp.size();j++){
					FlowCompInfo info=flowComp.get(j);
					int oldId = info.getId();
					// Closes the previous statement and key result set but passes null for the
					// connection, which must stay open to keep the transaction.
					closeAll(null, stmt, rs);
					stmt=conn.prepareStatement(sql0.toString(),Statement.RETURN_GENERATED_KEYS);
					i=0;
					stmt.setInt(++i, flow.getId());
				    stmt.setString(++i,info.getCode());
				    stmt.setString(++i,info.getName());
				    stmt.setString(++i, info.getConfig());
				    stmt.setString(++i,info.getVersion());
				    stmt.setString(++i,info.getStatus());
				    stmt.setString(++i, userName);
				    stmt.setString(++i,info.getType());
				    stmt.setString(++i,info.getActivated());
				    // Each component is inserted under the new flow id. Its new key replaces the
				    // old id in the first config item whose "comp" equals it. The depends lists of
				    // all items are then updated.
				    int count = stmt.executeUpdate();
				    if (count == 1) {
						rs = stmt.getGeneratedKeys(); //返回id
						while(rs.next()){
							int autoId = rs.getInt(1);
							info.setId(autoId);
							for(int k=0;k<compments.size();k++){
								JSONObject item=compments.getJSONObject(k);
								if(oldId==item.getIntValue("comp")){
									item.put("comp", autoId);
									compments.set(k, item);
									break;
								}
							}
							// 把依赖中的旧组件id替换为新组件id
							for(int k=0;k<compments.size();k++){
								JSONObject item=compments.getJSONObject(k);
								logger.info("oldId=="+oldId);
								logger.info("autoId=="+autoId);
								// The lookarounds make a match stop at digits, so mapping 307 to
								// 400 leaves "3072" as is but turns "3072,307" into "3072,400".
								String depends=item.getString("depends");
								if(StringUtils.isNotBlank(depends)){
									// The depends text is rewritten by replacing each whole
									// occurrence of the old id with the new one. For example, "3072,3073" with
									// 3073 mapped to 3333 becomes "3072,3333".
									item.put("depends", depends.replaceAll("(?<![0-9])"+oldId+"(?![0-9])",String.valueOf(autoId)));
									compments.set(k, item);
								}
							}
							break;
						}
					}
				    else{
				    	// A component insert that does not add exactly one row throws. The catch
				    	// block rolls back the flow and any components inserted so far.
				    	throw new RuntimeException("流程组件保存失败！");
				    }
				}
				//更新流程的config
				conn.commit();
				
				// Runs after the commit on a separate pooled connection inside updateCompName, so
				// the copied rows are already committed when the remapped config is written.
				FlowInfo info=FlowServices.selectById(flow.getId());
				// Only the config is replaced here. The other fields re-read from the new row are
				// written back unchanged apart from updateTime and updateAccount.
				info.setConfig(compments.toString());
				boolean re=updateCompName(info,logInfo);
				if(re){
					return flow.getId();
				}else{
					throw new RuntimeException("流程组件保存失败！");
				}
						
			}else{
				throw new RuntimeException("流程保存失败！");
			}
		}catch(Exception e){//处理异常
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new ServletException(e);
		}finally{
			//关闭conn
			closeAll(conn, stmt, rs);
		}
	}
	

	/**
	 * 查询流程是否已存在
	 * @param name 流程名称
	 * @param createUid 创建人id
	 * @return ds
	 * @throws ServletException
	 */
	public static FlowInfo selectExistByName(String name,String createUid,String isTemplate)throws ServletException{
		// Checks name uniqueness for one creator and template flag, with no uid 1 bypass. Returns
		// a bean holding only the id, or null when no flow matches.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
		    StringBuilder sql = new StringBuilder("select * from t_flow where name=? and isTemplate=?");
			sql.append(" and createUid=? ");
			conn =com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1,name);
			stmt.setString(2, isTemplate);
		    stmt.setString(3, createUid);
			rs = stmt.executeQuery();
			FlowInfo info = new FlowInfo();
			if(rs.next()){
				info.setId(rs.getInt("id"));
			}else{
				return null;
			}
			return info;
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}finally{
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 * 查询流程项目id内是否存在流程
	 * @param id 项目id
	 * @return flag
	 */
	public static boolean selectByProjectId(int id){
		// True when at least one flow of any owner or status refers to the project, and false for
		// a project with no flows.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean flag = false;
		int i = 0;
		try{
			StringBuilder sql = new StringBuilder("select  count(*) c from t_flow t where t.projectId=? ");
			conn =com.belratix.realTime.services.db.C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1,id);
			rs = stmt.executeQuery();
			if(rs.next()){
				i = rs.getInt("c");
			}
			if(i > 0){
				flag = true;
			}
		}catch(Exception e){
			// Errors are printed and rethrown unchecked.
			e.printStackTrace();
			try {
				throw new ServletException(e);
			} catch (ServletException e1) {
				e1.printStackTrace();
				throw new RuntimeException(e1);
			}
		}finally{
			closeAll(conn, stmt, rs);
		}
		return flag;
	}
	/**
	 * 获取不同创建状态的流程总数
	 */
	public static JSONObject stat(String createAccount)throws ServletException {
		// Groups the account's non-template flows by status. Only "offline" goes to notdeployed
		// and only "online" to deployed, and count is their sum. For 3 offline, 2 online and 1
		// other this gives notdeployed 3, deployed 2 and count 5.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		JSONObject statJson = new JSONObject();
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("SELECT status,count(*) c FROM t_flow where createAccount=? and isTemplate='n' group by status");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, createAccount);
			rs = stmt.executeQuery();
			int count = 0;
			while (rs.next()) {
				// A status with no rows leaves its key absent rather than 0. A NULL status in any
				// group throws here and comes back as ServletException.
				if(rs.getString("status").equals("offline")){
					statJson.put("notdeployed",rs.getInt("c"));
					count += rs.getInt("c");
				}else if(rs.getString("status").equals("online")){
					statJson.put("deployed",rs.getInt("c"));
					count += rs.getInt("c");
				}
			}
			statJson.put("count",count);
			return statJson;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 * 根据nodeId获取在线flow总数
	 * @param nodeId 实例id
	 * @return
	 * @throws ServletException
	 */
	public static int selectCountByNodeId(int nodeId)throws ServletException {
		// Counts online flows on a node by collecting their ids and returning the list size. The
		// id list and node id are logged at error level for tracing.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("SELECT id FROM t_flow where status='online' and nodeId =? ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, nodeId);
			rs = stmt.executeQuery();
			int count = 0;
			List<Integer> ids=new LinkedList<>();
			while (rs.next()) {
				ids.add(rs.getInt("id"));
			}
			logger.error("selectCountByNodeId="+ids+",nodeId="+nodeId);
			return ids.size();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	
	
}
