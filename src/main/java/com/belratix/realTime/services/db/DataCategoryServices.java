package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSONArray;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.DataCategoryInfo;
import com.belratix.realTime.services.db.bean.sys.DataCategoryTree;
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

/**
 * 数据目录：the category (tag) tree that ES indices, monitors and triggers are filed under,
 * table t_dataCategory (pid 0 = top level).
 */
public class DataCategoryServices extends CommonServices {
	static Logger logger = Logger.getLogger(DataCategoryServices.class);

	/** id of the "all categories" node that mainTree puts above the top level */
	static final int mainTree_top_id = -1;

	/**
	 * 新建
	 * @param info pid, name, createAccount
	 * @param logInfo 日志
	 * @return true when one row was inserted; info gets the new id
	 * @throws ServletException
	 */
	public static boolean insert(DataCategoryInfo info, LogInfo logInfo) throws ServletException {
		logger.info(info);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("insert into t_dataCategory (pid,name,createAccount,createTime) values (?,?,?,now())");
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			int i = 0;
			i++;stmt.setInt(i, info.getPid());
			i++;stmt.setString(i, info.getName());
			i++;stmt.setString(i, info.getCreateAccount());
			count = stmt.executeUpdate();

			//写日志
			logInfo.setStatus(count == 1);
			logInfo.setSql(logInfo.getSql() + sql.toString() + " count=" + count + ";");
			LogUtils.write(logInfo);

			if (count == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					info.setId(rs.getInt(1));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return count == 1;
	}

	/**
	 * 修改名称 (parent and creator stay unchanged)
	 * @param info id, name
	 * @param logInfo 日志
	 * @return true when one row was changed
	 * @throws ServletException
	 */
	public static boolean update(DataCategoryInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_dataCategory set name=? where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, info.getName());
			stmt.setInt(2, info.getId());
			int count = stmt.executeUpdate();

			//写日志
			logInfo.setStatus(count == 1);
			logInfo.setSql(logInfo.getSql() + sql.toString() + " count=" + count + ";");
			LogUtils.write(logInfo);

			return count == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 删除当前标签, and write the log (which also holds the SQL of a preceding deleteByPid).
	 * @param info id
	 * @param logInfo 日志
	 * @return true when one row was deleted
	 * @throws ServletException
	 */
	public static boolean deleteById(DataCategoryInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("delete from t_dataCategory where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, info.getId());
			int count = stmt.executeUpdate();

			//写日志
			logInfo.setStatus(count == 1);
			logInfo.setSql(logInfo.getSql() + sql.toString() + " count=" + count + ";");
			LogUtils.write(logInfo);

			return count == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 删除当前标签下的所有下级标签 (children, grandchildren, ...), not the node itself.
	 * The SQL is appended to logInfo; deleteById writes the log afterwards.
	 * @param info id of the node whose descendants are deleted
	 * @param logInfo 日志
	 * @return true when the delete ran (also when there were no descendants)
	 * @throws ServletException
	 */
	public static boolean deleteByPid(DataCategoryInfo info, LogInfo logInfo) throws ServletException {
		JSONArray ids = treeList(String.valueOf(info.getId()));
		if (ids.isEmpty()) {
			return true;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("delete from t_dataCategory where id in (");
			for (int i = 0; i < ids.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
			}
			sql.append(")");
			stmt = conn.prepareStatement(sql.toString());
			for (int i = 0; i < ids.size(); i++) {
				stmt.setInt(i + 1, ((DataCategoryTree) ids.get(i)).getId());
			}
			int count = stmt.executeUpdate();
			logInfo.setSql(logInfo.getSql() + sql.toString() + " count=" + count + ";");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据ID查询
	 * @param param id
	 * @return null when there is no such row
	 * @throws ServletException
	 */
	public static DataCategoryInfo selectById(DataCategoryInfo param) throws ServletException {
		return selectById02(param.getId());
	}

	/**
	 * 根据ID查询
	 * @param id
	 * @return null when there is no such row
	 * @throws ServletException
	 */
	public static DataCategoryInfo selectById02(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_dataCategory where id=?");
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return readRes(rs);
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
	 * 查询同一上级下名称是否存在
	 * @param name
	 * @param pid parent id; blank checks the name over the whole tree
	 * @return the first match, null when the name is free
	 * @throws ServletException
	 */
	public static DataCategoryInfo selectExistByName(String name, String pid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_dataCategory where name=? ");
			if (StringUtils.isNotBlank(pid)) {
				sql.append(" and pid=? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, name);
			if (StringUtils.isNotBlank(pid)) {
				stmt.setString(2, pid);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return readRes(rs);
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
	 * 标签树：the nodes under pid, each with its own subtree in children.
	 * @param isSave the user may add/edit nodes
	 * @param isDelete the user may delete nodes
	 * @param pid "0" for the whole tree
	 * @return JSONArray of DataCategoryTree
	 * @throws ServletException
	 */
	public static JSONArray tree(boolean isSave, boolean isDelete, String pid) throws ServletException {
		JSONArray root = new JSONArray();
		root.addAll(subTree(isSave, isDelete, Integer.valueOf(pid)));
		return root;
	}

	/**
	 * 标签主树：one top node (id -1 = all categories) holding the whole tree.
	 * @param isSave the user may add/edit nodes
	 * @param isDelete the user may delete nodes (never the top node)
	 * @return JSONArray with the top node
	 * @throws ServletException
	 */
	public static JSONArray mainTree(boolean isSave, boolean isDelete) throws ServletException {
		DataCategoryTree top = new DataCategoryTree();
		top.setId(mainTree_top_id);
		top.setPid(0);
		top.setName("数据目录");
		top.setTop(true);
		top.setOpen(true);
		top.setIsParent(true);
		top.setSave(isSave);
		top.setDelete(false);
		top.setChildren(subTree(isSave, isDelete, 0));
		JSONArray root = new JSONArray();
		root.add(top);
		return root;
	}

	/**
	 * 所有下级标签 (children, grandchildren, ...) of id as a flat list, without id itself.
	 * @param id
	 * @return JSONArray of DataCategoryTree (children not filled)
	 * @throws ServletException
	 */
	public static JSONArray treeList(String id) throws ServletException {
		JSONArray array = new JSONArray();
		addDescendants(Integer.valueOf(id), array);
		return array;
	}

	/**
	 * Children of pid, each with its own subtree and the privilege flags set.
	 */
	private static List<DataCategoryTree> subTree(boolean isSave, boolean isDelete, int pid) throws ServletException {
		List<DataCategoryTree> nodes = selectChildren(pid);
		for (DataCategoryTree node : nodes) {
			node.setSave(isSave);
			node.setDelete(isDelete);
			node.setChildren(subTree(isSave, isDelete, node.getId()));
			node.setIsParent(!node.getChildren().isEmpty());
		}
		return nodes;
	}

	private static void addDescendants(int pid, JSONArray array) throws ServletException {
		List<DataCategoryTree> nodes = selectChildren(pid);
		for (DataCategoryTree node : nodes) {
			array.add(node);
			addDescendants(node.getId(), array);
		}
	}

	/**
	 * Direct children of pid, ordered by id.
	 */
	private static List<DataCategoryTree> selectChildren(int pid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select * from t_dataCategory where pid=? order by id");
			stmt.setInt(1, pid);
			rs = stmt.executeQuery();
			List<DataCategoryTree> list = new LinkedList<DataCategoryTree>();
			while (rs.next()) {
				DataCategoryTree node = new DataCategoryTree();
				node.setId(rs.getInt("id"));
				node.setPid(rs.getInt("pid"));
				node.setName(rs.getString("name"));
				list.add(node);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	private static DataCategoryInfo readRes(ResultSet rs) throws SQLException {
		DataCategoryInfo info = new DataCategoryInfo();
		info.setId(rs.getInt("id"));
		info.setPid(rs.getInt("pid"));
		info.setName(rs.getString("name"));
		info.setCreateAccount(rs.getString("createAccount"));
		return info;
	}
}
