/*
 * Reads and writes key/value items in t_keyvalueItem; each item belongs to a main entry in
 * t_keyvalueMain, which carries a field name and a dsId. Each method takes a connection from the
 * C3p0 pool, runs prepared statements, frees everything in closeAll in its finally block, and
 * wraps failures in ServletException. save is the batch path: in one transaction it removes the
 * items that were not kept, inserts the new items, and updates the kept ones. main shows how the
 * items of a dsId are grouped into JSON by field and then key.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.db.bean.KeyValueItemInfo;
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

public class KeyValueItemServices extends CommonServices {

	static Logger logger = Logger.getLogger(KeyValueItemServices.class);

	public static void main(String[] args) throws Exception {
		SystemProperties.getInstance().load();
		// The pool has to be initialised after the properties are loaded and before any query.
		C3p0.getInstance().init();

		JSONObject json = new JSONObject();
		JSONObject keyvalues = new JSONObject();
		json.put("status", 0);
		List<KeyValueItemInfo> items = selectListByDsId(327);
		logger.info(items);
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				KeyValueItemInfo item = items.get(i);
				if (item.getKey().equals("ffff")) {
					logger.info("===>" + item);
				}
				// Builds {"status":0,"keyvalues":{field:{key:value}}}; a repeated key within the
				// same field overwrites the earlier value.
				if (keyvalues.containsKey(item.getField())) {
					JSONObject itemObj = keyvalues.getJSONObject(item.getField());
					itemObj.put(item.getKey(), item.getValue());
				} else {
					JSONObject itemObj = new JSONObject();
					itemObj.put(item.getKey(), item.getValue());
					keyvalues.put(item.getField(), itemObj);
				}
			}
		}
		json.put("keyvalues", keyvalues);
		logger.info(json);
	}

	/**
	 * 添加
	 * 
	 * @throws ServletException
	 */
	public static boolean insert(KeyValueItemInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int i = 0;
			conn = C3p0.getInstance().getConnection();
			// 组装sql
			StringBuilder sql = new StringBuilder("insert into t_keyvalueItem (`key`,`value`,`dsId`,`createUid`) values (?,?,?,?)");

			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

			stmt.setString(++i, info.getKey());
			stmt.setString(++i, info.getValue());
			stmt.setInt(++i, info.getDsId());
			stmt.setInt(++i, info.getCreateUid());

			// 执行
			int count = stmt.executeUpdate();
			// On success the generated id is copied into info.id and true is returned; when no row
			// is inserted, control falls through to the ServletException at the end.
			if (count == 1) {
				rs = stmt.getGeneratedKeys();
				// 将自增ID写回给传参...
				if (rs.next()) {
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
		throw new ServletException("创建字典失败！");
	}

	/**
	 * 修改
	 * 
	 * @throws ServletException
	 */
	public static boolean update(KeyValueItemInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int i = 0;
			conn = C3p0.getInstance().getConnection();
			// 组装sql
			StringBuilder sql = new StringBuilder("update t_keyvalueItem set `key`=?,`value`=?,`dsId`=? where id=?");

			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

			stmt.setString(++i, info.getKey());
			stmt.setString(++i, info.getValue());
			stmt.setInt(++i, info.getDsId());
			stmt.setInt(++i, info.getId());

			// 执行
			if (stmt.executeUpdate() == 1) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据ID查询
	 * 
	 * @throws ServletException
	 */
	public static KeyValueItemInfo selectById(KeyValueItemInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// 组装sql
			StringBuilder sql = new StringBuilder("select * from t_keyvalueItem where id=?");

			stmt = conn.prepareStatement(sql.toString());

			stmt.setInt(1, param.getId());

			KeyValueItemInfo info = new KeyValueItemInfo();
			rs = stmt.executeQuery();
			// Returns the first row with only id, key and value filled; null when no row matches.
			while (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setKey(rs.getString("key"));
				info.setValue(rs.getString("value"));
				return info;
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
	 * 根据条件查询
	 * 
	 * @throws ServletException
	 */
	public static List<KeyValueItemInfo> selectList(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// 组装sql
			StringBuilder sql = new StringBuilder(
					"SELECT i.id,m.field,i.key,i.value FROM t_keyvalueMain m,t_keyvalueItem i where m.id=? and m.id = i.kvMainId");

			stmt = conn.prepareStatement(sql.toString());

			stmt.setInt(1, id);

			List<KeyValueItemInfo> list = new LinkedList<KeyValueItemInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				KeyValueItemInfo info = new KeyValueItemInfo();
				info.setId(rs.getInt("id"));
				info.setKey(rs.getString("key"));
				info.setValue(rs.getString("value"));
				info.setField(rs.getString("field"));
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
	 * 根据条件查询
	 * 
	 * @throws ServletException
	 */
	public static List<KeyValueItemInfo> selectListByDsId(int dsId) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// 组装sql
			StringBuilder sql = new StringBuilder(
					"SELECT i.id,m.field,i.key,i.value FROM t_keyvalueMain m,t_keyvalueItem i where m.dsId=? and m.id = i.kvMainId");

			stmt = conn.prepareStatement(sql.toString());

			stmt.setInt(1, dsId);

			List<KeyValueItemInfo> list = new LinkedList<KeyValueItemInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				KeyValueItemInfo info = new KeyValueItemInfo();
				info.setId(rs.getInt("id"));
				info.setKey(rs.getString("key"));
				info.setValue(rs.getString("value"));
				info.setField(rs.getString("field"));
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
	 * 删除字典配置
	 * 
	 * @param id
	 *            字典配置ID
	 * @param createUid
	 *            创建者ID
	 * @return boolean 是否删除成功
	 * @throws ServletException
	 */
	public static boolean deleteById(int id, int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("delete from t_keyvalueItem where id = ? and createUid = ?");
			stmt.setInt(1, id);
			stmt.setInt(2, createUid);
			// The delete also requires the creator to match, so a wrong id or another user's item
			// gives false.
			return stmt.executeUpdate() == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 保存字典配置
	 * 
	 * @param kvMainId
	 *            字典ID
	 * @param createUid
	 *            操作字典的用户ID
	 * @param updateIds
	 *            要保存的字典子项ID
	 * @param insertList
	 *            要添加的字典子项列表
	 * @param updateList
	 *            要修个的字典子项列表
	 * @throws ServletException
	 */
	public static void save(String kvMainId, int createUid, String updateIds, List<KeyValueItemInfo> insertList, List<KeyValueItemInfo> updateList)
			throws ServletException {
		logger.info("save...");
		if (insertList == null || insertList.size() == 0) {
			logger.info("insertList=0");
		} else {
			logger.info("insertList=" + insertList.size());
		}
		if (updateList == null || updateList.size() == 0) {
			logger.info("updateList=0");
		} else {
			logger.info("updateList=" + updateList.size());
		}
			
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int i = 0;
			// 获取连接
			conn = C3p0.getInstance().getConnection();
			// 开启事务
			conn.setAutoCommit(false);

			// 删除上传的IDS以外的残余的KeyvalueItem
			if (updateIds != null) {
				logger.info("updateIds=" + updateIds.toString() + ",dsId=" + kvMainId + ",createUid=" + createUid);
				// A blank updateIds deletes all of this user's items under kvMainId; "4,7" builds
				// "and id not in (?,?)", binding "4" and "7" at parameters 3 and 4. A null
				// updateIds skips the delete entirely.
				String[] updateIdsArr = StringUtils.isNotBlank(updateIds) ? updateIds.split(",") : new String[0];
				StringBuilder sql = new StringBuilder("delete from t_keyvalueItem where kvMainId=? and createUid=?").append(updateIdsArr.length > 0 ? " and id not in (" : "");
				for (int j = 0; j < updateIdsArr.length; j++) {
					sql.append("?");
					if (j != updateIdsArr.length - 1) {
						sql.append(",");
					}
				}
				sql.append(updateIdsArr.length > 0 ? ")" : "");
				logger.info(sql.toString());
				stmt = conn.prepareStatement(sql.toString());
				// A non-numeric kvMainId throws NumberFormatException here, which the catch below
				// turns into a rollback and a ServletException.
				stmt.setInt(1, Integer.valueOf(kvMainId));
				stmt.setInt(2, createUid);
				for (int j = 0; j < updateIdsArr.length; j++) {
					stmt.setString(j + 3, updateIdsArr[j]);
				}
				stmt.executeUpdate();
			}

			// 添加
			if (insertList != null && insertList.size() > 0) {
				for (int j = 0; j < insertList.size(); j++) {
					KeyValueItemInfo info = insertList.get(j);
					i = 0;
					// 组装sql
					StringBuilder sql = new StringBuilder(
							"insert into t_keyvalueItem (`key`,`value`,`dsId`,`createUid`,`kvMainId`) values (?,?,?,?,?)");
					// The previous result set and statement are closed before the next prepare, so
					// only one of each is open; closeAll releases the last ones.
					if (rs != null) {
						rs.close();
						rs = null;
					}
					if (stmt != null) {
						stmt.close();
					}

					stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

					stmt.setString(++i, info.getKey());
					stmt.setString(++i, info.getValue());
					stmt.setInt(++i, info.getDsId());
					stmt.setInt(++i, info.getCreateUid());
					// The kvMainId parameter overrides any main id carried by the item; the
					// creator comes from the item, not from createUid.
					stmt.setInt(++i, Integer.valueOf(kvMainId));

					// 执行
					int count = stmt.executeUpdate();
					if (count == 1) {
						rs = stmt.getGeneratedKeys();
						// 将自增ID写回给传参...
						if (rs.next()) {
							int autoId = rs.getInt(1);
							info.setId(autoId);
						}
					}
				}
			}
			// 修改
			if (updateList != null && updateList.size() > 0) {
				for (int j = 0; j < updateList.size(); j++) {
					KeyValueItemInfo info = updateList.get(j);
					logger.info("updateList.info=" + info.toString());
					i = 0;
					// 组装sql
					StringBuilder sql = new StringBuilder("update t_keyvalueItem set `key`=?,`value`=?,`dsId`=?,kvMainId=? where id=?");
					if (stmt != null) {
						stmt.close();
					}

					stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

					stmt.setString(++i, info.getKey());
					stmt.setString(++i, info.getValue());
					stmt.setInt(++i, info.getDsId());
					// An update also moves the item under this kvMainId.
					stmt.setInt(++i, Integer.valueOf(kvMainId));
					stmt.setInt(++i, info.getId());

					// 执行
					stmt.executeUpdate();
				}
			}

			// 提交事务
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			// 回滚事务
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * 清空字典
	 * @param kvMainId
	 * @param createUid
	 * @return
	 * @throws ServletException
	 */
	public static boolean clearAll(String kvMainId, int createUid) throws ServletException {
		// A blank main id returns false without touching the database.
		if (StringUtils.isBlank(kvMainId)) {
			return false;
		}
		logger.info("clearAll...");
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("delete from t_keyvalueItem where kvMainId = ? and createUid = ?");
			stmt.setInt(1, Integer.valueOf(kvMainId));
			stmt.setInt(2, createUid);
			// True when at least one of this user's items under the main id was deleted.
			return stmt.executeUpdate() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

}
