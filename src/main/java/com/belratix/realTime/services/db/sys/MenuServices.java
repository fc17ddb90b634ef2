/*
 * Reads and writes the menu table over pooled JDBC connections, each call getting its own
 * connection and releasing it through the inherited closeAll in a finally block. The private
 * select turns rows into MenuInfo objects. selectList puts them in depth-first order, and both
 * deleteMenu (which expands descendants) and tree (which nests JSON) build on that list. The write
 * methods append their SQL and affected-row count to the LogInfo they are given and set its status
 * from whether the expected rows changed. Any SQLException is printed and rethrown wrapped in a
 * ServletException.
 */
package com.belratix.realTime.services.db.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.C3p0;
import com.belratix.realTime.services.db.CommonServices;
import com.belratix.realTime.services.db.bean.sys.MenuInfo;
import com.belratix.realTime.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static data access for t_menu, the module/page/button tree that role privileges (t_privilege)
 * point to. insert and update only add their SQL to logInfo; the caller (SysServlet) writes it.
 */
public class MenuServices extends CommonServices {

	static Logger logger = Logger.getLogger(MenuServices.class);

	/**
	 * Inserts a menu node; the generated id is written back into info.
	 */
	public static boolean insert(MenuInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int r = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			String sql = "insert into t_menu (pid,name,url,type,orderNum) values (?,?,?,?,?)";
			// RETURN_GENERATED_KEYS is what lets getGeneratedKeys below return the new
			// auto-increment id.
			stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(1, info.getPid());
			stmt.setString(2, info.getName());
			stmt.setString(3, info.getUrl());
			stmt.setString(4, info.getType());
			stmt.setInt(5, info.getOrderNum());
			r = stmt.executeUpdate();

			// Status is true only for exactly one inserted row. The SQL is appended to whatever
			// logInfo already holds, e.g. "...;insert into t_menu ... count=1;".
			logInfo.setStatus(r == 1);
			logInfo.setSql(logInfo.getSql() + sql + " count=" + r + ";");

			// Keys are read only after a successful insert. If the driver returns no key row, info
			// keeps its previous id.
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
	 * Updates name, url, type and orderNum of menu info.getId() (pid stays).
	 */
	public static boolean update(MenuInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// pid is not in the SET list, so a node cannot be moved to another parent through this
			// method.
			String sql = "update t_menu set name=?,url=?,type=?,orderNum=? where id=?";
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, info.getName());
			stmt.setString(2, info.getUrl());
			stmt.setString(3, info.getType());
			stmt.setInt(4, info.getOrderNum());
			stmt.setInt(5, info.getId());
			int r = stmt.executeUpdate();

			logInfo.setStatus(r == 1);
			logInfo.setSql(logInfo.getSql() + sql + " count=" + r + ";");
			// False when no row has that id, since the count is then 0.
			return r == 1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * Deletes the menus in the comma list ids (with deleteParent also all their descendants) and
	 * the privileges pointing to them.
	 */
	public static boolean deleteMenu(String ids, boolean deleteParent, LogInfo logInfo) throws ServletException {
		// LinkedHashSet keeps the input order and drops duplicates, so each id gets exactly one
		// placeholder below.
		Set<Integer> del = new LinkedHashSet<Integer>();
		for (String s : ids.split(",")) {
			if (StringUtils.isNotBlank(s)) {
				// A non-numeric token throws NumberFormatException, which is not a SQLException
				// and so leaves the method unwrapped.
				del.add(Integer.valueOf(s.trim()));
			}
		}
		if (deleteParent) {
			List<MenuInfo> all = selectList();
			boolean added = true;
			// Repeats passes until one adds nothing. del.add returns false for ids already
			// present, so the loop ends even when pids point back up. Example: deleting "3" with
			// node 5 (pid 3) and node 8 (pid 5) adds 5 and then 8, since selectList puts parents
			// first; the next pass adds nothing.
			while (added) {
				added = false;
				for (MenuInfo m : all) {
					if (del.contains(m.getPid()) && del.add(m.getId())) {
						added = true;
					}
				}
			}
		}
		// An input of only commas or blanks ends here before any connection is opened; it would
		// otherwise produce "in ()".
		if (del.isEmpty()) {
			return false;
		}
		// One placeholder per id, e.g. three ids give "?,?,?". Both statements reuse this string,
		// so both bind the same ids in the same set order.
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < del.size(); i++) {
			in.append(i == 0 ? "?" : ",?");
		}
		String sql = "delete from t_menu where id in (" + in + ")";
		String sql2 = "delete from t_privilege where mid in (" + in + ")";
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			int i = 0;
			for (Integer id : del) {
				stmt.setInt(++i, id);
			}
			int r = stmt.executeUpdate();
			// The first statement is closed here because stmt is reassigned and closeAll only sees
			// the last one.
			stmt.close();

			stmt = conn.prepareStatement(sql2);
			i = 0;
			for (Integer id : del) {
				stmt.setInt(++i, id);
			}
			stmt.executeUpdate();

			// Status depends only on menu rows removed; r > 0 because several rows can go. The
			// privilege count is not kept.
			logInfo.setStatus(r > 0);
			logInfo.setSql(logInfo.getSql() + sql + " count=" + r + ";" + sql2 + ";");
			// This method writes the log itself.
			LogUtils.write(logInfo);
			return r > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, null);
		}
	}

	/**
	 * The menu node with this id, or null.
	 */
	public static MenuInfo selectById(int id) throws ServletException {
		// id selects at most the first row returned.
		List<MenuInfo> list = select("select * from t_menu where id=?", id);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Every menu node in the order of tree(): each node followed by its children, siblings by orderNum then id.
	 */
	public static List<MenuInfo> selectList() throws ServletException {
		// Sorting by orderNum,id here is what gives siblings their order, because addWithChildren
		// visits all in this order.
		List<MenuInfo> all = select("select * from t_menu order by orderNum,id", null);
		Set<Integer> ids = new HashSet<Integer>();
		for (MenuInfo m : all) {
			ids.add(m.getId());
		}
		List<MenuInfo> ordered = new LinkedList<MenuInfo>();
		for (MenuInfo m : all) {
			// Roots are nodes that point to themselves or whose pid matches no row, e.g. pid 0
			// when no row has id 0.
			if (m.getPid() == m.getId() || !ids.contains(m.getPid())) {
				addWithChildren(m, all, ordered);
			}
		}
		return ordered;
	}

	/**
	 * Pre-order walk: the node is appended before its children, and each call rescans the whole
	 * list to find them. The self-parent check stops a node that points to itself from recursing
	 * forever.
	 */
	private static void addWithChildren(MenuInfo node, List<MenuInfo> all, List<MenuInfo> ordered) {
		ordered.add(node);
		for (MenuInfo m : all) {
			if (m.getPid() == node.getId() && m.getId() != node.getId()) {
				addWithChildren(m, all, ordered);
			}
		}
	}

	/**
	 * The menu nodes role roleId has in t_privilege, ordered by orderNum then id.
	 */
	public static List<MenuInfo> selectByRoleId(int roleId) throws ServletException {
		// The result is flat and ordered only by orderNum,id, not in tree order.
		return select("select * from t_menu where id in (select mid from t_privilege where rid=?) order by orderNum,id", roleId);
	}

	/**
	 * A null param binds nothing, for queries without a placeholder.
	 */
	private static List<MenuInfo> select(String sql, Integer param) throws ServletException {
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
			List<MenuInfo> list = new LinkedList<MenuInfo>();
			while (rs.next()) {
				MenuInfo info = new MenuInfo();
				info.setId(rs.getInt("id"));
				info.setPid(rs.getInt("pid"));
				info.setName(rs.getString("name"));
				info.setUrl(rs.getString("url"));
				info.setType(rs.getString("type"));
				info.setOrderNum(rs.getInt("orderNum"));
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

	/**
	 * The whole menu tree for the menu and privilege editors: nested nodes {id, pid, name, url,
	 * nodeType (module|page|button), orderNum, open, checked, isParent, children}; checked is true
	 * for the menus role roleId has (roleId 0: none).
	 */
	public static JSONArray tree(int roleId) throws ServletException {
		List<MenuInfo> all = selectList();
		Set<Integer> granted = new HashSet<Integer>();
		// For roleId 0 or below, granted stays empty and every node gets checked=false.
		if (roleId > 0) {
			for (MenuInfo m : selectByRoleId(roleId)) {
				granted.add(m.getId());
			}
		}
		Map<Integer, JSONObject> nodes = new HashMap<Integer, JSONObject>();
		for (MenuInfo m : all) {
			// The ordered flag makes fastjson keep insertion order, so fields serialize in the
			// order put here.
			JSONObject node = new JSONObject(true);
			node.put("id", m.getId());
			node.put("pid", m.getPid());
			node.put("name", m.getName());
			node.put("url", m.getUrl());
			node.put("nodeType", m.getType());
			node.put("orderNum", m.getOrderNum());
			node.put("open", true);
			node.put("checked", granted.contains(m.getId()));
			// isParent starts false and flips in the second pass when a child attaches.
			node.put("isParent", false);
			node.put("children", new JSONArray());
			nodes.put(m.getId(), node);
		}
		JSONArray roots = new JSONArray();
		// A second pass, so that every parent object already exists whatever the row order.
		// Because all is pre-ordered, each children array keeps orderNum,id order.
		for (MenuInfo m : all) {
			JSONObject node = nodes.get(m.getId());
			JSONObject parent = m.getPid() == m.getId() ? null : nodes.get(m.getPid());
			if (parent == null) {
				roots.add(node);
			} else {
				parent.getJSONArray("children").add(node);
				parent.put("isParent", true);
			}
		}
		return roots;
	}

}
