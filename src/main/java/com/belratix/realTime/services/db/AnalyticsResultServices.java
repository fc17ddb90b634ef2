/*
 * Reads and writes rows of t_analyticsResult through static JDBC methods, each taking its own
 * connection from the C3p0 singleton and passing connection, statement and result set to the
 * inherited closeAll in finally, so that call runs on every exit, including returns from inside
 * try. Lookups copy chosen columns onto AnalyticsResultInfo objects and differ on a miss: some
 * throw, one returns null. insert creates a row, writes a LogInfo record and copies the generated
 * key back; update later fills in log, result, status and execTime for that jobId and id. Each
 * data method prints any exception and rethrows it wrapped in ServletException.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.AnalyticsResultInfo;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AnalyticsResultServices extends CommonServices {
	
	static Logger logger= Logger.getLogger(AnalyticsResultServices.class);
	
	/**
	 * Loads system properties before initializing the pool, then fills an AnalyticsResultInfo with
	 * sample values in memory.
	 */
	public static void main(String args[]) throws Exception{
		SystemProperties.getInstance().load();
		
		C3p0.getInstance().init();
		AnalyticsResultInfo info = new AnalyticsResultInfo();
		info.setId(0);
		info.setJobId("jobId");
		info.setAnaId(1);
		info.setSql("sql");
		info.setLog("log");
		info.setResultFmt("resultFmt");
		info.setResult("result");
		info.setStatus("status");
		info.setJobType("jobType");
	}
	
	/**
	 * Matches the `sql` column exactly (backticks quote the name MySQL-style) and fills only id
	 * and result. On a miss the final ServletException is thrown after finally runs, and since it
	 * sits outside try the catch does not rewrap it.
	 */
	public static AnalyticsResultInfo selectBySql(String sql) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_analyticsResult where `sql`=?");
			stmt.setString(1, sql);
			
			AnalyticsResultInfo info=new AnalyticsResultInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setResult(rs.getString("result"));
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		throw new ServletException("根据dsId查询不到任务!");
	}
	/**
	 * 根据jobId（及可选的jobType）查询对象信息
	 */
	public static AnalyticsResultInfo selectById(int id,String resultJobId, String type) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql=new StringBuilder()
			.append("select * from t_analyticsResult where jobId=? ");
			if(StringUtils.isNotBlank(type)){
				sql.append(" and jobType=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, resultJobId);
			// Index 2 exists only when the jobType clause was appended, so both checks must use
			// the same condition.
			if(StringUtils.isNotBlank(type)){
				stmt.setString(2, type);
			}
			AnalyticsResultInfo info=new AnalyticsResultInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setSql(rs.getString("sql"));
				info.setLog(rs.getString("log"));
				info.setResultFmt(rs.getString("resultFmt"));
				info.setResult(rs.getString("result"));
				info.setStatus(rs.getString("status"));
				info.setExecTime(rs.getString("execTime"));
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		throw new ServletException("查询不到结果!");
	}
	
	/**
	 * 查询所有的log
	 */
	public static List<AnalyticsResultInfo> selectAllLogByJobid(String resultJobId) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<AnalyticsResultInfo> list = new LinkedList<AnalyticsResultInfo>();
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_analyticsResult where jobId=? order by id");
			stmt.setString(1, resultJobId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				AnalyticsResultInfo info=new AnalyticsResultInfo();
				info.setId(rs.getInt("id"));
				info.setSql(rs.getString("sql"));
				info.setLog(rs.getString("log"));
				info.setResultFmt(rs.getString("resultFmt"));
				info.setResult(rs.getString("result"));
				info.setStatus(rs.getString("status"));
				info.setSubmitTime(rs.getString("submitTime"));
				info.setStartTime(rs.getString("startTime"));
				info.setEndTime(rs.getString("endTime"));
				info.setExecTime(rs.getString("execTime"));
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
	 * 根据jobId和id查询单条log，查不到时返回null
	 */
	public static AnalyticsResultInfo selectAllLogByJobid2(String resultJobId,int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_analyticsResult where jobId=? and id=? order by id");
			stmt.setString(1, resultJobId);
			stmt.setInt(2, id);
			rs = stmt.executeQuery();
			AnalyticsResultInfo info=new AnalyticsResultInfo();
			if(!rs.next()){
				return null;
			}
			info.setId(rs.getInt("id"));
			info.setSql(rs.getString("sql"));
			info.setLog(rs.getString("log"));
			info.setResultFmt(rs.getString("resultFmt"));
			info.setResult(rs.getString("result"));
			info.setStatus(rs.getString("status"));
			info.setSubmitTime(rs.getString("submitTime"));
			info.setStartTime(rs.getString("startTime"));
			info.setEndTime(rs.getString("endTime"));
			info.setExecTime(rs.getString("execTime"));
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 * 根据jobId查询对象信息
	 */
	public static List<AnalyticsResultInfo> selectByJobid(String jobId) throws ServletException {
		// A null, empty or blank jobId returns null before any connection is taken, while a valid
		// jobId with no rows returns an empty list.
		if(StringUtils.isBlank(jobId)){
			return null;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<AnalyticsResultInfo> list = new LinkedList<AnalyticsResultInfo>();
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_analyticsResult where jobId=? order by id ");
			stmt.setString(1, jobId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				AnalyticsResultInfo info=new AnalyticsResultInfo();
				info.setId(rs.getInt("id"));
				info.setJobId(rs.getString("jobId"));
				info.setStatus(rs.getString("status"));
				info.setSql(rs.getString("sql"));
				info.setResultFmt(rs.getString("resultFmt"));
				info.setResult(rs.getString("result"));
				info.setLog(rs.getString("log"));
				info.setExecTime(rs.getString("execTime"));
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
	 * 查询结果表中用到的所有表名
	 */
	public static Set<String> selectTablesByAnaid(int anaId) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<String> tables=new HashSet<String>();
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select tableName from t_analyticsResult where anaId=? and tableName is not null and tableName!='' group by tableName");
			stmt.setInt(1, anaId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				tables.add(rs.getString("tableName"));
			}
			return tables;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 * 添加对象
	 */
	public static boolean insert(AnalyticsResultInfo info,LogInfo logInfo) throws ServletException {
		logger.info("insert = "+info);
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		boolean created = false;
		try {
			
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("insert into t_analyticsResult (id,jobId,anaId,"
			+ "`sql`,`log`,resultFmt,result,submitTime,startTime,"
			+ "`status`,jobType) "
			+ "values (?,?,?,"
			+ "?,?,?,?,now(),now(),"
			+ "?,?)");
			
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			
			i++;stmt.setInt(i, info.getId());
			i++;stmt.setString(i, info.getJobId());
			i++;stmt.setInt(i, info.getAnaId());
			i++;stmt.setString(i, info.getSql());
			i++;stmt.setString(i, info.getLog());
			i++;stmt.setString(i, info.getResultFmt());
			i++;stmt.setString(i, info.getResult());
			i++;stmt.setString(i, info.getStatus());
			i++;stmt.setString(i, info.getJobType());

			// The log is written before the generated key is read, with status true only for
			// exactly one inserted row; logInfo must not be null, since its getSql is called here.
			int count = stmt.executeUpdate();
			logInfo.setStatus(count==1);
			logInfo.setSql(logInfo.getSql() +  sql.toString() + " count=" + count +";");
			LogUtils.write(logInfo);
			
			created = count == 1;
			// On success the generated key replaces the id that was bound, so the caller's object
			// carries the stored id afterwards.
			if (created) {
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
		// 插入行数不为1时抛出，不经过上面的异常包装
		if (!created) {
			throw new ServletException("创建失败！");
		}
		// The method never returns false; every failure surfaces as an exception.
		return true;
	}
	
	/**
	 * 修改对象
	 */
	public static boolean update(AnalyticsResultInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql=new StringBuilder()
			.append("update t_analyticsResult set log=?,")
			.append("resultFmt=?,result=?,status=?,endTime=now(),execTime=? where jobId=? and id=?");
			
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			i++;stmt.setString(i, info.getLog());
			i++;stmt.setString(i, info.getResultFmt());
			i++;stmt.setString(i, info.getResult());
			i++;stmt.setString(i, info.getStatus());
			i++;stmt.setString(i, info.getExecTime());
			i++;stmt.setString(i, info.getJobId());
			i++;stmt.setInt(i, info.getId());
			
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
}
