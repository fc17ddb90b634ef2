/*
 * Reads and writes UDC records in the t_udc table, and reads earlier versions from t_udcHistory,
 * through static JDBC methods. Each method takes a connection from C3p0.getInstance(), binds
 * parameters by position and releases everything through the inherited closeAll in a finally
 * block. Every SQL or driver failure is printed and rethrown wrapped in a ServletException, so
 * callers only have to handle that one type. Several queries limit rows to one owner unless the
 * caller's createUid is 1, while deleteById limits by createAccount unless it is "admin". Paging
 * pairs selectPagerList with selectPagerListCount, which must build the same WHERE clause; insert
 * and update append their SQL to a LogInfo and write it through LogUtils.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.UdcInfo;
import com.belratix.realTime.utils.LogUtils;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * All members are static and the only shared field is the logger, so callers use the class without
 * an instance and no call order is required between methods.
 */
public class UdcServices extends CommonServices {

	static Logger logger = Logger.getLogger(UdcServices.class);

	public static void main(String[] args) throws IOException, PropertyVetoException {
	}

	/**
	 * 
	 * @param param 查找参数，name：按name like ； status：按status=? ； createUid：按createUid=?
	 * @param pm 列表分页参数
	 * @return 返回分页对象
	 * @throws ServletException
	 */
	public static PagerModel selectPagerList(UdcInfo param,PagerModel pm) throws ServletException {
		java.sql.Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// WHERE 1=1 lets every optional filter start with "and", whichever filters end up
			// present.
			StringBuilder sql = new StringBuilder("SELECT * FROM t_udc WHERE 1=1 ");
			if(StringUtils.isNotBlank(param.getName())) {//name参数
				sql.append(" and name like ? ");
			}
			if(StringUtils.isNotBlank(param.getStatus())) {//status参数
					sql.append(" and status=? ");
			}
			//createUid
			if(StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {//createUid
				// A createUid of "1" adds no owner condition, so that caller sees rows of every
				// creator; any other non-blank value keeps only rows whose createUid matches.
				sql.append(" and createUid=? ");
			}
			// MySQL-style limit offset,count, applied after sorting so rows with the highest id
			// come first on every page.
			sql.append("order by id desc limit ?,? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// Placeholders are numbered in the order the filters were appended, so these checks
			// must mirror the ones above exactly. With name "ab", blank status and createUid "5"
			// the SQL has four markers: 1="%ab%", 2="5", 3=offset, 4=pageSize.
			int i = 0;
			if(StringUtils.isNotBlank(param.getName())) {//name参数
				i++;
				stmt.setString(i, "%"+param.getName()+"%");
			}
			if(StringUtils.isNotBlank(param.getStatus())) {//status参数
				i++;
				stmt.setString(i, param.getStatus());
			}
			if(StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {//createUid
				i++;
				stmt.setString(i, param.getCreateUid());
			}
			i++;
			stmt.setInt(i, pm.getOffset());
			i++;
			stmt.setInt(i, pm.getPageSize());
			rs = stmt.executeQuery();
			// Rows are mapped without filePath, params or versionOld, so list entries carry only
			// the fields needed for display.
			List<UdcInfo> list = new LinkedList<UdcInfo>();
			while(rs.next()) {
				UdcInfo ds = new UdcInfo();
				ds.setId(rs.getInt("id")); 
				ds.setType(rs.getString("type"));
				ds.setName(rs.getString("name"));
				ds.setRemark(rs.getString("remark"));
				ds.setVersion(rs.getString("version"));
				ds.setMainFile(rs.getString("mainFile"));
				ds.setUdcClassName(rs.getString("udcClassName"));
				ds.setStatus(rs.getString("status"));
				ds.setCreateTime(rs.getString("createtime"));
				ds.setCreateAccount(rs.getString("createAccount"));
				list.add(ds);
			}
			logger.info("list.size="+list.size());
			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// The total comes from a separate query on its own connection, opened after the list
		// connection is released; cacl runs only once both list and total are set.
		pm.setTotal(selectPagerListCount(param));
		pm.cacl();
		return pm;
	}
	
	/**
	 * 统计分页list总数
	 * @param param 查找参数，name：按name like ； status：按status=? ； createUid：按createUid=?
	 * @return 
	 * @throws ServletException
	 */
	public static int selectPagerListCount(UdcInfo param) throws ServletException {
		java.sql.Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Conditions and binding order must stay identical to selectPagerList minus the limit,
			// otherwise the total will not match the rows being paged.
			StringBuilder sql = new StringBuilder("select count(*) c from t_udc where 1=1 ");
			//判断参数
			if(StringUtils.isNotBlank(param.getName())) {//name参数
				sql.append("and name like ? ");
			}
			if(StringUtils.isNotBlank(param.getStatus())) {//status参数
					sql.append(" and status=? ");
			}
			//createUid
			if(StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {//createUid
				sql.append(" and createUid=? ");
			}

			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			if(StringUtils.isNotBlank(param.getName())) {//name参数
				i++;
				stmt.setString(i, "%"+param.getName()+"%");
			}
			if(StringUtils.isNotBlank(param.getStatus())) {//status参数
				i++;
				stmt.setString(i, param.getStatus());
			}
			if(StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {//createUid
				i++;
				stmt.setString(i, param.getCreateUid());
			}
			rs = stmt.executeQuery();
			// count(*) yields one row even when nothing matches, so a match-free search returns 0
			// from here rather than from the fallback below.
			if(rs.next()) {
				return rs.getInt("c");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return 0;
	}

	//创建UDC
	public static boolean insert(UdcInfo udc,LogInfo logInfo) throws ServletException {
		logger.info(udc);
		java.sql.Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean created = false;
		try {
			int i = 0;
			conn = C3p0.getInstance().getConnection();
			// Eleven placeholders are bound in column order; createtime is filled by the database
			// with now() instead of a parameter.
			StringBuilder sql = new StringBuilder("insert into t_udc (type,name,remark,version,filePath,mainFile,udcClassName,status,params,createAccount,createtime,createUid) values (?,?,?,?,?,?,?,?,?,?,now(),?)");
			logger.error("sql="+sql);
			// RETURN_GENERATED_KEYS makes the new row's id readable after executeUpdate.
			stmt = conn.prepareStatement(sql.toString(), PreparedStatement.RETURN_GENERATED_KEYS);
			i++;
			stmt.setString(i, udc.getType());//type
			i++;
			stmt.setString(i, udc.getName());//name
			i++;
			stmt.setString(i, udc.getRemark());//remark
			i++;
			stmt.setString(i, udc.getVersion());//version
			i++;
			stmt.setString(i, udc.getFilePath());//filePath
			i++;
			stmt.setString(i, udc.getMainFile());//mainFile
			i++;
			stmt.setString(i, udc.getUdcClassName());//udcClassName
			i++;
			stmt.setString(i, udc.getStatus());//status
			i++;
			stmt.setString(i, udc.getParams());//params
			i++;
			stmt.setString(i, udc.getCreateAccount());//createAccount
			i++;
			// getCreateUid is concatenated with an empty string so it binds as text, matching how
			// the other queries compare createUid.
			stmt.setString(i, udc.getCreateUid()+"");//createUid
			int count = stmt.executeUpdate();
			// The log entry records success as exactly one affected row and is written before the
			// generated key is read, so it is written even when the insert fails to produce an id.
			logInfo.setStatus(count==1);
			logInfo.setSql(logInfo.getSql()+sql.toString()+" count="+count+";");
			LogUtils.write(logInfo);
			if(count==1) {
				rs = stmt.getGeneratedKeys();
				if(rs.next()) {
					int autoId = rs.getInt(1);
					// The generated id is stored back into the caller's UdcInfo, which is how the
					// caller learns the new record's id.
					udc.setId(autoId);
					created = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// The method either returns true or throws, so false is never returned.
		if(!created) {
			throw new ServletException("创建自定义失败！");
		}
		return true;
	}
	//修改UDC
	public static boolean update(UdcInfo udc,LogInfo logInfo) throws ServletException {
		java.sql.Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// Only descriptive and file columns change; createAccount, createUid and createtime
			// are kept, and updateTime is set by the database.
			StringBuilder sql = new StringBuilder("update t_udc set name=?,type=?,version=?,remark=?,udcClassName=?,status=?,mainFile=?,filePath=?,params=?,updateTime=now() where id=?");
			stmt = conn.prepareStatement(sql.toString(),PreparedStatement.RETURN_GENERATED_KEYS);
			int i=0;
			i++;stmt.setString(i, udc.getName());
			i++;stmt.setString(i, udc.getType());
			i++;stmt.setString(i, udc.getVersion());
			i++;stmt.setString(i, udc.getRemark());
			i++;stmt.setString(i, udc.getUdcClassName());
			i++;stmt.setString(i, udc.getStatus());
			i++;stmt.setString(i, udc.getMainFile());
			i++;stmt.setString(i, udc.getFilePath());
			i++;stmt.setString(i, udc.getParams());
			// The id is the last placeholder, after the nine SET values.
			i++;stmt.setInt(i, udc.getId());
			count = stmt.executeUpdate();
			logInfo.setStatus(count==1);
			logInfo.setSql(logInfo.getSql()+sql.toString()+" count="+count+";");
			LogUtils.write(logInfo);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// An unknown id gives zero affected rows and raises the same failure as a database error,
		// again so callers get true or an exception.
		if(count!=1) {
			throw new ServletException("修改自定义失败！");
		}
		return true;
	}

	/**
	 * 通过ID 和createUid 查询单个UDC
	 * @param id
	 * @return 查询到，，返回查询到的UDC，没有查询到会返回null 
	 * @throws ServletException
	 */
	public static UdcInfo selectById0(String id,int createUid) throws ServletException {
		java.sql.Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// The id is bound as a string; the owner condition follows the same createUid-equals-1
			// rule as the paged query.
			StringBuilder sql = new StringBuilder("select * from t_udc where id=? ");
			if(createUid!=1) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, id);
			if(createUid!=1) {
				// The owner value always goes to position 2 because id is the only earlier
				// placeholder.
				stmt.setInt(2, createUid);
			}
			logger.debug("udc="+sql+id);
			// The object is filled only when a row exists; otherwise null is returned and this
			// instance is dropped.
			UdcInfo udcInfo = new UdcInfo();
			rs = stmt.executeQuery();
			if(rs.next()) {
				udcInfo.setId(rs.getInt("id"));
				udcInfo.setName(rs.getString("name"));
				udcInfo.setVersion(rs.getString("version"));
				// versionOld receives the same stored version as version, so the returned object
				// starts with both fields equal.
				udcInfo.setVersionOld(rs.getString("version"));
				udcInfo.setStatus(rs.getString("status"));
				udcInfo.setUdcClassName(rs.getString("udcClassName"));
				udcInfo.setType(rs.getString("type"));
				udcInfo.setRemark(rs.getString("remark"));
				udcInfo.setMainFile(rs.getString("mainFile"));
				udcInfo.setFilePath(rs.getString("filePath"));
				udcInfo.setParams(rs.getString("params"));
			} else {
				return null;
			}
			return udcInfo;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 * Same lookup and mapping as selectById0 but with no owner condition, so any creator's row is
	 * returned; null when the id does not exist.
	 */
	public static UdcInfo selectById(String id) throws ServletException {
		java.sql.Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_udc where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, id);
			logger.debug("udc="+sql+id);
			UdcInfo udcInfo = new UdcInfo();
			rs = stmt.executeQuery();
			if(rs.next()) {
				udcInfo.setId(rs.getInt("id"));
				udcInfo.setName(rs.getString("name"));
				udcInfo.setVersion(rs.getString("version"));
				udcInfo.setVersionOld(rs.getString("version"));
				udcInfo.setStatus(rs.getString("status"));
				udcInfo.setUdcClassName(rs.getString("udcClassName"));
				udcInfo.setType(rs.getString("type"));
				udcInfo.setRemark(rs.getString("remark"));
				udcInfo.setMainFile(rs.getString("mainFile"));
				udcInfo.setFilePath(rs.getString("filePath"));
				udcInfo.setParams(rs.getString("params"));
			} else {
				return null;
			}
			return udcInfo;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Existence is first checked under the same owner rule through selectById0, returning false
	 * when the record is missing or not the caller's; the delete then runs on a new connection.
	 */
	public static boolean deleteUdcById(int udcId,int createUid) throws ServletException {
		//获取自定义数据库信息
		UdcInfo udcInfo = selectById0(udcId+"",createUid);
		if(udcInfo == null) {
			return false;
		}
		//删除数据库记录
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("delete from t_udc where id=? ");
			if(createUid!=1) {
				sql.append(" and createUid=?");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, udcId);
			if(createUid!=1) {
				stmt.setInt(2, createUid);
			}
			// True only when exactly one row is removed; every other count returns false rather
			// than throwing, unlike deleteById.
			int cccc = stmt.executeUpdate();
			if(cccc==1) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return false;
	}
	
	/**
	 * 通过name精确查找UDC
	 * @param name
	 * @param createUid
	 * @return
	 * @throws ServletException
	 */
	public static UdcInfo selectExistByName(String name,String createUid) throws ServletException {
		java.sql.Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Exact name match; here a null createUid, not "1", is what drops the owner condition.
			// Only the id of the first matching row is copied into the result.
			StringBuilder sql = new StringBuilder("select * from t_udc where name=?");
			if(createUid!=null) {
				sql.append(" and createUid=?");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, name);
			if(createUid!=null) {
				stmt.setString(2, createUid);
			}
			rs = stmt.executeQuery();
			UdcInfo udc = new UdcInfo();
			if(rs.next()) {
				udc.setId(rs.getInt("id"));
			} else {
				return null;
			}
			return udc;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * 删除自定义
	 * @param id   真实的实例ID 主键
	 * @param createAccount 创建账户
	 * @param logInfo
	 * @return
	 * @throws ServletException
	 */
	public static boolean deleteById(int id,String createAccount,LogInfo logInfo) throws ServletException {
		Connection conn = null; 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int del = 0;
		try {
			conn = C3p0.getInstance().getConnection();	
			// The id is always placeholder 1; the account condition, when added, is placeholder 2.
			StringBuilder sql = new StringBuilder("delete from t_udc where id = ? ");
			if(!"admin".equals(createAccount)) {// 管理员账户，可以删除操作其他用户数据。
				sql.append(" and createAccount=?");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if(!"admin".equals(createAccount)) {
				stmt.setString(2,createAccount);
			}
			// setSql replaces any text already in logInfo instead of appending, and this method
			// does not write the entry through LogUtils.
			logInfo.setSql(sql.toString());
			del = stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// A null createAccount still adds the account condition and binds null, which under SQL
		// comparison rules matches no row, so the call ends in this exception.
		if(del!=1) {
			throw new ServletException("删除失败！");
		}
		return true;
	}
	

	/**
	 *通过createUid 查询启用状态的UDC列表
	 * @return 返回查询到的UDC集合
	 * @throws ServletException
	 */
	public static List<UdcInfo> selectUdcInfoList(int createUid) throws ServletException {
		java.sql.Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Only rows whose status is the literal "启用" are listed; the owner filter uses the
			// same createUid-equals-1 rule.
			StringBuilder sql = new StringBuilder("select * from t_udc where status=? ");
			if(createUid!=1) {
				sql.append(" and createUid=?");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, "启用");
			if(createUid!=1) {
				stmt.setInt(2, createUid);
			}
			rs = stmt.executeQuery();
			// Entries omit udcClassName, filePath and versionOld; an empty list is returned when
			// nothing matches.
			List<UdcInfo>list = new LinkedList<UdcInfo>();
			while(rs.next()) {
				UdcInfo udcInfo = new UdcInfo();
				udcInfo.setId(rs.getInt("id"));
				udcInfo.setName(rs.getString("name"));
				udcInfo.setVersion(rs.getString("version"));
				udcInfo.setStatus(rs.getString("status"));
				udcInfo.setType(rs.getString("type"));
				udcInfo.setRemark(rs.getString("remark"));
				udcInfo.setMainFile(rs.getString("mainFile"));
				udcInfo.setParams(rs.getString("params"));
				list.add(udcInfo);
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
	 *通过id 查询历史版本的自定义
	 * @return 返回查询到的udc历史版本自定义集合
	 * @throws ServletException
	 */
	public static List<UdcInfo> selectUdcHistoryList(String id) throws ServletException {
		java.sql.Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// The history table can return several rows for one id, each becoming a separate
			// entry; no owner condition applies.
			StringBuilder sql = new StringBuilder("select * from t_udcHistory where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, id);
			rs = stmt.executeQuery();
			List<UdcInfo>list = new LinkedList<UdcInfo>();
			while(rs.next()) {
				UdcInfo udcInfo = new UdcInfo();
				udcInfo.setId(rs.getInt("id"));
				udcInfo.setName(rs.getString("name"));
				udcInfo.setVersion(rs.getString("version"));
				udcInfo.setStatus(rs.getString("status"));
				udcInfo.setType(rs.getString("type"));
				udcInfo.setRemark(rs.getString("remark"));
				udcInfo.setMainFile(rs.getString("mainFile"));
				udcInfo.setParams(rs.getString("params"));
				list.add(udcInfo);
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
	 * 通过ID，版本获取自定义信息
	 * @param id
	 * @param version
	 * @return
	 * @throws ServletException 
	 */
	public static UdcInfo selectByIdVersion(String id, String version) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Created before either query, so when neither table has the id and version the caller
		// gets an empty UdcInfo rather than null and must check a field such as name.
		UdcInfo udcInfo = new UdcInfo();
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_udc where id=? and version=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, id);
			stmt.setString(2, version);
			rs = stmt.executeQuery();
			// The current table is checked first, so a version present in both tables is read from
			// t_udc.
			if(rs.next()) {	
				udcInfo.setId(rs.getInt("id"));
				udcInfo.setName(rs.getString("name"));
				udcInfo.setVersion(rs.getString("version"));
				udcInfo.setVersionOld(rs.getString("version"));
				udcInfo.setStatus(rs.getString("status"));
				udcInfo.setUdcClassName(rs.getString("udcClassName"));
				udcInfo.setType(rs.getString("type"));
				udcInfo.setRemark(rs.getString("remark"));
				udcInfo.setMainFile(rs.getString("mainFile"));
				udcInfo.setFilePath(rs.getString("filePath"));
				udcInfo.setParams(rs.getString("params"));

			}else { 
				//在udc表中未查询到，那么查询udcHistory表
				rs.close();
				// The first result set and statement are closed here because the variables are
				// then reassigned; closeAll in the finally block only sees the second pair.
				stmt.close();
				sql = new StringBuilder("select * from t_udcHistory where id=? and version=?");
				stmt = conn.prepareStatement(sql.toString());
				stmt.setString(1, id);
				stmt.setString(2, version);
				rs = stmt.executeQuery();
				if(rs.next()) {	
					udcInfo.setId(rs.getInt("id"));
					udcInfo.setName(rs.getString("name"));
					udcInfo.setVersion(rs.getString("version"));
					udcInfo.setVersionOld(rs.getString("version"));
					udcInfo.setStatus(rs.getString("status"));
					udcInfo.setUdcClassName(rs.getString("udcClassName"));
					udcInfo.setType(rs.getString("type"));
					udcInfo.setRemark(rs.getString("remark"));
					udcInfo.setMainFile(rs.getString("mainFile"));
					udcInfo.setFilePath(rs.getString("filePath"));
					udcInfo.setParams(rs.getString("params"));
				} 
			}
			return udcInfo;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
}
