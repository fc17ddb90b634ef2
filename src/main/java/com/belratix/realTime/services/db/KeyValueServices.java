/*
 * Keeps the t_keyvalue rows of one data source and owner in step with a submitted set, and reads
 * them back per owner. save works inside one transaction: it deletes stored rows whose ids were
 * not submitted, inserts new rows with their generated ids written back, then updates the kept
 * rows. It commits once, or rolls back on any exception. selectList returns an owner's rows
 * grouped by data source.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.db.bean.KeyValueInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * Static data access for t_keyvalue, the older per-datasource key/value mapping (used only by the
 * deprecated KeyValueServlet).
 */
public class KeyValueServices extends CommonServices {

	static Logger logger = Logger.getLogger(KeyValueServices.class);

	/**
	 * 保存映射：删除该数据源下updateIds（逗号分隔）以外的行，添加insertList，修改updateList，同一事务。
	 * 数据源ID和创建者取自列表中的第一项。
	 * 
	 * @throws ServletException
	 */
	public static void save(StringBuilder updateIds, List<KeyValueInfo> insertList, List<KeyValueInfo> updateList)
			throws ServletException {
		// dsId and createUid for the delete come from updateList's first element, or from
		// insertList's when updateList is empty. With both lists null or empty nothing is saved,
		// even when updateIds is set.
		KeyValueInfo first = null;
		if (updateList != null && updateList.size() > 0) {
			first = updateList.get(0);
		} else if (insertList != null && insertList.size() > 0) {
			first = insertList.get(0);
		}
		if (first == null) {
			logger.info("nothing to save");
			return;
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int i = 0;
			conn = C3p0.getInstance().getConnection();
			conn.setAutoCommit(false);

			// 删除上传的IDS以外的残余数据
			if (updateIds != null) {
				String[] updateIdsArr = updateIds.toString().trim().length() > 0 ? updateIds.toString().trim().split(",") : new String[0];
				StringBuilder sql = new StringBuilder("delete from t_keyvalue where dsId=? and createUid=?");
				// For updateIds "3, 7" the loop builds "and id not in (?,?)", and the trimmed
				// strings "3" and "7" are bound at indexes 3 and 4, after dsId and createUid.
				for (int j = 0; j < updateIdsArr.length; j++) {
					sql.append(j == 0 ? " and id not in (?" : ",?");
				}
				if (updateIdsArr.length > 0) {
					sql.append(")");
				}
				logger.info(sql.toString());
				stmt = conn.prepareStatement(sql.toString());
				stmt.setInt(1, first.getDsId());
				stmt.setInt(2, first.getCreateUid());
				for (int j = 0; j < updateIdsArr.length; j++) {
					stmt.setString(j + 3, updateIdsArr[j].trim());
				}
				stmt.executeUpdate();
				stmt.close();
			}

			// 添加
			if (insertList != null) {
				for (KeyValueInfo info : insertList) {
					// The index restarts for every row because a new statement is prepared per
					// row.
					i = 0;
					stmt = conn.prepareStatement("insert into t_keyvalue (`key`,`value`,`dsId`,`createUid`) values (?,?,?,?)",
							Statement.RETURN_GENERATED_KEYS);
					stmt.setString(++i, info.getKey());
					stmt.setString(++i, info.getValue());
					stmt.setInt(++i, info.getDsId());
					stmt.setInt(++i, info.getCreateUid());
					if (stmt.executeUpdate() == 1) {
						rs = stmt.getGeneratedKeys();
						if (rs.next()) {
							info.setId(rs.getInt(1));
						}
						// Each key result set is closed inside the loop since rs is reassigned on
						// the next row.
						rs.close();
					}
					stmt.close();
				}
			}

			// 修改
			if (updateList != null) {
				for (KeyValueInfo info : updateList) {
					i = 0;
					// Rows are matched by id alone; dsId may change, while createUid is left as
					// stored.
					stmt = conn.prepareStatement("update t_keyvalue set `key`=?,`value`=?,`dsId`=? where id=?");
					stmt.setString(++i, info.getKey());
					stmt.setString(++i, info.getValue());
					stmt.setInt(++i, info.getDsId());
					stmt.setInt(++i, info.getId());
					stmt.executeUpdate();
					stmt.close();
				}
			}

			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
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
	 * The mappings user createUid saved, by data source then id.
	 */
	public static List<KeyValueInfo> selectList(int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_keyvalue where createUid=? order by dsId,id");
			stmt.setInt(1, createUid);
			rs = stmt.executeQuery();
			List<KeyValueInfo> list = new LinkedList<KeyValueInfo>();
			while (rs.next()) {
				// createUid comes from the argument rather than the column, since the where clause
				// already fixes it.
				list.add(new KeyValueInfo(rs.getInt("id"), rs.getString("key"), rs.getString("value"), rs.getInt("dsId"), createUid));
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
}
