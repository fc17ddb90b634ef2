/*
 * Stores, lists and looks up connection settings in the t_connConf table, and tests whether a
 * described database or FTP endpoint answers. Each query borrows a connection from
 * C3p0.getInstance(), binds values to SQL built step by step, maps rows into ConnConfInfo beans
 * and releases resources through the inherited closeAll in a finally block. Type filters react to
 * ftp, database or hbase, and an owner id of 1 or the username admin lifts the owner filter in
 * most queries. Paging calls the count query with the same criteria. The by-id readers decrypt the
 * stored password into confMap.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.ConnConfInfo;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.DesUtil;
import com.belratix.realTime.utils.LogUtils;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Every member is static, so callers use the class directly; closeAll is not declared here and
 * comes from CommonServices.
 */
public class ConnConfServices extends CommonServices {
	static Logger logger = Logger.getLogger(ConnConfServices.class);

	public static void main(String[] args) throws Exception {

	}

	/**
	 * 分页参数查询，返回分页对象
	 * 
	 * @param ds
	 * @param pm
	 * @return
	 * @throws ServletException
	 */
	public static PagerModel selectPagerList(ConnConfInfo ds, PagerModel pm) throws ServletException {
		// A null filter becomes an empty bean, so the unfiltered page is returned and the count
		// query below never receives null.
		if (ds == null) {
			ds = new ConnConfInfo();
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String type = ds.getType();
		// The placeholder counter must be advanced in exactly the order the clauses were appended,
		// or values land on the wrong placeholder.
		int i = 0;
		try {
			StringBuilder sql = new StringBuilder("select * from t_connConf where 1=1 ");
			if (StringUtils.isNotBlank(ds.getName())) {
				sql.append(" and name like ? ");
			}
			// Only the type values ftp, database and hbase narrow the query; any other non-blank
			// type adds no type condition at all.
			if (StringUtils.isNotBlank(type) && ("ftp".equals(type) || "database".equals(type))) {
				if (StringUtils.isNotBlank(type) && "ftp".equals(type)) {// 过滤出type为ftp或scp的
					sql.append(" and (`type` like ? or `type`like ?)");
				} else {// 过滤出type为mysql或oracle或sqlserver或db2的
					sql.append(" and (`type` like ? or `type`like ? or `type`like ? or `type`like ? )");
				}
			}
			if (StringUtils.isNotBlank(type) && "hbase".equals(type)) {
				sql.append(" and `type`=?");
			}
			// An owner id of "1" or a blank one leaves rows of all owners in the result; any other
			// id restricts rows to that creator.
			if (StringUtils.isNotBlank(ds.getCreateUid()) && !"1".equals(ds.getCreateUid())) {
				sql.append(" and createUid=? ");
			}
			// The leading space is supplied by each clause before it, so the text stays valid even
			// when no condition was added ("where 1=1 order by id desc limit ?,?").
			sql.append("order by id desc ");
			sql.append("limit ?,?");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// 初始化索引，并且设置值
			i = 0;
			// Example: name "a", type "ftp", createUid "5" binds 1="%a%", 2="%ftp%", 3="%scp%",
			// 4="5", then offset at 5 and page size at 6.
			if (StringUtils.isNotBlank(ds.getName())) {
				stmt.setString(++i, new StringBuilder("%").append(ds.getName()).append("%").toString());
			}
			if (StringUtils.isNotBlank(type) && "ftp".equals(type)) {
				stmt.setString(++i, "%ftp%");
				stmt.setString(++i, "%scp%");
			}
			if (StringUtils.isNotBlank(type) && "database".equals(type)) {
				stmt.setString(++i, "%MySql%");
				stmt.setString(++i, "%Oracle%");
				stmt.setString(++i, "%SqlServer%");
				stmt.setString(++i, "%db2%");
			}
			if (StringUtils.isNotBlank(type) && "hbase".equals(type)) {
				stmt.setString(++i, "hbase");
			}
			if (StringUtils.isNotBlank(ds.getCreateUid()) && !"1".equals(ds.getCreateUid())) {
				stmt.setString(++i, ds.getCreateUid());
			}
			// The offset and page size always take the last two placeholders, matching the "limit
			// ?,?" that is appended last.
			stmt.setInt(++i, pm.getOffset());
			stmt.setInt(++i, pm.getPageSize());
			rs = stmt.executeQuery();
			List<ConnConfInfo> list = new LinkedList<ConnConfInfo>();
			while (rs.next()) {
				// Only id, type, name, createTime and createUsername are copied; conf is left
				// unset in list rows.
				ConnConfInfo _ds = new ConnConfInfo();
				_ds.setId(rs.getInt("id"));
				_ds.setType(rs.getString("type"));
				_ds.setName(rs.getString("name"));
				_ds.setCreateTime(rs.getString("createTime"));
				_ds.setCreateUsername(rs.getString("createUsername"));
				list.add(_ds);
			}
			pm.setList(list);
			// The total is taken with a second query after the page is read, on its own borrowed
			// connection, using the same criteria minus the limit.
			pm.setTotal(selectPagerListCount(ds));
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
	 * 分页参数查询，返回条数
	 * 
	 * @param ds
	 * @return
	 * @throws ServletException
	 */
	public static int selectPagerListCount(ConnConfInfo ds) throws ServletException {
		// ds must not be null here, since its getters are called without a check; the branches
		// mirror selectPagerList so the count matches the listed rows.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String type = ds.getType();
		int i = 0;
		try {
			StringBuilder sql = new StringBuilder("select count(*) c from t_connConf where 1=1 ");
			if (StringUtils.isNotBlank(ds.getName())) {
				sql.append(" and name like ?");
			}
			if (StringUtils.isNotBlank(type) && ("ftp".equals(type) || "database".equals(type))) {
				if (StringUtils.isNotBlank(type) && "ftp".equals(type)) {// 过滤出type为ftp或scp的
					sql.append(" and (`type` like ? or `type`like ?)");
				} else {// 过滤出type为mysql或oracle或sqlserver或db2的
					sql.append(" and (`type` like ? or `type`like ? or `type`like ? or `type`like ? )");
				}
			}

			if (StringUtils.isNotBlank(type) && "hbase".equals(type)) {
				sql.append(" and type=? ");
			}
			if (StringUtils.isNotBlank(ds.getCreateUid()) && !"1".equals(ds.getCreateUid())) {
				sql.append(" and createUid=? ");
			}
			logger.info("---------------" + sql);
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// 初始化索引，并且设置值
			i = 0;
			if (StringUtils.isNotBlank(ds.getName())) {
				stmt.setString(++i, new StringBuilder("%").append(ds.getName()).append("%").toString());
			}
			if (StringUtils.isNotBlank(type) && "ftp".equals(type)) {
				stmt.setString(++i, "%ftp%");
				stmt.setString(++i, "%scp%");
			}
			if (StringUtils.isNotBlank(type) && "database".equals(type)) {
				stmt.setString(++i, "%MySql%");
				stmt.setString(++i, "%Oracle%");
				stmt.setString(++i, "%SqlServer%");
				stmt.setString(++i, "%db2%");
			}
			if (StringUtils.isNotBlank(type) && "hbase".equals(type)) {
				stmt.setString(++i, "hbase");
			}
			if (StringUtils.isNotBlank(ds.getCreateUid()) && !"1".equals(ds.getCreateUid())) {
				stmt.setString(++i, ds.getCreateUid());
			}
			rs = stmt.executeQuery();
			// count(*) always yields one row, so the closing return 0 is reached only if that row
			// is missing.
			if (rs.next()) {
				return rs.getInt("c");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return 0;
	}// end selectPagerListCount

	/**
	 * 更新操作
	 * 
	 * @param ds
	 * @param logInfo
	 * @return
	 * @throws ServletException
	 */
	public static boolean update(ConnConfInfo ds, LogInfo logInfo) throws ServletException {
		// Changes type, name and conf of the row with the given id and stamps updateTime;
		// createUid and createUsername are left untouched.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"update t_connConf set type=?,name=?,conf=?,updateTime=now() where id=?");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			i = 0;
			stmt.setString(++i, ds.getType());
			stmt.setString(++i, ds.getName());
			stmt.setString(++i, ds.getConf());
			stmt.setInt(++i, ds.getId());
			// 修改成功返回真
			int count = stmt.executeUpdate();
			// Success means exactly one row changed; an id that matches nothing gives false
			// without an exception.
			logInfo.setStatus(count == 1);
			// String.valueOf turns a null earlier SQL text into "null", so the appended entry then
			// starts with that word; logInfo itself must not be null.
			logInfo.setSql(new StringBuilder(String.valueOf(logInfo.getSql())).append(sql.toString()).append(" count=")
					.append(count).append(";").toString());
			LogUtils.write(logInfo);
			return count == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}// end update

	/**
	 * 添加数据
	 * 
	 * @param ds
	 * @param logInfo
	 * @return
	 * @throws ServletException
	 */
	public static int insert(ConnConfInfo ds, LogInfo logInfo) throws ServletException {
		// autoId stays 0 unless one row was inserted and the driver returned a key, so a 0 result
		// means no id is known.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		int autoId = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"insert into t_connConf (type,name,conf,createUid,createUsername,createTime) values (?,?,?,?,?,now())");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			i = 0;
			stmt.setString(++i, ds.getType());
			stmt.setString(++i, ds.getName());
			stmt.setString(++i, ds.getConf());
			stmt.setString(++i, ds.getCreateUid());
			stmt.setString(++i, ds.getCreateUsername());
			// 插入数据成功
			int sql_update = stmt.executeUpdate();
			logInfo.setStatus(sql_update == 1);
			logInfo.setSql(new StringBuilder(String.valueOf(logInfo.getSql())).append(sql.toString()).append(" count=")
					.append(sql_update).append(";").toString());
			// The log entry is written before the generated key is read, so it records the insert
			// even when no key comes back.
			LogUtils.write(logInfo);
			if (sql_update == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					autoId = rs.getInt(1);
					// The new id is also written back into the caller's bean, so ds can be used as
					// the saved record afterwards.
					ds.setId(autoId);
				}
			}
			return autoId;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}// end insert

	/**
	 * 根据id删除数据
	 * 
	 * @param id
	 * @return
	 * @throws ServletException
	 */
	public static boolean deleteById(int id, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.createStatement();
			// id is an int, so the concatenated text can hold only digits and a minus sign.
			String sql = "delete from t_connConf where id = " + id;
			// The statement is stored on logInfo, replacing any earlier SQL there; only one
			// deleted row counts as success.
			logInfo.setSql(sql);
			int sql_update = stmt.executeUpdate(sql);
			return sql_update == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			ConnConfServices.closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据类型查询所有
	 * 
	 * @param createUid
	 * @return
	 * @throws ServletException
	 */
	@SuppressWarnings("unchecked")
	public static List<ConnConfInfo> selectList(String sourceType, int createUid) throws ServletException {
		// A blank sourceType fails before any connection is borrowed.
		if (StringUtils.isBlank(sourceType)) {
			throw new ServletException("缺少sourceType参数！");
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"select id,name,conf from t_connConf where `type`=? ");

			// The type match is exact here, not the LIKE patterns used by the paging queries.
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}

			sql.append(" order by id desc ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(++i, sourceType);
			if (createUid != 1) {
				stmt.setInt(++i, createUid);
			}

			rs = stmt.executeQuery();
			List<ConnConfInfo> list = new LinkedList<ConnConfInfo>();
			while (rs.next()) {
				ConnConfInfo ds = new ConnConfInfo();
				ds.setId(rs.getInt("id"));
				ds.setName(rs.getString("name"));
				ds.setConf(rs.getString("conf"));
				// Guarantees confMap is non-null, so callers get an empty map when conf is blank.
				if (ds.getConfMap() == null) {
					ds.setConfMap(new HashMap<String, String>());
				}
				if (StringUtils.isNotBlank(ds.getConf())) {
					// JSON.parse must yield an object for this cast; conf text that parses to
					// something else throws, and that is wrapped as ServletException.
					Map<String, String> map = (Map<String, String>) JSON.parse(ds.getConf());
					// Only the password entry is replaced, by DesUtil.decrypt with the des_key
					// property; conf itself keeps the stored text and the other keys are copied as
					// they are.
					map.put("password", DesUtil.decrypt(map.get("password"),
							SystemProperties.getInstance().get("des_key")));
					ds.getConfMap().putAll(map);
				}
				list.add(ds);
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
	 * 查询数据库类型(mysql/oracle/SqlServer/db2)的连接配置
	 * 
	 * @param createUid
	 * @return
	 * @throws ServletException
	 */
	public static List<ConnConfInfo> selectDatabaseList(int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"select id,type,name from t_connConf where (`type`='mysql' OR `type`='oracle' OR `type`='SqlServer' OR `type`='db2') ");
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}

			sql.append(" order by id desc ");
			stmt = conn.prepareStatement(sql.toString());
			// With owner id 1 the SQL has no placeholder at all, so nothing is bound.
			if (createUid != 1) {
				stmt.setInt(++i, createUid);
			}

			rs = stmt.executeQuery();
			List<ConnConfInfo> list = new LinkedList<ConnConfInfo>();
			while (rs.next()) {
				ConnConfInfo ds = new ConnConfInfo();
				ds.setId(rs.getInt("id"));
				ds.setType(rs.getString("type"));
				ds.setName(rs.getString("name"));
				list.add(ds);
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
	 * 按id查询
	 * 
	 * @param id
	 * @return
	 * @throws ServletException
	 */
	@SuppressWarnings("unchecked")
	public static ConnConfInfo selectById(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// No owner check; any row with this id is returned, with its password decrypted into
			// confMap.
			stmt = conn.prepareStatement("select * from t_connConf where id=?");
			stmt.setInt(++i, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				ConnConfInfo ds = new ConnConfInfo();
				ds.setId(rs.getInt("id"));
				ds.setType(rs.getString("type"));
				ds.setName(rs.getString("name"));
				ds.setConf(rs.getString("conf"));
				if (ds.getConfMap() == null) {
					ds.setConfMap(new HashMap<String, String>());
				}
				if (StringUtils.isNotBlank(ds.getConf())) {
					Map<String, String> map = (Map<String, String>) JSON.parse(ds.getConf());
					map.put("password", DesUtil.decrypt(map.get("password"),
							SystemProperties.getInstance().get("des_key")));
					ds.getConfMap().putAll(map);
				}
				return ds;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// Reached only when no row has this id.
		return null;
	}

	/**
	 * 按id和创建用户id查询
	 * 
	 * @param id
	 * @param createUid
	 * @return
	 * @throws ServletException
	 */
	@SuppressWarnings("unchecked")
	public static ConnConfInfo selectById0(int id, int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_connConf where id=? ");
			// Same lookup as selectById, but a non-1 owner id must also match createUid, so
			// another owner's row yields null.
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(++i, id);
			if (createUid != 1) {
				stmt.setInt(++i, createUid);
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				ConnConfInfo ds = new ConnConfInfo();
				ds.setId(rs.getInt("id"));
				ds.setType(rs.getString("type"));
				ds.setName(rs.getString("name"));
				ds.setConf(rs.getString("conf"));
				if (ds.getConfMap() == null) {
					ds.setConfMap(new HashMap<String, String>());
				}
				if (StringUtils.isNotBlank(ds.getConf())) {
					Map<String, String> map = (Map<String, String>) JSON.parse(ds.getConf());
					map.put("password", DesUtil.decrypt(map.get("password"),
							SystemProperties.getInstance().get("des_key")));
					ds.getConfMap().putAll(map);
				}
				return ds;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return null;
	}

	/**
	 * 按名称查询是否存在,返回class
	 * 
	 * @param name
	 * @return
	 * @throws ServletException
	 */
	public static ConnConfInfo selectExistByName(String name, int createUid, String type) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_connConf where name=?");
			// The name must match exactly, while type uses the same LIKE patterns as the paging
			// queries.
			if (StringUtils.isNotBlank(type) && ("ftp".equals(type) || "database".equals(type))) {
				sql.append("ftp".equals(type) ? " and (`type` like ? or `type`like ?)"
						: " and (`type` like ? or `type`like ? or `type`like ? or `type`like ? )");
			}
			if (StringUtils.isNotBlank(type) && "hbase".equals(type)) {
				sql.append(" and `type`=?");
			}
			// Unlike the other queries, the owner filter here is skipped when createUid is 0, not
			// 1.
			if (createUid != 0) {
				sql.append(" and createUid=?");
			}
			int i = 0;
			stmt = conn.prepareStatement(sql.toString());
			// Example: name "x", type "hbase", createUid 7 binds 1="x", 2="hbase", 3=7.
			stmt.setString(++i, name);
			if (StringUtils.isNotBlank(type) && "ftp".equals(type)) {
				stmt.setString(++i, "%ftp%");
				stmt.setString(++i, "%scp%");
			}
			if (StringUtils.isNotBlank(type) && "database".equals(type)) {
				stmt.setString(++i, "%MySql%");
				stmt.setString(++i, "%Oracle%");
				stmt.setString(++i, "%SqlServer%");
				stmt.setString(++i, "%db2%");
			}
			if (StringUtils.isNotBlank(type) && "hbase".equals(type)) {
				stmt.setString(++i, "hbase");
			}
			if (createUid != 0) {
				stmt.setInt(++i, createUid);
			}
			rs = stmt.executeQuery();
			// Only the id is filled, since the result serves as a found or not-found answer; null
			// means no row matched.
			ConnConfInfo cc = new ConnConfInfo();
			if (rs.next()) {
				cc.setId(rs.getInt("id"));
				return cc;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return null;
	}

	/**
	 * 通过useranme查询连接配置信息
	 * 
	 * @param username
	 * @return
	 * @throws ServletException
	 */
	public static List<ConnConfInfo> selectFtpInfoByName(String username) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Picks rows whose type contains "ftp" or equals "scp".
			StringBuilder sql = new StringBuilder(
					"select * from t_connConf where (`type` LIKE ? or type = ?) ");
			// The user admin sees every owner's rows; other users see only rows whose
			// createUsername equals theirs.
			if (!"admin".equals(username)) {
				sql.append(" AND createUsername=? ");
			}
			sql.append(" ORDER BY id DESC ");
			stmt = conn.prepareStatement(sql.toString());
			// The indexes are fixed because the optional username is always the third and last
			// placeholder.
			stmt.setString(1, "%ftp%");
			stmt.setString(2, "scp");
			if (!"admin".equals(username)) {
				stmt.setString(3, username);
			}
			rs = stmt.executeQuery();
			List<ConnConfInfo> list = new LinkedList<ConnConfInfo>();
			while (rs.next()) {
				ConnConfInfo info = new ConnConfInfo();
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
	 * Like selectFtpInfoByName but without the scp rows: only types containing "ftp", with the
	 * same admin rule.
	 */
	public static List<ConnConfInfo> selectFtpByName(String username) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"select * from t_connConf where `type` LIKE ? ");
			if (!"admin".equals(username)) {
				sql.append(" AND createUsername=? ");
			}
			sql.append(" ORDER BY id DESC ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, "%ftp%");
			if (!"admin".equals(username)) {
				stmt.setString(2, username);
			}
			rs = stmt.executeQuery();
			List<ConnConfInfo> list = new LinkedList<ConnConfInfo>();
			while (rs.next()) {
				ConnConfInfo info = new ConnConfInfo();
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
	 * Lists rows whose type is exactly "scp", with the same admin rule as the FTP listings; only
	 * id and name are filled.
	 */
	public static List<ConnConfInfo> selectScpInfoByName(String username) throws ServletException {
		logger.error("selectScpInfoByName.username=" + username);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"select * from t_connConf where type = ? ");
			if (!"admin".equals(username)) {
				sql.append(" AND createUsername=? ");
			}
			sql.append(" ORDER BY id DESC ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, "scp");
			if (!"admin".equals(username)) {
				stmt.setString(2, username);
			}
			rs = stmt.executeQuery();
			List<ConnConfInfo> list = new LinkedList<ConnConfInfo>();
			while (rs.next()) {
				ConnConfInfo info = new ConnConfInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				list.add(info);
			}
			logger.error("selectScpInfoByName.list=" + list.size());
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 按创建用户名查询hbase连接配置
	 * 
	 * @param username
	 * @return
	 * @throws ServletException
	 */
	public static List<ConnConfInfo> selectHbaseInfoByName(String username) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// There is no admin exception here: rows are always limited to the given creator and
			// the exact type "hbase".
			stmt = conn.prepareStatement("select * from t_connConf where createUsername=? AND type=? ");
			stmt.setString(1, username);
			stmt.setString(2, "hbase");
			rs = stmt.executeQuery();
			List<ConnConfInfo> list = new LinkedList<ConnConfInfo>();
			logger.debug("sizefffffffffffffff=" + list.size() + "username=" + username);
			while (rs.next()) {
				ConnConfInfo info = new ConnConfInfo();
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
	 * Works for any JDBC driver: it loads driverClass by name and opens a connection with the
	 * given URL and credentials.
	 */
	public static boolean checkOracleLink(String driverClass, String url, String username, String password)
			throws ServletException, SQLException {
		boolean status = false;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			Class.forName(driverClass);// 指定连接类型
			logger.info("准备测试链接！url=" + url);
			// Reaching a connection counts as success; no statement is run against it.
			conn = DriverManager.getConnection(url, username, password); // 获取连接
			logger.info("conn=======" + conn);
			if (conn != null) {
				status = true;
			}
		} catch (Exception e) {
			logger.info("eExceptioneee==", e);
			status = false;
		} finally {
			closeAll(conn, stmt, rs);

		}
		logger.info("OracleDriver==" + status);
		return status;
	}

	public static boolean checkDb2Link(JSONObject linkConf) throws ServletException, SQLException {
		boolean status = false;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String dbUrl = "jdbc:db2://";
		// A missing username, host or port makes trim throw before the try block, so that error
		// reaches the caller instead of a false result.
		String userName = linkConf.getString("username").trim(); // 用户名
		String password = linkConf.getString("password");// 密码
		String host = linkConf.getString("host").trim();// 主机
		String port = linkConf.getString("port").trim(); // 端口
		String database = linkConf.getString("database");
		dbUrl = dbUrl + host + ":" + port + "/" + database;// 连接
		logger.info("link=" + dbUrl);
		logger.info("class = com.ibm.db2.jcc.DB2Driver");
		try {
			// The connection is only opened to prove the settings work, and closeAll releases it
			// in the finally block.
			Class.forName("com.ibm.db2.jcc.DB2Driver").newInstance();
			conn = DriverManager.getConnection(dbUrl, userName, password);
			logger.info("db2 conn=======" + conn);
			if (conn != null) {
				status = true;
			}
		} catch (Exception e) {
			status = false;
		} finally {
			closeAll(conn, stmt, rs);

		}
		return status;
	}

	public static boolean checkMysqlLink(JSONObject linkConf) throws ServletException, SQLException {
		boolean status = false;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String driverClass = "com.mysql.jdbc.Driver";
		String dbUrl = "jdbc:mysql://";
		String userName = linkConf.getString("username").trim(); // 用户名
		String password = linkConf.getString("password");// 密码
		String host = linkConf.getString("host").trim();// 主机
		String port = linkConf.getString("port").trim(); // 端口
		String database = linkConf.getString("database");// 数据库
		dbUrl = dbUrl + host + ":" + port + "/" + database;// 连接
		logger.info("link=" + dbUrl);
		try {
			Class.forName(driverClass);// 指定连接类型
			conn = DriverManager.getConnection(dbUrl, userName, password); // 获取连接
			logger.info("conn=======" + conn);
			if (conn != null) {
				status = true;
			}
		} catch (Exception e) {
			// The exception is dropped without logging, so only the false result shows that the
			// test failed.
			status = false;
		} finally {
			closeAll(conn, stmt, rs);

		}
		return status;
	}

	public static boolean checkFtpLink(JSONObject linkConf) throws ServletException, SQLException {
		boolean status = false;
		String dbUrl = "ftp://";
		String name = linkConf.getString("username").trim(); // 用户名
		String password = linkConf.getString("password");// 密码
		String host = linkConf.getString("host").trim();// 主机
		String port = linkConf.getString("port").trim(); // 端口
		// The logged form leaves out the password, which is only put into the URL on the next
		// line.
		logger.info("link=" + dbUrl + name + "@" + host + ":" + port);
		dbUrl = dbUrl + name + ":" + password + "@" + host + ":" + port;// 连接
		try {
			// 用curl测试ftp连接，返回码为0表示连接成功; a server that does not answer in 60 s fails the test
			Process process = new ProcessBuilder("curl", "--max-time", "60", dbUrl).redirectErrorStream(true).start();
			InputStream in = process.getInputStream();
			try {
				// The merged output is read to its end so the child process cannot stall on a full
				// output pipe before exiting.
				byte[] buf = new byte[4096];
				while (in.read(buf) != -1) {
				}
			} finally {
				in.close();
				process.getOutputStream().close();
			}
			// waitFor blocks until curl exits; an interruption lands in the catch and also yields
			// false.
			int returnCode = process.waitFor();
			if (returnCode == 0) {
				status = true;
			}
		} catch (Exception e) {
			status = false;
		}
		return status;
	}

}// end
