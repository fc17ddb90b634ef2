/*
 * Data access for the t_datasource table: paged searches, single-row lookups, inserts, full and
 * partial updates, deletion and a per-user count summary. Each query method takes a pooled
 * connection from C3p0, builds SQL whose ? placeholders are bound in the order they were appended,
 * maps rows into DatasourceInfo or related beans, and releases everything through closeAll in a
 * finally block. insert and deleteById also queue a WebLogInfo on DataCache.webLogQueue.
 * selectPagerList calls selectPagerListCount for its total, insert calls update_f_dataSavePath,
 * and updatePartWhenUpload and updatePartWhenFileRule read through selectById before writing
 * through update_sourceDetail. Most methods wrap failures in ServletException; six of them print
 * the trace and return a default value instead.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.DataCache;
import com.belratix.realTime.services.core.OpException;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.bean.ConnConfInfo;
import com.belratix.realTime.services.db.bean.DatasourceInfo;
import com.belratix.realTime.services.db.bean.WebLogInfo;
import com.belratix.realTime.services.db.bean.stat.StatInfo;
import com.belratix.realTime.services.util.SystemProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * All members are static except getStatusList and changeStatus, which need an instance to be
 * called.
 */
@Deprecated
public class DatasourceServices extends CommonServices {

	static Logger logger = Logger.getLogger(DatasourceServices.class);

	/**
	 * Prints the result of replacing every '?' in a path template with an id, the same
	 * substitution insert applies to the ds_hdfs_output_path property.
	 */
	public static void main(String[] args) {
		String ss="/user/yimr/YiMR/datasource/?/output";
		
		System.out.println(ss.replace("?","123"));
	}
	
	/**
	 * Appends the source and projectId filters; a blank source or a projectId of zero or less adds
	 * nothing. Each call must be matched by an addParam call with the same DatasourceInfo at the
	 * same point in the binding order, or the placeholder count and the bound values drift apart.
	 */
	private static void getWhereSql( StringBuilder sql,DatasourceInfo ds) {
		 
		if(StringUtils.isNotBlank(ds.getSource())){
			sql.append(" and source=? ");
		}
		if(ds.getProjectId()>0){
			sql.append(" and projectId=? ");
		}
	}
	
	/**
	 * index is the last position already bound, so it is incremented before each set (JDBC
	 * positions start at 1). The new last position is returned so the caller can keep binding
	 * after it.
	 */
	private static int addParam(PreparedStatement stmt, int index, DatasourceInfo ds,PagerModel pm) throws SQLException {
		
		if(StringUtils.isNotBlank(ds.getSource())){
			index++;
			stmt.setString(index, ds.getSource());
		}
		if(ds.getProjectId()>0){
			index++;
			stmt.setInt(index, ds.getProjectId());
		}
		return index;
	}

