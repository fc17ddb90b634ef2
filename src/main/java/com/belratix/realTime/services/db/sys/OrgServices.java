/*
 * Reads and writes organisations over pooled JDBC. The private select maps t_org rows to OrgInfo,
 * and every tree is built in memory from one full query sorted by id. tree and orgNode produce
 * DataCategoryTree nodes either nested or as a flat pre-order list. treeByPid collects descendant
 * ids. treeNew extends the organisation nesting with roles, users and user groups read over a
 * single connection. insert and update write the log themselves through LogUtils, while deleteById
 * only appends its SQL. SQLExceptions are printed and rethrown as ServletException.
 */
package com.belratix.realTime.services.db.sys;

import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.C3p0;
import com.belratix.realTime.services.db.CommonServices;
import com.belratix.realTime.services.db.bean.sys.DataCategoryTree;
import com.belratix.realTime.services.db.bean.sys.OrgInfo;
import com.belratix.realTime.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * Static data access for the organisation tree t_org (OrgServlet, SysServlet), plus the
 * organisation/role/user tree of the system page. Not the older services.db.OrgServices.
 */
public class OrgServices extends CommonServices {

	static Logger logger = Logger.getLogger(OrgServices.class);

	/**
	 * Inserts an organisation (createTime=now()); without a fullName it is built from the parent's.
	 * The generated id is written back into info.
	 */
	public static boolean insert(OrgInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int r = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// The parent lookup uses the same connection before the insert. Example: parent
			// fullName "A/B" with name "C" gives "A/B/C". A missing parent, or one with a null
			// fullName, gives just "C".
			if (info.getFullName() == null) {
				String fullName = info.getName();
				stmt = conn.prepareStatement("select fullName from t_org where id=?");
				stmt.setInt(1, info.getPid());
				rs = stmt.executeQuery();
				if (rs.next() && rs.getString("fullName") != null) {
					fullName = rs.getString("fullName") + "/" + info.getName();
				}
				info.setFullName(fullName);
				// Closed here because stmt and rs are reassigned for the insert, and closeAll
				// would only release the later ones.
				rs.close();
				stmt.close();
			}
			String sql = "insert into t_org (pid,name,fullName,nodeId,createAccount,createTime) values (?,?,?,?,?,now())";
			stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(1, info.getPid());
			stmt.setString(2, info.getName());
			stmt.setString(3, info.getFullName());
			stmt.setInt(4, info.getNodeId());
			stmt.setString(5, info.getCreateAccount());
			r = stmt.executeUpdate();

			// Status is true only for exactly one inserted row. The log is written before the
			// generated id is read.
			logInfo.setStatus(r == 1);
			logInfo.setSql(logInfo.getSql() + sql + " count=" + r + ";");
			LogUtils.write(logInfo);

			// If no key row comes back, info keeps its previous id.
			if (r == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					info.setId(rs.getInt(1));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return r == 1;
	}

	/**
	 * Renames organisation info.getId(). pid, fullName and nodeId are written only when fullName is
	 * not null (OrgServlet's edit); the operator is updateAccount, or createAccount when that is null.
	 */
	public static boolean update(OrgInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// updateAccount and updateTime are always set. The ++i bindings below must follow the
			// same order as the fragments appended here, or values land in the wrong columns.
			StringBuilder sql = new StringBuilder("update t_org set name=?,updateAccount=?,updateTime=now()");
			if (info.getFullName() != null) {
				sql.append(",pid=?,fullName=?,nodeId=?");
			}
			sql.append(" where id=?");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			stmt.setString(++i, info.getName());
			// Falls back to createAccount when no updateAccount is given.
			stmt.setString(++i, info.getUpdateAccount() != null ? info.getUpdateAccount() : info.getCreateAccount());
			if (info.getFullName() != null) {
				stmt.setInt(++i, info.getPid());
				stmt.setString(++i, info.getFullName());
				stmt.setInt(++i, info.getNodeId());
			}
			stmt.setInt(++i, info.getId());
			int r = stmt.executeUpdate();

			logInfo.setStatus(r == 1);
			// sql is the built StringBuilder, so the log shows the variant actually run.
			logInfo.setSql(logInfo.getSql() + sql + " count=" + r + ";");
			LogUtils.write(logInfo);
			return r == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * Deletes organisation id; its users become unassigned (orgId NULL, updateAccount=account).
	 * The caller checks for sub-organisations first and writes the log.
	 */
	public static boolean deleteById(int id, int uid, String account, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Users are detached before the organisation row is removed. This runs even if the
			// delete then matches no row; its count is logged as users.
			String sql = "update t_user set orgId=NULL,updateAccount=?,updateTime=now() where orgId=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, account);
			stmt.setInt(2, id);
			int users = stmt.executeUpdate();
			stmt.close();

			String sql2 = "delete from t_org where id=?";
			stmt = conn.prepareStatement(sql2);
			stmt.setInt(1, id);
			int r = stmt.executeUpdate();

			logInfo.setSql(logInfo.getSql() + sql + " count=" + users + ";" + sql2 + " count=" + r + ";");
			// logInfo's status is not set here; only the SQL is appended.
			return r == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * The organisation param.getId(), or null.
	 */
	public static OrgInfo selectById(OrgInfo param) throws ServletException {
		// Only param's id is read.
		List<OrgInfo> list = select("select * from t_org where id=?", param.getId());
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * One sub-organisation of pid, or null when pid has none.
	 */
	public static OrgInfo selectByPid(int pid) throws ServletException {
		// Used as an existence test: the lowest-id child or nothing.
		List<OrgInfo> list = select("select * from t_org where pid=? order by id limit 1", pid);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Ids (as Strings) of organisation id and all organisations below it.
	 */
	public static List<String> treeByPid(int id) throws ServletException {
		List<OrgInfo> all = select("select * from t_org order by id", null);
		List<String> ids = new LinkedList<String>();
		// Breadth-first queue. The contains check skips ids already collected, so a pid cycle
		// cannot loop forever. Example: id 2 with children 4 and 5, and 9 under 5, gives
		// ["2","4","5","9"]. An id with no row still returns [that id].
		List<Integer> todo = new LinkedList<Integer>();
		todo.add(id);
		while (!todo.isEmpty()) {
			int current = todo.remove(0);
			if (ids.contains(String.valueOf(current))) {
				continue;
			}
			ids.add(String.valueOf(current));
			for (OrgInfo o : all) {
				if (o.getPid() == current) {
					todo.add(o.getId());
				}
			}
		}
		return ids;
	}

	/**
	 * The organisation tree starting at orgId (0: every top organisation, plus the node id -1 "其他"
	 * for users without an organisation). isTree: nested children; otherwise a flat list linked by
	 * pid. isSave/isDelete are copied into every node for the page's buttons.
	 */
	public static List<DataCategoryTree> tree(int orgId, boolean isTree, boolean isSave, boolean isDelete) throws ServletException {
		List<OrgInfo> all = select("select * from t_org order by id", null);
		Map<Integer, OrgInfo> byId = new HashMap<Integer, OrgInfo>();
		for (OrgInfo o : all) {
			byId.put(o.getId(), o);
		}
		List<OrgInfo> roots = new LinkedList<OrgInfo>();
		// An orgId > 0 that matches no row leaves roots empty, and the result is empty, because
		// the extra node is added only for orgId <= 0.
		if (orgId > 0) {
			if (byId.containsKey(orgId)) {
				roots.add(byId.get(orgId));
			}
		} else {
			for (OrgInfo o : all) {
				// A top organisation has pid 0 or a pid that matches no row.
				if (o.getPid() == 0 || !byId.containsKey(o.getPid())) {
					roots.add(o);
				}
			}
		}
		List<DataCategoryTree> result = new LinkedList<DataCategoryTree>();
		for (OrgInfo root : roots) {
			// In flat mode orgNode has already put this node and its descendants into result, so
			// only tree mode adds the root here. setTop acts on the same object in both modes.
			DataCategoryTree node = orgNode(root, all, isTree, isSave, isDelete, result, 0);
			node.setTop(true);
			if (isTree) {
				result.add(node);
			}
		}
		// The catch-all node with id -1 is always last, in both modes, and has no children.
		if (orgId <= 0) {
			DataCategoryTree other = new DataCategoryTree();
			other.setId(-1);
			other.setPid(0);
			other.setName("其他");
			other.setFullName("其他");
			other.setNodeType(DataCategoryTree.OrgTree_type_org);
			other.setIcon(other.icon());
			other.setTop(true);
			other.setSave(isSave);
			other.setDelete(isDelete);
			result.add(other);
		}
		return result;
	}

	/**
	 * Builds the node of org and (recursively) its sub-organisations. In flat mode every node is
	 * added to flat instead of to its parent's children. depth stops a pid cycle.
	 */
	private static DataCategoryTree orgNode(OrgInfo org, List<OrgInfo> all, boolean isTree, boolean isSave,
			boolean isDelete, List<DataCategoryTree> flat, int depth) {
		DataCategoryTree node = new DataCategoryTree();
		node.setId(org.getId());
		node.setPid(org.getPid());
		node.setName(org.getName());
		node.setFullName(org.getFullName());
		node.setNodeType(DataCategoryTree.OrgTree_type_org);
		node.setIcon(node.icon());
		node.setSave(isSave);
		node.setDelete(isDelete);
		// Added before recursing, so the flat list is pre-order: every parent comes before its
		// descendants.
		if (!isTree) {
			flat.add(node);
		}
		List<DataCategoryTree> children = new LinkedList<DataCategoryTree>();
		// Past depth 100 no children are searched, so a pid cycle stops with that node marked as a
		// leaf. The self-parent check also prevents direct self-recursion.
		if (depth < 100) {
			for (OrgInfo o : all) {
				if (o.getPid() == org.getId() && o.getId() != org.getId()) {
					children.add(orgNode(o, all, isTree, isSave, isDelete, flat, depth + 1));
				}
			}
		}
		// isParent reflects children found even in flat mode, where they are not attached.
		node.setIsParent(!children.isEmpty());
		if (isTree) {
			node.setChildren(children);
		}
		return node;
	}

	/**
	 * The tree of the system page: organisations, under each its sub-organisations and roles, under
	 * each role its users; then every user group with its users (t_user.groupIds). Roles whose organisation is
	 * unknown are top-level nodes.
	 */
	public static List<DataCategoryTree> treeNew() throws ServletException {
		List<OrgInfo> orgs = select("select * from t_org order by id", null);
		Map<Integer, DataCategoryTree> orgNodes = new HashMap<Integer, DataCategoryTree>();
		for (OrgInfo o : orgs) {
			DataCategoryTree node = newNode(o.getId(), o.getPid(), o.getName(), DataCategoryTree.OrgTree_type_org);
			node.setFullName(o.getFullName());
			orgNodes.put(o.getId(), node);
		}
		List<DataCategoryTree> roots = new LinkedList<DataCategoryTree>();
		for (OrgInfo o : orgs) {
			// Self-parented organisations, or those with an unknown parent, become top nodes.
			// Others attach in id order, since orgs is sorted by id.
			DataCategoryTree parent = o.getPid() == o.getId() ? null : orgNodes.get(o.getPid());
			if (parent == null) {
				orgNodes.get(o.getId()).setTop(true);
				roots.add(orgNodes.get(o.getId()));
			} else {
				addChild(parent, orgNodes.get(o.getId()));
			}
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// roles under their organisation
			Map<Integer, DataCategoryTree> roleNodes = new HashMap<Integer, DataCategoryTree>();
			stmt = conn.prepareStatement("select id,name,orgId from t_role order by id");
			rs = stmt.executeQuery();
			while (rs.next()) {
				// getInt returns 0 for SQL NULL, so a role without an organisation becomes a top
				// node unless an organisation has id 0.
				int orgId = rs.getInt("orgId");
				DataCategoryTree node = newNode(rs.getInt("id"), orgId, rs.getString("name"), DataCategoryTree.OrgTree_type_role);
				// Role nodes get their own map, so a role and an organisation with the same id do
				// not collide.
				roleNodes.put(node.getId(), node);
				if (orgNodes.containsKey(orgId)) {
					addChild(orgNodes.get(orgId), node);
				} else {
					node.setTop(true);
					roots.add(node);
				}
			}
			rs.close();
			stmt.close();

			// users under their role
			stmt = conn.prepareStatement("select id,username,roleId from t_user where roleId is not null order by id");
			rs = stmt.executeQuery();
			while (rs.next()) {
				int roleId = rs.getInt("roleId");
				// Users whose roleId matches no role are left out. A user node's pid is its role
				// id.
				if (roleNodes.containsKey(roleId)) {
					addChild(roleNodes.get(roleId), newNode(rs.getInt("id"), roleId, rs.getString("username"), DataCategoryTree.OrgTree_type_user));
				}
			}
			rs.close();
			stmt.close();

			// user groups and their users
			Map<Integer, DataCategoryTree> groupNodes = new HashMap<Integer, DataCategoryTree>();
			stmt = conn.prepareStatement("select id,name from t_group order by id");
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Groups are always top nodes with pid 0, appended after organisations and
				// unattached roles.
				DataCategoryTree node = newNode(rs.getInt("id"), 0, rs.getString("name"), DataCategoryTree.OrgTree_type_group);
				node.setTop(true);
				groupNodes.put(node.getId(), node);
				roots.add(node);
			}
			rs.close();
			stmt.close();

			stmt = conn.prepareStatement("select id,username,groupIds from t_user where groupIds is not null order by id");
			rs = stmt.executeQuery();
			while (rs.next()) {
				// groupIds is a comma list, e.g. "3, 7,x" gives 3, 7 and 0. A user listed in
				// several groups gets a separate node under each.
				for (String g : rs.getString("groupIds").split(",")) {
					int gid = g.trim().matches("\\d+") ? Integer.valueOf(g.trim()) : 0;
					if (groupNodes.containsKey(gid)) {
						addChild(groupNodes.get(gid), newNode(rs.getInt("id"), gid, rs.getString("username"), DataCategoryTree.OrgTree_type_user));
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			// Only the last statement and result set are left open here; the earlier ones were
			// closed in turn.
			closeAll(conn, stmt, rs);
		}
		return roots;
	}

	/**
	 * Children start as an empty list, so addChild can append without a null check.
	 */
	private static DataCategoryTree newNode(int id, int pid, String name, String nodeType) {
		DataCategoryTree node = new DataCategoryTree();
		node.setId(id);
		node.setPid(pid);
		node.setName(name);
		node.setNodeType(nodeType);
		node.setIcon(node.icon());
		node.setChildren(new LinkedList<DataCategoryTree>());
		return node;
	}

	private static void addChild(DataCategoryTree parent, DataCategoryTree child) {
		parent.getChildren().add(child);
		parent.setIsParent(true);
	}

	private static List<OrgInfo> select(String sql, Integer param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			if (param != null) {
				stmt.setInt(1, param);
			}
			rs = stmt.executeQuery();
			List<OrgInfo> list = new LinkedList<OrgInfo>();
			while (rs.next()) {
				OrgInfo info = new OrgInfo();
				info.setId(rs.getInt("id"));
				info.setPid(rs.getInt("pid"));
				info.setName(rs.getString("name"));
				info.setFullName(rs.getString("fullName"));
				info.setNodeId(rs.getInt("nodeId"));
				info.setCreateAccount(rs.getString("createAccount"));
				info.setUpdateAccount(rs.getString("updateAccount"));
				list.add(info);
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
