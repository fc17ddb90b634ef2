/*
 * Data-access helpers for the t_script table: a paged search with a matching count, insert,
 * update, lookups by id or name, deletes and a full listing. Each method gets its own connection
 * from C3p0.getInstance(), appends optional filters and binds parameters in the order the
 * placeholders were added. It hands its resources to the inherited closeAll in finally. Database
 * errors are printed and rethrown as ServletException. Insert, update and deleteById also throw
 * when not exactly one row was affected, so their true result always means success. A createUid of
 * 1 turns off the owner filter in the paged, selectById0 and listing queries.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.ScriptInfo;
import com.belratix.realTime.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScriptServices extends CommonServices{
	static Logger logger = Logger.getLogger(ScriptServices.class);
	/**
	 * 查询分页
	 * @param param
	 * @param pm
	 * @return
	 * @throws ServletException 
	 */
	public static PagerModel selectPagerList(ScriptInfo param, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Filters are added only for non-blank fields, and the binding block below repeats the
			// same three tests in the same order; change one without the other and the indexes
			// shift. Example: name "abc", blank status and createUid "5" bind 1 "%abc%", 2 "5", 3
			// offset, 4 page size.
			StringBuilder sql = new StringBuilder("SELECT * FROM t_script WHERE 1=1 ");
			if (StringUtils.isNotBlank(param.getName())) {
				sql.append(" and name like ? ");
			}
			if (StringUtils.isNotBlank(param.getStatus())) {
				sql.append(" and status=? ");
			}
			// A createUid of "1" adds no owner condition, so every row is seen.
			if (StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {
				sql.append(" and createUid=? ");
			}
			// limit takes the row offset first and the page size second, matching the last two
			// setInt calls.
			sql.append("order by id desc limit ?,? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getName())) {
				paramIndex++;
				stmt.setString(paramIndex, "%" + param.getName() + "%");
			}
			if (StringUtils.isNotBlank(param.getStatus())) {
				paramIndex++;
				stmt.setString(paramIndex, param.getStatus());
			}
			if (StringUtils.isNotBlank(param.getCreateUid())  && !"1".equals(param.getCreateUid())) {
				paramIndex++;
				stmt.setString(paramIndex, param.getCreateUid());
			}
			paramIndex++;
			stmt.setInt(paramIndex, pm.getOffset());
			paramIndex++;
			stmt.setInt(paramIndex, pm.getPageSize());
			
			rs = stmt.executeQuery();
			List<ScriptInfo> list = new LinkedList<ScriptInfo>();
			while (rs.next()) {
				ScriptInfo ds = new ScriptInfo();
				ds.setId(rs.getInt("id"));
				ds.setType(rs.getString("type"));
				ds.setName(rs.getString("name"));
				ds.setRemark(rs.getString("remark"));
				ds.setVersion(rs.getString("version"));
				ds.setMainFile(rs.getString("mainFile"));
				ds.setScriptClassName(rs.getString("scriptClassName"));
				ds.setStatus(rs.getString("status"));
				ds.setCreateTime(rs.getString("createtime"));
				ds.setCreateAccount(rs.getString("createAccount"));
				list.add(ds);
			}
			logger.info("list.size=" + list.size());
			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// The total comes from a separate count query on a new connection, run after this one is
		// closed, with the same filters but no limit. cacl is called only once both the list and
		// the total are on pm.
		int count = selectPagerListCount(param);
		pm.setTotal(count);
		pm.cacl();
		return pm;
	}

	/**
	 * 获取查询分页的条数
	 * @param param
	 * @return
	 * @throws ServletException 
	 */
	public static int selectPagerListCount(ScriptInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			// The WHERE clause must stay in step with selectPagerList so the total matches the
			// rows being paged; an empty result returns 0.
			sql.append("select count(*) c from t_script where 1=1 ");
			if (StringUtils.isNotBlank(param.getName())) {
				sql.append("and name like ? ");
			}
			if (StringUtils.isNotBlank(param.getStatus())) {
				sql.append(" and status=? ");
			}
			if (StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {
				sql.append(" and createUid=? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getName())) {
				paramIndex++;
				stmt.setString(paramIndex, "%" + param.getName() + "%");
			}
			if (StringUtils.isNotBlank(param.getStatus())) {
				paramIndex++;
				stmt.setString(paramIndex, param.getStatus());
			}
			if (StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {
				paramIndex++;
				stmt.setString(paramIndex, param.getCreateUid());
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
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
	 * 新建
	 * udc 新建的数据
	 * logInfo 日志
	 * @throws ServletException 
	 */
	public static boolean insert(ScriptInfo udc, LogInfo logInfo) throws ServletException{
		logger.info(udc);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean created = false;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			// Eleven placeholders are bound in the listed column order, while createtime comes
			// from now() and has no parameter. Adding a column means adding both the name and a
			// setString call at the same position.
			sql.append("insert into t_script (type,name,remark,version,filePath,mainFile,scriptClassName,status,params,createAccount,createtime,createUid ) values (?,?,?,?,?,?,?,?,?,?,now(),?)");
			logger.error("sql="+sql);
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			int i = 0;
			i++;stmt.setString(i, udc.getType());
			i++;stmt.setString(i, udc.getName());
			i++;stmt.setString(i, udc.getRemark());
			i++;stmt.setString(i, udc.getVersion());
			i++;stmt.setString(i, udc.getFilePath());
			i++;stmt.setString(i, udc.getMainFile());
			i++;stmt.setString(i, udc.getScriptClassName());
			i++;stmt.setString(i, udc.getStatus());
			i++;stmt.setString(i, udc.getParams());
			i++;stmt.setString(i, udc.getCreateAccount());
			i++;stmt.setString(i, udc.getCreateUid());
			int count = stmt.executeUpdate();
			
			//写日志
			logInfo.setStatus(count==1);
			// logInfo is written whether or not the insert worked, with status true only for
			// exactly one row. The SQL text is appended to what logInfo already held, so one
			// LogInfo can gather several statements.
			logInfo.setSql(logInfo.getSql() + sql.toString() + " count="+ count + ";");
			LogUtils.write(logInfo);
			
			// created becomes true only when one row was inserted and a generated key came back;
			// that key becomes udc's id.
			if(count == 1){
				rs = stmt.getGeneratedKeys();  
				if(rs.next()){
					int autoId = rs.getInt(1);  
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
		// Checked after the resources are closed. Any other outcome becomes a ServletException, so
		// this method never returns false.
		if(!created){
			throw new ServletException("创建失败！");
		}
		return true;
	}
	
	/**
	 * 修改
	 * udc 所要修改的数据
	 * logInfo 日志
	 * @throws ServletException 
	 */
	public static boolean update(ScriptInfo udc, LogInfo logInfo) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean updated = false;
		try {
			conn = C3p0.getInstance().getConnection();
			// Ten placeholders are bound: nine column values in SET order, then the id as an int.
			// updateTime is filled by now().
			StringBuilder sql = new StringBuilder("update t_script "
					+ "set name=?,type=?,version=?,remark=?,scriptClassName=?,status=?,mainFile=?,filePath=?,params=?,updateTime=now() where id=?");
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			int i= 0;
			i++;stmt.setString(i, udc.getName());
			i++;stmt.setString(i, udc.getType());
			i++;stmt.setString(i, udc.getVersion());
			i++;stmt.setString(i, udc.getRemark());
			i++;stmt.setString(i, udc.getScriptClassName());
			i++;stmt.setString(i, udc.getStatus());
			i++;stmt.setString(i, udc.getMainFile());
			i++;stmt.setString(i, udc.getFilePath());
			i++;stmt.setString(i, udc.getParams());
			i++;stmt.setInt(i, udc.getId());
			int count = stmt.executeUpdate();
			//写日志
			logInfo.setStatus(count==1);
			logInfo.setSql(logInfo.getSql() + sql.toString() + " count="+ count + ";");
			LogUtils.write(logInfo);
			
			// Only exactly one changed row counts as success; zero rows, as for an unknown id,
			// ends in the ServletException below.
			updated = count == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		if(!updated){
			throw new ServletException("修改失败！");
		}
		return true;
	}

	/**
	 * 查询详情，通过ID
	 * id 主键
	 * @return 查询的对象
	 * @throws ServletException 
	 */
	public static ScriptInfo selectById(String ids) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select * from t_script where id=? ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ids);
			ScriptInfo info = new ScriptInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setVersion(rs.getString("version"));
				// versionOld is read from the same version column, so the object starts with both
				// values equal.
				info.setVersionOld(rs.getString("version"));
				info.setStatus(rs.getString("status"));
				info.setScriptClassName(rs.getString("scriptClassName"));
				info.setType(rs.getString("type"));
				info.setRemark(rs.getString("remark"));
				info.setMainFile(rs.getString("mainFile"));
				info.setFilePath(rs.getString("filePath"));
				info.setParams(rs.getString("params"));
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
	 * 查询详情，通过ID
	 * id 主键
	 * @return 查询的对象
	 * @throws ServletException 
	 */
	public static ScriptInfo selectById0(String ids,int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select * from t_script where id=? ");
			// With createUid 1 ownership is ignored. Any other value also requires the row's
			// createUid to match, so another owner's id gives null. The second placeholder exists
			// only in that case.
			if(createUid!=1){
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ids);
			if(createUid!=1){
				stmt.setInt(2, createUid);
			}
			ScriptInfo info = new ScriptInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setVersion(rs.getString("version"));
				info.setVersionOld(rs.getString("version"));
				info.setStatus(rs.getString("status"));
				info.setScriptClassName(rs.getString("scriptClassName"));
				info.setType(rs.getString("type"));
				info.setRemark(rs.getString("remark"));
				info.setMainFile(rs.getString("mainFile"));
				info.setFilePath(rs.getString("filePath"));
				info.setParams(rs.getString("params"));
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
	 * 查询名称，有没有存在重复的
	 * @throws ServletException 
	 */
	public static ScriptInfo selectExistByName(String name,String createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select * from t_script where name=?");
			// The owner filter is added for any non-null, non-empty createUid: "1" gets no special
			// case here, and a whitespace-only value still adds it.
			if(createUid!=null&&!createUid.isEmpty()){
				sql.append(" and createUid=?");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, name);
			if(createUid!=null&&!createUid.isEmpty()){
				stmt.setString(2, createUid);
			}
			rs = stmt.executeQuery();
			ScriptInfo info = new ScriptInfo();
			// Only the id of the first matching row is set, which is enough to tell whether the
			// name is taken and by which row.
			if (rs.next()) {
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
	 * 通过ID删除
	 * @param id
	 * @return
	 * @throws ServletException 
	 */
	public static boolean deletescriptById(Integer id) throws ServletException {
		// Existence is checked first through selectById on its own connection, so a missing row
		// gives false. A database error in either query becomes a ServletException, and the delete
		// returns true only for exactly one row.
		ScriptInfo info=ScriptServices.selectById(String.valueOf(id));
		//记录不存在返回false
		if(info==null){
			return false;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int cccc = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("delete from t_script where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			cccc = stmt.executeUpdate();
			//删除成功
			if(cccc == 1){
				return true;
			}
			//删除失败
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Deletes by id. For any account other than "admin" the createAccount must also match, so
	 * another account's row is left alone and the call throws. Example: id 7 with "bob" binds 7
	 * and "bob", while "admin" binds only 7.
	 */
	public static boolean deleteById(int id,String createAccount,LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean deleted = false;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("delete from t_script where id = ? ");
			//非超级管理员只能删除自己的数据
			if(!"admin".equals(createAccount)){
				sql.append("and createAccount=?");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if(!"admin".equals(createAccount)){
				stmt.setString(2, createAccount);
			}
			// The SQL text replaces logInfo's sql instead of being appended as in insert and
			// update, and it is set before the statement runs.
			logInfo.setSql(sql.toString());
			int del = stmt.executeUpdate();
			deleted = del==1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}finally {
			closeAll(conn, stmt, rs);
		}
		if(!deleted){
			throw new ServletException("删除失败！");
		}
		return true;
	}

	/**
	 * Lists all scripts for createUid 1 and only that owner's rows otherwise. filePath and
	 * scriptClassName are not read, so they stay unset on each item.
	 */
	public static List<ScriptInfo> selectscriptInfoList(int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("select * from t_script where 1=1");
			if(createUid!=1){
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			if(createUid!=1){
				stmt.setInt(1, createUid);
			}
			rs = stmt.executeQuery();
			List<ScriptInfo> list = new LinkedList<ScriptInfo>();
			while (rs.next()) {
				ScriptInfo info = new ScriptInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setVersion(rs.getString("version"));
				info.setStatus(rs.getString("status"));
				info.setType(rs.getString("type"));
				info.setRemark(rs.getString("remark"));
				info.setMainFile(rs.getString("mainFile"));
				info.setParams(rs.getString("params"));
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

	
}