	/**
	 * Builds an id set as the union of two subqueries, rows whose name matches and rows whose tags
	 * match, each with the same source and project filters. The outer query then returns those
	 * rows newest first, one page at a time. For name "abc", source "upload", projectId 3, offset
	 * 20 and page size 10, the bindings are 1 "%abc%", 2 "upload", 3 3, 4 "%abc%", 5 "upload", 6
	 * 3, 7 20, 8 10.
	 */
	public static PagerModel selectPagerList(DatasourceInfo ds,PagerModel pm) throws ServletException{
		
		// A null filter object is treated as "no filters", so every row takes part in the paging.
		if(ds==null){
			ds=new DatasourceInfo();
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// projectName and taskId come from correlated scalar subqueries, and each must yield
			// at most one row per datasource. A missing task gives SQL NULL, which getInt reads as
			// 0.
			StringBuilder sql =new StringBuilder("select id,name,source,sourceType,status,tags,addLuceneIndex,accelerate,tableName,(select name from t_project p where p.id=ds.projectId) projectName,"
					    + "(select task.id from t_task task where task.dsId=ds.id and task.type='dataSource') taskId from t_datasource ds where id in ");
			
			 
			sql.append(" (select id from t_datasource where 1=1 ");
			if(StringUtils.isNotBlank(ds.getName())){
				sql.append(" and name like ? ");
			}
			getWhereSql(sql, ds);
		 
			
			sql.append(" union "); 
			sql.append(" select id from t_datasource where 1=1 ");
			
			if(StringUtils.isNotBlank(ds.getName())){
				sql.append(" and tags like ? ");
			} 
			getWhereSql(sql, ds);
		
			 
			
			
			// MySQL "limit offset,count" form; the offset and page size are always the last two
			// placeholders.
			sql.append(" ) order by id desc limit ?,?");
			 
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int index = 0;
			// This binding sequence mirrors the append order above: name, filters, tags, filters.
			if(StringUtils.isNotBlank(ds.getName())){
				index++;
				stmt.setString(index, "%"+ds.getName()+"%");
			}
			
			index=addParam(stmt, index, ds,pm);
		 
			if(StringUtils.isNotBlank(ds.getName())){
				index++;
				stmt.setString(index, "%"+ds.getName()+"%");
			} 
		 
			index=addParam(stmt, index, ds,pm);
			 
		
			index++;
			stmt.setInt(index, pm.getOffset());
			
			index++;
			stmt.setInt(index, pm.getPageSize());

			rs = stmt.executeQuery();
			List<DatasourceInfo> list = new LinkedList<DatasourceInfo>();
			StringBuilder sourceText;
			
			while (rs.next()) {
				DatasourceInfo data = new DatasourceInfo();
				data.setId(rs.getInt("id"));
				data.setProjectName(rs.getString("projectName"));
				data.setName(rs.getString("name"));
				data.setStatus(rs.getString("status"));
				data.setSource(rs.getString("source"));
				data.setSourceType(rs.getString("sourceType"));
				data.setTags(rs.getString("tags"));
				data.setAddLuceneIndex(rs.getString("addLuceneIndex"));
				data.setTaskId(rs.getInt("taskId"));
				data.setAccelerate(rs.getString("accelerate"));
				data.setTableName(rs.getString("tableName"));

			 
				// Only the four listed codes receive a statusValue, and any other code leaves it
				// unset. A null status column throws here, and the catch turns that into a
				// ServletException.
				if (data.getStatus().equals("running")) {
					data.setStatusValue("正在运行");
				} else if (data.getStatus().equals("stoped")) {
					data.setStatusValue("已禁用");
				} else if (data.getStatus().equals("add")) {
					data.setStatusValue("新增");
				}else if (data.getStatus().equals("orig")) {
					data.setStatusValue("正在获取原始数据");
				}
				
				
				// "upload" gets a fixed label, while "offLine" and "realTime" get a prefix
				// followed by sourceType. Any other source leaves sourceText empty.
				sourceText = new StringBuilder();
				if (data.getSource().equals("upload")) {
					sourceText.append("数据上传");
				} else if (data.getSource().equals("offLine")) {
					sourceText.append("离线获取-").append(data.getSourceType());
				} else if (data.getSource().equals("realTime")) {
					sourceText.append("实时数据-").append(data.getSourceType());
				}

				data.setSourceText(sourceText.toString());
				list.add(data);
			}

			pm.setList(list);
			// The total comes from a separate count query that uses equivalent filters. It runs on
			// its own connection while this one stays open until the finally block.
			pm.setTotal(selectPagerListCount(ds, pm));
			// cacl is called only after both the list and the total are set.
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
	 * Counts with a single "name like or tags like" condition, which matches the same rows as the
	 * union in selectPagerList. A non-blank name binds "%name%" twice before the source and
	 * project values.
	 */
	public static int selectPagerListCount(DatasourceInfo ds,PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuilder sql = new StringBuilder("select count(*) c from t_datasource where 1=1 ");
			if(StringUtils.isNotBlank(ds.getName())){
				sql.append(" and (name like ? or tags like ?) ");
			}
			if(StringUtils.isNotBlank(ds.getSource())){
				sql.append(" and source=? ");
			}
			if(ds.getProjectId()>0){
				sql.append(" and projectId=? ");
			}
			
			
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
		 
			int index = 0;
			if(StringUtils.isNotBlank(ds.getName())){
				index++;
				stmt.setString(index, "%"+ds.getName()+"%");
				index++;
				stmt.setString(index, "%"+ds.getName()+"%");
			}
			if(StringUtils.isNotBlank(ds.getSource())){
				index++;
				stmt.setString(index, ds.getSource());
			}
			if(ds.getProjectId()>0){
				index++;
				stmt.setInt(index, ds.getProjectId());
			}
			rs = stmt.executeQuery();

			// A count query normally returns one row, so the 0 here covers only an empty result.
			if (!rs.next())
				return 0;
			
			int count = rs.getInt("c");
			
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	//获取 未被任务引用 的数据源
	public static PagerModel selectListNotUsered(DatasourceInfo ds,PagerModel pm) throws ServletException{
		
		// Returns only offLine and upload datasources that no dataSource task references. The
		// total is fixed at 0, so callers get the current page without a row count.
		if(ds==null){
			ds=new DatasourceInfo();
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			StringBuilder sql =new StringBuilder("select id,name,source,sourceType,status,tags,addLuceneIndex,(select name from t_project p where p.id=ds.projectId) projectName from t_datasource ds where 1=1 ");
			sql.append(" and `source` in ('offLine','upload') and id not in (SELECT dsId FROM t_task where type='dataSource')");
			
			if(StringUtils.isNotBlank(ds.getName())){
				sql.append(" and name like ? ");
			}
			if(StringUtils.isNotBlank(ds.getSource())){
				sql.append(" and source=? ");
			}
			if(ds.getProjectId()>0){
				sql.append(" and projectId=? ");
			}
			// Paging placeholders follow the optional filters, which gives 2 to 5 bindings
			// depending on which filters are set.
			sql.append("order by id desc limit ?,?");
			
			
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int index = 0;
			if(StringUtils.isNotBlank(ds.getName())){
				index++;
				stmt.setString(index, "%"+ds.getName()+"%");
			}
			if(StringUtils.isNotBlank(ds.getSource())){
				index++;
				stmt.setString(index, ds.getSource());
			}
			if(ds.getProjectId()>0){
				index++;
				stmt.setInt(index, ds.getProjectId());
			}
			index++;
			stmt.setInt(index, pm.getOffset());
			index++;
			stmt.setInt(index, pm.getPageSize());

			rs = stmt.executeQuery();
			List<DatasourceInfo> list = new LinkedList<DatasourceInfo>();
			 
			while (rs.next()) {
				DatasourceInfo data = new DatasourceInfo();
				data.setId(rs.getInt("id"));
				data.setProjectName(rs.getString("projectName"));
				data.setName(rs.getString("name"));
				data.setStatus(rs.getString("status"));
				data.setSource(rs.getString("source"));
				data.setSourceType(rs.getString("sourceType"));
				data.setTags(rs.getString("tags"));
				data.setAddLuceneIndex(rs.getString("addLuceneIndex"));
				 
				// The same status-to-label mapping as selectPagerList, including the unset value
				// for other codes. No sourceText or taskId is filled here.
				if (data.getStatus().equals("running")) {
					data.setStatusValue("正在运行");
				} else if (data.getStatus().equals("stoped")) {
					data.setStatusValue("已禁用");
				} else if (data.getStatus().equals("add")) {
					data.setStatusValue("新增");
				}else if (data.getStatus().equals("orig")) {
					data.setStatusValue("正在获取原始数据");
				}
				
				
				list.add(data);
			}

			pm.setList(list);
			pm.setTotal(0);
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
	 * Overwrites every editable column from ds, so any field left null in ds is written as NULL.
	 * Binds 14 values with id last, and updateTime is set by the database. Returns true only when
	 * exactly one row was affected.
	 */
	public static boolean update(DatasourceInfo ds) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;

		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder("update t_datasource set projectId=?,name=?,status=?,source=?,sourceType=?,sourceDetail=?,field_seting=?,remark=?,tags=?,updateTime=now(),ruleConf=?,validDay=?,addLuceneIndex=?,accelerate=? where id=?");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

			i++;
			stmt.setInt(i, ds.getProjectId());
			i++;
			stmt.setString(i, ds.getName());
			i++;
			stmt.setString(i, ds.getStatus());
			i++;
			stmt.setString(i, ds.getSource());
			i++;
			stmt.setString(i, ds.getSourceType());
			i++;
			stmt.setString(i, ds.getSourceDetail());
			i++;
			stmt.setString(i, ds.getFieldSetting());
			i++;
			stmt.setString(i, ds.getRemark());
			i++;
			stmt.setString(i, ds.getTags());
			
			i++;
			stmt.setString(i, ds.getRuleConf());
			i++;
			stmt.setInt(i, ds.getValidDay());
			i++;
			stmt.setString(i, ds.getAddLuceneIndex());
			i++;
			stmt.setString(i, ds.getAccelerate());
			
			i++;
			stmt.setInt(i, ds.getId());
 

			int count = stmt.executeUpdate();
			return count == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Writes only dataSavePath and updateTime; insert calls it right after a new row gets its id.
	 */
	public static boolean update_f_dataSavePath(DatasourceInfo ds) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;

		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder("update t_datasource set dataSavePath=?,updateTime=now() where id=?");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			 
			i++;
			stmt.setString(i, ds.getDataSavePath());
			i++;
			stmt.setInt(i, ds.getId());
 
			int count = stmt.executeUpdate();
			return count == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Inserts a row, reads the generated id back into ds, then derives the save path from the
	 * configured template. The template "...?/output" with id 123 becomes "...123/output", and
	 * update_f_dataSavePath stores it on a second connection. Returns 0 when no row was inserted
	 * or no key came back.
	 */
	public static int insert(DatasourceInfo ds) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		int autoId = 0;
		int i = 0;

		try {
			conn = C3p0.getInstance().getConnection();

			// createTime uses now(), so 19 columns take 18 bound values.
			StringBuilder sql = new StringBuilder("insert into t_datasource (projectId,name,status,source,sourceType,sourceDetail,field_seting,dataSavePath,remark,tags,createUid,createUsername,createTime,ruleConf,validDay,addLuceneIndex,tableName,accelerate,`charset`) values (?,?,?,?,?,?,?,?,?,?,?,?,now(),?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

			i++;
			stmt.setInt(i, ds.getProjectId());
			i++;
			stmt.setString(i, ds.getName());
			i++;
			stmt.setString(i, ds.getStatus());
			i++;
			stmt.setString(i, ds.getSource());
			i++;
			stmt.setString(i, ds.getSourceType());
			i++;
			stmt.setString(i, ds.getSourceDetail());
			i++;
			stmt.setString(i, ds.getFieldSetting());
			i++;
			stmt.setString(i, ds.getDataSavePath());
			i++;
			stmt.setString(i, ds.getRemark());
			i++;
			stmt.setString(i, ds.getTags());
			i++;
			stmt.setString(i, ds.getCreateUid());
			i++;
			stmt.setString(i, ds.getCreateUsername());
			
			i++;
			stmt.setString(i, ds.getRuleConf());
			
			i++;
			stmt.setInt(i, ds.getValidDay());
			i++;
			stmt.setString(i, ds.getAddLuceneIndex());
			
			i++;
			stmt.setString(i, ds.getTableName());
			
			i++;
			stmt.setString(i, ds.getAccelerate());
			
			i++;
			stmt.setString(i, ds.getCharset());

			int sql_update = stmt.executeUpdate();
			// Key retrieval and the path update only happen after exactly one row was inserted.
			if (sql_update == 1) {

				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					autoId = rs.getInt(1);
					
					ds.setId(autoId);
		 
					DatasourceInfo ds2=new DatasourceInfo();
					ds2.setId(ds.getId());
					String hdfs_output_path=SystemProperties.getInstance().get("ds_hdfs_output_path");
					ds2.setDataSavePath(hdfs_output_path.replace("?",String.valueOf(ds.getId())));
					update_f_dataSavePath(ds2);
				}
			}

			return autoId;

		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);

			// Runs after any outcome of the try block, including a thrown exception. An exception
			// raised here replaces the method's return value or pending exception.
			WebLogInfo WebLogInfo = new WebLogInfo();
			WebLogInfo.setIp("ip");
			// createUid is held as a string and must parse as an integer here.
			WebLogInfo.setUserId(Integer.valueOf(ds.getCreateUid()));
			WebLogInfo.setAccount("account");
			WebLogInfo.setContent(ds.toString());
			WebLogInfo.setType("insert");

			// 写入队列
			DataCache.webLogQueue.offer(WebLogInfo);
		}
	}

	public static boolean deleteById(int id, int createUid) throws ServletException {
		// 先判断id下是否存在task，如果存在其中一个task，则不能删除
		DatasourceInfo ds = selectById(String.valueOf(id));
		// Both checks run before the try block, so a failure here throws OpException and queues no
		// log entry.
		if (ds == null) {
			throw new OpException("查询不到数据源！");
		}
		
		// Deletion is refused while TaskServices reports any task for this datasource and user.
		int c = TaskServices.selectCountByDsId(id, createUid);
		if (c > 0) {
			throw new OpException("要先删除任务才能删除数据源！");
		}

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.createStatement();

			// id is an int, so only digits are appended to the statement.
			String sql = new StringBuilder("delete from t_datasource where id = ").append(id).toString();
			int r = stmt.executeUpdate(sql);
			// Returns true when at least one row was removed.
			if (r > 0) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);

			// The delete log records only the id and the caller's uid, and it is queued whether
			// the delete succeeded or threw.
			WebLogInfo WebLogInfo = new WebLogInfo();
			WebLogInfo.setIp("ip");
			WebLogInfo.setUserId(createUid);
			WebLogInfo.setAccount("account");
			WebLogInfo.setContent(new StringBuilder("id=").append(id).toString());
			WebLogInfo.setType("deleteById");

			// 写入队列
			DataCache.webLogQueue.offer(WebLogInfo);
		}

	}
	
	//获取所有数据源列表
	public static List<DatasourceInfo> selectList() throws ServletException {

		// Loads only id and name for every row, with no ordering or filter.
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.createStatement();

			String sql = "select id,name from t_datasource";
			rs = stmt.executeQuery(sql);
			List<DatasourceInfo> list = new LinkedList<DatasourceInfo>();
			DatasourceInfo datasourceInfo;
			while (rs.next()) {
				datasourceInfo = new DatasourceInfo();
				datasourceInfo.setId(rs.getInt("id"));
				datasourceInfo.setName(rs.getString("name"));

				list.add(datasourceInfo);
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
	 * Never returns null: when the id is missing or the query fails, the caller gets an empty
	 * DatasourceInfo, so it must check the id instead. The column set differs from selectById,
	 * adding the parsing fields (interval, delimited, column count, ignore string and so on).
	 */
	public static DatasourceInfo selectDsId(int dsId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		DatasourceInfo dsInfo = new DatasourceInfo();
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("SELECT * FROM t_datasource where 1 = 1 and id=?");
			stmt.setInt(1, dsId);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return dsInfo;
			}
			dsInfo.setId(rs.getInt("id"));
			dsInfo.setName(rs.getString("name"));
			dsInfo.setStatus(rs.getString("status"));
			dsInfo.setFieldSetting(rs.getString("field_seting"));
			dsInfo.setDataSavePath(rs.getString("dataSavePath"));
			dsInfo.setInterval(rs.getString("interval"));
			dsInfo.setDelimited(rs.getString("delimited"));
			dsInfo.setDelimitedColumnNum(rs.getString("delimitedColumnNum"));
			dsInfo.setFirstColumnName(rs.getString("firstColumnName"));
			dsInfo.setLgnoreStr(rs.getString("lgnoreStr"));
			dsInfo.setStrPosition(rs.getString("strPosition"));
			dsInfo.setClassName(rs.getString("className"));
			dsInfo.setCharset(rs.getString("charset"));
			dsInfo.setRemark(rs.getString("remark"));

			return dsInfo;
		} catch (Exception e) {
			e.printStackTrace();
			return dsInfo;
		} finally {
			closeAll(conn, stmt, rs);
		}

	}
	
	/**
	 * Returns ids of enabled rows with the given status, or an empty list when the query fails.
	 */
	public ArrayList<Integer> getStatusList(String status) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<Integer> list = new ArrayList<Integer>();
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("SELECT id  FROM t_datasource where onOff='enable' and status = ?");
			stmt.setString(1, status);
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(rs.getInt("id"));
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			return list;
		} finally {
			closeAll(conn, stmt, rs);
		}

	}
	
	/**
	 * Returns true when at least one row changed. A SQLException leaves flag at 0, so the method
	 * returns false.
	 */
	public boolean changeStatus(int dsID, String status) {

		Connection conn = null;
		PreparedStatement stmt = null;

		int flag = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("UPDATE  t_datasource t SET t.status = ? where t.id = ?");
			stmt.setString(1, status);
			stmt.setInt(2, dsID);
			flag = stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeAll(conn, stmt, null);
		}

		return flag > 0 ? true : false;
	}
	
	// 判断是否发送了 原数据获取指令
	public static synchronized boolean isSendCommond(int window_id) {

		// Looks up the datasource behind a window and moves it from "orig" to "running". It
		// returns true only for the caller that made that move. The synchronized static lock
		// serializes callers inside this JVM, so two threads cannot both see "orig" and both
		// return true.
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.createStatement();
			StringBuilder sql = new StringBuilder("select ds.status,ds.id from t_datasource ds where id=(SELECT w.dsid FROM t_window w where w.id=");
			sql.append(window_id).append(")");

			rs = stmt.executeQuery(sql.toString());
			if (!rs.next()) {
				return false;
			}

			// Both values are read before the statement is reused, because executing another
			// statement on it closes this ResultSet.
			String status = rs.getString("status");
			int dsID = rs.getInt("id");

			if (StringUtils.isNotBlank(status)&&status.equals("orig")) {
				sql.setLength(0);
				sql.append("update t_datasource set status='running' where id=").append(dsID);

				int count = stmt.executeUpdate(sql.toString());
				// Any affected count other than 1 is turned into an exception, which the catch
				// reports as false.
				if (count != 1) {
					throw new RuntimeException();
				}
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeAll(conn, stmt, rs);
		}
		return true;
	}

	public static String getStatusByDsID(int dsID) {

		// Returns null both when the row is missing and when the query fails.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select t.status  FROM t_datasource  t  where t.id=?");
			stmt.setInt(1, dsID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return rs.getString("status");

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	// 获取阶段 所有需要的title，前两个是数据源和分析器，第三个是窗口信息，第四个是阶段名称
	public static List<String> selectChartTitle(String stage_id) {

		// Returns an empty list when the stage does not exist and null on any error.
		// String.valueOf turns a NULL window length into "null", so a length of 5000 gives
		// "5000ms" while a missing one gives "nullms".
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select s.name stageName,");
			sql.append("(SELECT w.name from t_window w where w.id=s.window_id) windowName,");
			sql.append("(SELECT w.windowLength from t_window w where w.id=s.window_id) windowLength,");
			sql.append("(SELECT w.windowInterval from t_window w where w.id=s.window_id) windowInterval,");
			sql.append("(select d.name from t_analytics d where d.id=s.analytics_id) anaName,");
			sql.append("(select ds.name from t_datasource ds where id=(select d.dsID from t_analytics d where d.id=s.analytics_id)) dsName ");
			sql.append(" FROM t_stage s where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, stage_id);
			rs = stmt.executeQuery();

			List<String> titels = new LinkedList<String>();
			if (rs.next()) {

				titels.add(rs.getString("dsName"));
				titels.add(rs.getString("anaName"));
				String windowLength = new StringBuilder(String.valueOf(rs.getString("windowLength"))).append("ms").toString();
				String windowInterval = new StringBuilder(String.valueOf(rs.getString("windowInterval"))).append("ms").toString();
				// The third title joins the window name and both timings with <br> separators and
				// ends with a closing parenthesis.
				titels.add(
						new StringBuilder(String.valueOf(rs.getString("windowName"))).append("<br>窗口时间长度(ms)：").append(windowLength).append("<br>窗口分析周期(ms)：").append(windowInterval).append(")").toString());
				titels.add(rs.getString("stageName"));
			}
			return titels;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	public static DatasourceInfo selectById(String id) throws ServletException {

		// A blank id is rejected before any connection is taken. A missing row returns null
		// instead of throwing.
		if (StringUtils.isBlank(id)) {
			throw new ServletException("id is null!");
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_datasource where id=?");
			stmt.setString(1, id);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			DatasourceInfo ds = new DatasourceInfo();
			ds.setId(rs.getInt("id"));
			ds.setProjectId(rs.getInt("projectId"));
			ds.setRuleConf(rs.getString("ruleConf"));
			ds.setName(rs.getString("name"));
			ds.setStatus(rs.getString("status"));
			ds.setSource(rs.getString("source"));
			ds.setSourceType(rs.getString("sourceType"));
			ds.setSourceDetail(rs.getString("sourceDetail"));
			ds.setFieldSetting(rs.getString("field_seting"));
			ds.setDataSavePath(rs.getString("dataSavePath"));
			ds.setInterval(rs.getString("interval"));
			ds.setDelimited(rs.getString("delimited"));
			ds.setRemark(rs.getString("remark"));
			ds.setTags(rs.getString("tags"));
			ds.setCreateUid(rs.getString("createUid"));

			ds.setAddLuceneIndex(rs.getString("addLuceneIndex"));
			ds.setAccelerate(rs.getString("accelerate"));
			ds.setValidDay(rs.getInt("validDay"));
			ds.setTableName(rs.getString("tableName"));
			
			ds.setCharset(rs.getString("charset"));
 
			return ds;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	public static boolean updatePartWhenUpload(String id, String files) throws ServletException {
		// 先取原始json,因为原始json中有其它数据
		DatasourceInfo ds = selectById(id);
		// Stored sourceDetail is parsed as a JSON object and only the "files" key is replaced. For
		// example, {"a":"1"} with files "x.csv" becomes {"a":"1","files":"x.csv"}.
		Map<String, String> map = null;
		if (StringUtils.isBlank(ds.getSourceDetail())) {
			map = new HashMap<String, String>();
		} else {
			map = (Map) JSON.parse(ds.getSourceDetail());
		}

		map.put("files", files);
		ds.setSourceDetail(JSON.toJSONString(map));

		// ds still carries the stored sourceType from selectById, so update_sourceDetail rewrites
		// that column with its current value.
		return update_sourceDetail(ds);
	}
	
	/**
	 * Entries of _map overwrite keys of the same name and leave the others untouched. A blank
	 * stored sourceDetail counts as an empty JSON object.
	 */
	public static boolean updatePartWhenFileRule(String id, Map<String, String> _map) throws ServletException {
		// 先取原始json,因为原始json中有其它数据
		DatasourceInfo ds = selectById(id);
		
		// A blank stored value starts from an empty object. Otherwise the stored text must parse
		// as a JSON object.
		JSONObject obj = StringUtils.isBlank(ds.getSourceDetail()) ? new JSONObject() : JSON.parseObject(ds.getSourceDetail());
		obj.putAll(_map);
		ds.setSourceDetail(obj.toJSONString());
		
		return update_sourceDetail(ds);
	}

	/**
	 * sourceType is updated only when ds holds a non-blank value, and the placeholder count (2 or
	 * 3) follows that same test in both the SQL and the bindings.
	 */
	public static boolean update_sourceDetail(DatasourceInfo ds) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;

		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder("update t_datasource set sourceDetail=?,updateTime=now()");
			if (StringUtils.isNotBlank(ds.getSourceType())) {
				sql.append(",sourceType=? ");
			}
			sql.append(" where id=? ");
			stmt = conn.prepareStatement(sql.toString());

			i++;
			stmt.setString(i, ds.getSourceDetail());
			if (StringUtils.isNotBlank(ds.getSourceType())) {
				i++;
				stmt.setString(i, ds.getSourceType());
			}

			i++;
			stmt.setInt(i, ds.getId());

			int count = stmt.executeUpdate();
			return count == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Writes only tableName and updateTime; returns true when exactly one row matched the id.
	 */
	@Deprecated
	public static boolean update_tableName(DatasourceInfo ds) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;

		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder("update t_datasource set tableName=?,updateTime=now() where id=?");
			stmt = conn.prepareStatement(sql.toString());

			i++;
			stmt.setString(i, ds.getTableName());

			i++;
			stmt.setInt(i, ds.getId());

			int count = stmt.executeUpdate();
			return count == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Writes only ruleConf and updateTime, leaving the other columns as they are.
	 */
	public static boolean updatePartWhenRuleConf(DatasourceInfo ds) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;

		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder("update t_datasource set ruleConf=?,updateTime=now() where id=?");
			stmt = conn.prepareStatement(sql.toString());

			i++;
			stmt.setString(i, ds.getRuleConf());

			i++;
			stmt.setInt(i, ds.getId());

			int count = stmt.executeUpdate();
			return count == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Updates the descriptive fields and leaves status, source, sourceType, sourceDetail,
	 * ruleConf, field_seting and dataSavePath untouched. Binds nine values, then the id as the
	 * tenth.
	 */
	public static boolean updatePartWhenBaseInfo(DatasourceInfo ds) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;

		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder("update t_datasource set name=?,remark=?,tags=?,addLuceneIndex=?,accelerate=?,projectId=?,validDay=?,tableName=?,`charset`=?,updateTime=now() where id=?");
			stmt = conn.prepareStatement(sql.toString());

			i++;
			stmt.setString(i, ds.getName());
			
			i++;
			stmt.setString(i, ds.getRemark());
			i++;
			stmt.setString(i, ds.getTags());
			
			i++;
			stmt.setString(i, ds.getAddLuceneIndex());
			
			i++;
			stmt.setString(i, ds.getAccelerate());
			i++;
			stmt.setInt(i, ds.getProjectId());
			
			i++;
			stmt.setInt(i, ds.getValidDay());
			i++;
			stmt.setString(i, ds.getTableName());
			
			i++;
			stmt.setString(i, ds.getCharset());
			
			i++;
			stmt.setInt(i, ds.getId());
			 

			int count = stmt.executeUpdate();
			return count == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Matches on tableName rather than name and returns a ConnConfInfo that carries only the id.
	 * Returns null when no row matches; with several matches only the first returned row is used.
	 */
	public static ConnConfInfo selectExistByName(String name) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_datasource where tableName=?");
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, name);
			rs = stmt.executeQuery();
			ConnConfInfo cc = new ConnConfInfo();
			if (!rs.next()) {
				return null;
			}
			cc.setId(rs.getInt("id"));
			return cc;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Four per-user counts are computed as scalar subqueries, and the outer FROM t_datasource
	 * limit 1 supplies the single row that carries them. When t_datasource is empty there is no
	 * row, so the method returns null even if the other tables have rows.
	 */
	public static StatInfo stat(int uid) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql =new StringBuilder("SELECT ");
			sql.append("(SELECT count(*) FROM t_datasource where createUid=?) dsCount,");
			sql.append("(SELECT count(*) FROM t_analytics  where createUid=?) anaCount,");
			sql.append("(SELECT count(*) FROM t_task  where createUid=?) taskCount,");
			sql.append("(SELECT count(*) FROM t_analytics  where createUid=?) dashbordCount");
			sql.append(" FROM t_datasource limit 1 ");
			
			stmt = conn.prepareStatement(sql.toString());
			// The same uid fills all four subquery placeholders in order.
			stmt.setInt(1, uid);
			stmt.setInt(2, uid);
			stmt.setInt(3, uid);
			stmt.setInt(4, uid);

			rs = stmt.executeQuery();

			StatInfo statInfo = new StatInfo();
			if (!rs.next()) {
				return null;
			}

			statInfo.setDsCount(rs.getInt("dsCount"));
			statInfo.setAnaCount(rs.getInt("anaCount"));
			statInfo.setTaskCount(rs.getInt("taskCount"));
			statInfo.setDashbordCount(rs.getInt("dashbordCount"));

	 
			return statInfo;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
}
