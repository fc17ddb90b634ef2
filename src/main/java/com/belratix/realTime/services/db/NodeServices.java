/*
 * Reads and writes rows of the t_node table through static JDBC methods. Each data method opens
 * its own connection from C3p0.getInstance(), runs one prepared statement, and releases the
 * connection, statement and result set through closeAll in a finally block, so the release happens
 * on return and on throw. Queries map the selected columns onto NodeInfo beans, and paging fills a
 * PagerModel with one page and a total that uses the same filters. Insert, update and delete
 * append the executed SQL and row count to a LogInfo, write it with LogUtils, and pass the
 * affected node to Bootstrap2. Failures are either rethrown, as ServletException or SQLException,
 * or printed and turned into null or false, depending on the method.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.db.bean.ServerInfo;
import com.belratix.realTime.services.socket.node2.Bootstrap2;
import com.belratix.realTime.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Every member is static, and closeAll is reached through the CommonServices superclass; callers
 * never create an instance.
 */
public class NodeServices extends CommonServices {
	static Logger logger = Logger.getLogger(NodeServices.class);
	private static PreparedStatement stmt;

	/**
	 * The Error thrown here does not match the ArithmeticException catch, so only the finally
	 * block runs and prints its line before the Error leaves main.
	 */
	public static void main(String[] args) {
		try {
			throw new Error("error");
		} catch (ArithmeticException e) {
			e.printStackTrace();
		} finally {
			System.out.println("finally");
		}
	}

	/**
	 * 查询所有node
	 * 
	 * @return
	 * @throws SQLException
	 */
	public static List<NodeInfo> selectNodeId() throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The 1=1 clause carries no filter here, so every t_node row is returned, with no paging
		// and no ORDER BY.
		String sql = "select * from t_node f where 1=1";
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			// Only id is filled in. Any failure is thrown to the caller as an SQLException.
			List<NodeInfo> nodeList = new LinkedList<NodeInfo>();
			while (rs.next()) {
				NodeInfo info = new NodeInfo();
				info.setId(rs.getInt("id"));
				nodeList.add(info);
			}

			return nodeList;
		} catch (Exception e) {
			e.printStackTrace();
			// A non-SQL exception, for example a runtime failure while getting the connection, is
			// wrapped in a new SQLException so the declared throws clause holds; an SQLException
			// passes through unchanged.
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据服务器查询指定类型的节点信息 nodeType String 节点类型
	 * @param serverID int 某一台服务器的id
	 * @return
	 * @throws SQLException
	 */
	public static NodeInfo selectByServerId(int serverID, String nodeType) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		StringBuilder sql = new StringBuilder("select * from t_node f where serverID=? ");
		// The type filter is added only for a non-blank nodeType, and the same test below decides
		// whether parameter 2 is bound; both checks must stay in step or the placeholder count and
		// the bound parameters differ.
		if (StringUtils.isNotBlank(nodeType)) {
			sql.append("and `type`=?");
		}
		try {
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, serverID);
			if (StringUtils.isNotBlank(nodeType)) {
				stmt.setString(2, nodeType);
			}
			rs = stmt.executeQuery();
			// Only the first matching row is read, so with several nodes of one type on a server
			// the rest are ignored; null means none matched, and only id, cpuResources and
			// memoryResources are filled.
			if (rs.next() == false) {
				return null;
			}
			NodeInfo info = new NodeInfo();
			info.setId(rs.getInt("id"));
			info.setCpuResources(rs.getInt("cpuResources"));
			info.setMemoryResources(rs.getString("memoryResources"));
			return info;
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 查询业务节点列表
	 */
	public static PagerModel selectPagerList(NodeInfo p, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// serverName comes from a scalar subquery on t_server, so a node whose serverID has no
			// server row still appears, with a null serverName.
			StringBuilder sql = new StringBuilder(
					"select t.*,(select name from t_server s where s.id=t.serverID) serverName ");
			sql.append(" from t_node t ");
			sql.append(" where 1=1 ");
			if (StringUtils.isNotBlank(p.getName())) {
				sql.append(" and name like ? ");
			}
			if (StringUtils.isNotBlank(p.getType())) {
				sql.append(" and type=? ");
			}
			// The placeholder order is optional name, optional type, then offset and page size for
			// the limit offset,count form, and the binding below follows exactly that order.
			sql.append("ORDER BY TYPE limit ?,? ");

			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());

			// paramIndex advances only for the filters that were appended. Example: name "abc"
			// with a blank type binds 1="%abc%", 2=offset and 3=pageSize; with both filters blank,
			// offset and page size take 1 and 2.
			int paramIndex = 0;
			if (StringUtils.isNotBlank(p.getName())) {
				paramIndex++;
				// The name is wrapped in % on both sides, so it matches anywhere in the node name;
				// a % or _ typed inside the name still acts as a LIKE wildcard.
				stmt.setString(paramIndex, new StringBuilder("%").append(p.getName()).append("%").toString());
			}
			if (StringUtils.isNotBlank(p.getType())) {
				paramIndex++;
				stmt.setString(paramIndex, p.getType());
			}

			paramIndex++;
			stmt.setInt(paramIndex, pm.getOffset());
			paramIndex++;
			stmt.setInt(paramIndex, pm.getPageSize());

			rs = stmt.executeQuery();
			List<NodeInfo> list = new LinkedList<NodeInfo>();
			while (rs.next()) {
				NodeInfo info = new NodeInfo();
				info.setId(rs.getInt("id"));
				info.setServerID(rs.getInt("serverID"));
				info.setType(rs.getString("type"));
				info.setName(rs.getString("name"));
				info.setIp(rs.getString("ip"));
				info.setPort(rs.getInt("port"));
				info.setStatus(rs.getString("status"));
				info.setStartStopStatus(rs.getString("startStopStatus"));
				// Each row triggers two further lookups by node id, the "online" flow count and
				// the trigger count, so flowNum and triggerNum on this page come from those
				// services and not from the stored flowNum column.
				info.setFlowNum(FlowServices.getCountByNodeId(rs.getInt("id"), "online"));
				info.setTriggerNum(TriggerServices.selectCountByNodeId(rs.getInt("id")));
				info.setCreatetime(rs.getString("createtime"));
				// statusText is set to the raw status value.
				info.setStatusText(info.getStatus());
				info.setServerName(rs.getString("serverName"));
				info.setSshPort(rs.getInt("sshPort"));

				list.add(info);
			}
			pm.setList(list);
			// The total comes from a separate count query that applies the same filters, and cacl
			// is called only after both the list and the total have been set on pm.
			pm.setTotal(selectPagerListCount(p));
			pm.cacl();

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception raised in the try block reaches the caller as a ServletException; pm
			// is returned only when everything succeeded.
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
		return pm;
	}

	/**
	 * 查询节点总数
	 * 
	 * @param p
	 * @return
	 * @throws ServletException
	 */
	public static int selectPagerListCount(NodeInfo p) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The count applies the same name and type filters as the paged list.
			StringBuilder sql = new StringBuilder("select count(*) c");
			sql.append(" from t_node t ");
			sql.append(" where 1=1 ");
			if (StringUtils.isNotBlank(p.getName())) {
				sql.append(" and name like ? ");
			}
			if (StringUtils.isNotBlank(p.getType())) {
				sql.append(" and type=? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(p.getName())) {
				// Pre-increment gives the name index 1, and the type index 1 or 2, matching the
				// order in which the clauses were appended.
				stmt.setString(++paramIndex, new StringBuilder("%").append(p.getName()).append("%").toString());
			}
			if (StringUtils.isNotBlank(p.getType())) {
				stmt.setString(++paramIndex, p.getType());
			}
			rs = stmt.executeQuery();
			// count(*) without GROUP BY returns one row even when nothing matches, so this 0
			// branch only guards an empty result set.
			if (rs.next() == false) {
				return 0;
			}

			return rs.getInt("c");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	public static int selectCount() throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select count(*) c");
			sql.append(" from t_node t ");
			// Only rows of type 'node' are counted, whereas selectCount(serverID) counts nodes of
			// every type on one server.
			sql.append(" where 1=1 and `type`='node'");

			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			rs = stmt.executeQuery();
			if (rs.next() == false) {
				return 0;
			}
			return rs.getInt("c");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}

	}
	public static int selectCount(int serverID) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select count(*) c");
			sql.append(" from t_node t ");
			// Counts the nodes of every type that belong to the given server.
			sql.append(" where 1=1 and serverID=?");

			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, serverID);
			rs = stmt.executeQuery();
			if (rs.next() == false) {
				return 0;
			}
			return rs.getInt("c");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
		
	}

	public static int selectSuccessNodeCount() throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select count(*) c");
			sql.append(" from t_node t ");
			// A row is counted only when both conditions hold: status is exactly 'success' and
			// type is 'node'.
			sql.append(" where status='success' and `type`='node'");

			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			rs = stmt.executeQuery();
			if (rs.next() == false) {
				return 0;
			}
			return rs.getInt("c");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}

	}

	/**
	 * 插入节点信息
	 * @param info
	 * @param logInfo
	 * @throws ServletException
	 */
	public static boolean insert(NodeInfo info, LogInfo logInfo) throws ServletException {
		logger.error(new StringBuilder().append("insert...").append(info).toString());
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0, count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"insert into t_node (serverID,`type`,name,ip,`port`,`key`,`status`,flowNum,createtime,createAccount,sshPort,startStopStatus,cpuResources,memoryResources)");
			// createtime is filled by the database's now(), so the 14 listed columns take 13
			// placeholders, and the thirteen bindings below must follow the column list in order.
			sql.append(" values (?,?,?,?,?,?,?,?,now(),?,?,?,?,?)");

			logger.error(new StringBuilder().append("sql=").append(sql).toString());
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(++i, info.getServerID());
			stmt.setString(++i, info.getType());
			stmt.setString(++i, info.getName());
			stmt.setString(++i, info.getIp());
			stmt.setInt(++i, info.getPort());
			stmt.setString(++i, info.getKey());
			stmt.setString(++i, info.getStatus());
			stmt.setInt(++i, info.getFlowNum());
			stmt.setString(++i, info.getCreateAccount());
			stmt.setInt(++i, info.getSshPort());
			// Every new node starts with startStopStatus set to the literal "stoped", whatever
			// value the bean holds.
			stmt.setString(++i, "stoped");
			stmt.setInt(++i, info.getCpuResources());
			stmt.setString(++i, info.getMemoryResources());

			count = stmt.executeUpdate();
			logger.error(new StringBuilder().append("count = ").append(count).toString());

			// The statement text and row count are appended to whatever sql the LogInfo already
			// holds; String.valueOf turns a null prior value into the text "null" at the front.
			logInfo.setSql(new StringBuilder(String.valueOf(logInfo.getSql())).append(sql.toString()).append(" count=").append(count)
					.append(";").toString());
			// The success entry is written as soon as executeUpdate returns, before the row count
			// and the generated key are checked.
			logInfo.setStatus(true);
			LogUtils.write(logInfo);
			if (count == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) { // 将生成的id赋值到info
					int autoId = rs.getInt(1);
					// The generated id is stored on info before Bootstrap2 sees it, so removeNode
					// and then offerNode both receive the node with its new id.
					info.setId(autoId);

					Bootstrap2.removeNode(info);
					Bootstrap2.offerNode(info);

					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
		// Reached when the insert did not report exactly one row or no generated key came back, so
		// the method either returns true or throws and never returns false.
		throw new ServletException("新增节点失败！");
	}

	public static boolean update(NodeInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_node ");
			sql.append("set serverID=?,`type`=?,name=?,`ip`=?,`port`=?,`key`=?,`status`=?,");
			// Eleven set values plus the id make twelve placeholders, bound in that order with id
			// last; startStopStatus, flowNum and the create fields are left untouched, and
			// updatetime comes from now().
			sql.append("updatetime=now(),updateAccount=?,sshPort=?,cpuResources=?,memoryResources=? where id=?");

			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(++i, info.getServerID());
			stmt.setString(++i, info.getType());
			stmt.setString(++i, info.getName());
			stmt.setString(++i, info.getIp());
			stmt.setInt(++i, info.getPort());
			stmt.setString(++i, info.getKey());
			stmt.setString(++i, info.getStatus());
			stmt.setString(++i, info.getUpdateAccount());
			stmt.setInt(++i, info.getSshPort());
			stmt.setInt(++i, info.getCpuResources());
			stmt.setString(++i, info.getMemoryResources());
			stmt.setInt(++i, info.getId());

			int count = stmt.executeUpdate();
			logInfo.setSql(new StringBuilder(String.valueOf(logInfo.getSql())).append(sql.toString()).append(" count=").append(count)
					.append(";").toString());
			logInfo.setStatus(true);
			LogUtils.write(logInfo);
			// Only exactly one changed row counts as success; an unknown id gives count 0 and ends
			// in the ServletException after the finally block, with the log entry already written.
			if (count == 1) {
				Bootstrap2.removeNode(info);
				Bootstrap2.offerNode(info);

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
		// The method therefore returns true or throws; it never returns false.
		throw new ServletException("修改节点失败！");
	}

	/**
	 * 根据id查询节点信息
	 * 
	 * @param id
	 * @return
	 * @throws ServletException
	 */
	public static NodeInfo selectById(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_node t where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			NodeInfo info = new NodeInfo();
			rs = stmt.executeQuery();
			// null means no node has this id; otherwise the stored configuration, including key
			// and startStopStatus, is copied, but not createAccount or the success and failure
			// totals.
			if (rs.next() == false) {
				return null;
			}
			info.setId(rs.getInt("id"));
			info.setServerID(rs.getInt("serverID"));
			info.setType(rs.getString("type"));
			info.setName(rs.getString("name"));
			info.setIp(rs.getString("ip"));
			info.setPort(rs.getInt("port"));
			info.setKey(rs.getString("key"));
			info.setStatus(rs.getString("status"));
			info.setStartStopStatus(rs.getString("startStopStatus"));
			info.setFlowNum(rs.getInt("flowNum"));
			info.setCreatetime(rs.getString("createtime"));
			info.setSshPort(rs.getInt("sshPort"));
			info.setCpuResources(rs.getInt("cpuResources"));
			info.setMemoryResources(rs.getString("memoryResources"));

			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据服务器id和类型(es)查询节点信息
	 * 
	 * @param id
	 * @return
	 * @throws ServletException
	 */
	public static NodeInfo selectByTypeAndSeverId(int id, String type) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_node t where type=? and serverID=?");
			stmt = conn.prepareStatement(sql.toString());
			// Despite its name, the int argument id is the server id and is bound to serverID,
			// while type fills the first placeholder; only the first matching row is returned.
			stmt.setString(1, type);
			stmt.setInt(2, id);
			NodeInfo info = new NodeInfo();
			rs = stmt.executeQuery();
			if (rs.next() == false) {
				return null;
			}
			info.setId(rs.getInt("id"));
			info.setServerID(rs.getInt("serverID"));
			info.setType(rs.getString("type"));
			info.setName(rs.getString("name"));
			info.setIp(rs.getString("ip"));
			info.setPort(rs.getInt("port"));
			info.setKey(rs.getString("key"));
			info.setStatus(rs.getString("status"));
			info.setStartStopStatus(rs.getString("startStopStatus"));
			info.setFlowNum(rs.getInt("flowNum"));
			info.setCreatetime(rs.getString("createtime"));
			info.setSshPort(rs.getInt("sshPort"));
			info.setCpuResources(rs.getInt("cpuResources"));
			info.setMemoryResources(rs.getString("memoryResources"));

			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据ip查询节点信息
	 * 
	 * @param ip
	 * @return
	 */
	public static NodeInfo selectByIp(String ip) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_node ana where ip=? ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ip);
			NodeInfo info = new NodeInfo();
			rs = stmt.executeQuery();
			// Only the first row with this ip is read; this mapping fills successTotal and
			// faildTotal but not key, sshPort, createtime or the resource columns.
			if (rs.next() == false) {
				return null;
			}
			info.setId(rs.getInt("id"));
			info.setServerID(rs.getInt("serverID"));
			info.setStatus(rs.getString("status"));
			info.setStartStopStatus(rs.getString("startStopStatus"));
			info.setType(rs.getString("type"));
			info.setName(rs.getString("name"));
			info.setIp(rs.getString("ip"));
			info.setPort(rs.getInt("port"));
			info.setFlowNum(rs.getInt("flowNum"));
			info.setSuccessTotal(rs.getInt("successTotal"));
			info.setFaildTotal(rs.getInt("faildTotal"));

			return info;
		} catch (Exception e) {
			e.printStackTrace();
			// Errors are printed and swallowed, so a null result can mean either that no node
			// matched or that the query failed.
			return null;
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 查询全部业务节点
	 * 
	 * @return
	 */
	public static List<NodeInfo> selectList(String nodeType) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_node ana where 1=1 ");
			// A blank or null nodeType leaves the filter out, so nodes of every type are returned.
			if (StringUtils.isNotBlank(nodeType)) {
				sql.append(" and `type`=?");
			}
			sql.append(" ORDER BY id ASC");
			stmt = conn.prepareStatement(sql.toString());
			if (StringUtils.isNotBlank(nodeType)) {
				stmt.setString(1, nodeType);
			}
			List<NodeInfo> list = new LinkedList<NodeInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				NodeInfo info = new NodeInfo();
				info.setId(rs.getInt("id"));
				info.setServerID(rs.getInt("serverID"));
				info.setStatus(rs.getString("status"));
				info.setStartStopStatus(rs.getString("startStopStatus"));
				info.setType(rs.getString("type"));
				info.setName(rs.getString("name"));
				info.setIp(rs.getString("ip"));
				info.setPort(rs.getInt("port"));
				info.setFlowNum(rs.getInt("flowNum"));
				info.setSuccessTotal(rs.getInt("successTotal"));
				info.setFaildTotal(rs.getInt("faildTotal"));

				list.add(info);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed query returns null while no matching rows give an empty list, so callers
			// need to check for null separately.
			return null;
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * 查询某组织所属的节点
	 * 
	 * @return
	 */
	public static List<NodeInfo> selectListByOrgId(String nodeType,String orgId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// The node is picked through the nodeId stored on the t_org row; if that subquery
			// yields more than one row the database rejects the query, and this method returns
			// null through the catch below.
			StringBuilder sql = new StringBuilder("select * from t_node ana where id=(select nodeId from t_org o where o.id=? ) ");
			if (StringUtils.isNotBlank(nodeType)) {
				sql.append(" and `type`=?");
			}
			sql.append(" ORDER BY id ASC");
			stmt = conn.prepareStatement(sql.toString());
			// orgId is bound first, as a string, because its placeholder comes before the optional
			// type filter.
			stmt.setString(1, orgId);
			if (StringUtils.isNotBlank(nodeType)) {
				stmt.setString(2, nodeType);
			}
			List<NodeInfo> list = new LinkedList<NodeInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				NodeInfo info = new NodeInfo();
				info.setId(rs.getInt("id"));
				info.setServerID(rs.getInt("serverID"));
				info.setStatus(rs.getString("status"));
				info.setStartStopStatus(rs.getString("startStopStatus"));
				info.setType(rs.getString("type"));
				info.setName(rs.getString("name"));
				info.setIp(rs.getString("ip"));
				info.setPort(rs.getInt("port"));
				info.setFlowNum(rs.getInt("flowNum"));
				info.setSuccessTotal(rs.getInt("successTotal"));
				info.setFaildTotal(rs.getInt("faildTotal"));
				
				list.add(info);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	public static String selectListToJson(String nodeType) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select serverID from t_node ana where 1=1 ");
			if (StringUtils.isNotBlank(nodeType)) {
				sql.append(" and `type`=?");
			}
			sql.append(" ORDER BY id ASC");
			stmt = conn.prepareStatement(sql.toString());
			if (StringUtils.isNotBlank(nodeType)) {
				stmt.setString(1, nodeType);
			}
			rs = stmt.executeQuery();
			// Builds plain comma-separated text of serverID values: rows with serverID 3, 5 and 7
			// give "3,5,7", and no rows give an empty string.
			String listString = "";
			while (rs.next()) {
				// A comma is added only once the text is non-blank, so none comes before the first
				// value.
				if (StringUtils.isNotBlank(listString)) {
					listString = new StringBuilder(listString).append(",").toString();
				}
				listString = new StringBuilder(listString).append(rs.getInt("serverID")).toString();
			}
			return listString;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	public static String selectListToJson01(String nodeType) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select name from t_node ana where 1=1 ");
			if (StringUtils.isNotBlank(nodeType)) {
				sql.append(" and `type`=?");
			}
			sql.append(" ORDER BY id ASC");
			stmt = conn.prepareStatement(sql.toString());
			if (StringUtils.isNotBlank(nodeType)) {
				stmt.setString(1, nodeType);
			}
			rs = stmt.executeQuery();
			String listString = "";
			while (rs.next()) {
				if (StringUtils.isNotBlank(listString)) {
					listString = new StringBuilder(listString).append(",").toString();
				}
				// Names are joined the same way; a null name is appended as the text "null" by
				// StringBuilder.
				listString = new StringBuilder(listString).append(rs.getString("name")).toString();
			}
			return listString;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	public static String selectListToJson02(String nodeType) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select port from t_node ana where 1=1 ");
			if (StringUtils.isNotBlank(nodeType)) {
				sql.append(" and `type`=?");
			}
			sql.append(" ORDER BY id ASC");
			stmt = conn.prepareStatement(sql.toString());
			if (StringUtils.isNotBlank(nodeType)) {
				stmt.setString(1, nodeType);
			}
			rs = stmt.executeQuery();
			String listString = "";
			while (rs.next()) {
				if (StringUtils.isNotBlank(listString)) {
					listString = new StringBuilder(listString).append(",").toString();
				}
				// Ports are joined in id order in the same way, so ports 8080 and 9200 give
				// "8080,9200".
				listString = new StringBuilder(listString).append(rs.getInt("port")).toString();
			}
			return listString;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 查询节点列表，不带status
	 * 
	 * @return
	 */
	public static List<NodeInfo> selectList_add() {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Only rows whose status is still NULL are returned, and only id, type, name, ip, port
			// and flowNum are mapped.
			StringBuilder sql = new StringBuilder("select * from t_node ana where 1=1 and status is null");
			stmt = conn.prepareStatement(sql.toString());
			List<NodeInfo> list = new LinkedList<NodeInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				NodeInfo info = new NodeInfo();
				info.setId(rs.getInt("id"));
				info.setType(rs.getString("type"));
				info.setName(rs.getString("name"));
				info.setIp(rs.getString("ip"));
				info.setPort(rs.getInt("port"));
				info.setFlowNum(rs.getInt("flowNum"));
				list.add(info);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 删除节点信息
	 * @param id int 节点id
	 * @param createUid int 操作用户id
	 * @param logInfo
	 * @return
	 * @throws ServletException
	 */
	public static int deleteById(int id, int createUid, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Both reference checks run before any connection is opened. A node with flows returns -1
		// and one with triggers returns -2, each after writing a failed log entry whose message
		// goes into http_message, and nothing is deleted.
		int flowCount = FlowServices.selectCountByNodeId(id);
		logger.info(new StringBuilder().append("flowCount=").append(flowCount).toString());
		// 判断该结点是否已经存在于流程中
		if (flowCount > 0) {
			String message = "删除服务失败！请先取消部署在此服务上的流程！";
			logger.info(message);
			
			logInfo.setStatus(false);
			logInfo.setHttp_message(message);
			LogUtils.write(logInfo);
			return -1;
		}
		
		//判断该节点是否是部署实时监控告警
		int trigerCount = TriggerServices.selectCountByNodeId(id);
		if(trigerCount>0){
			String message = "删除服务失败！该节点上部署有监控告警！";
			logger.info(message);
			
			logInfo.setStatus(false);
			logInfo.setHttp_message(message);
			LogUtils.write(logInfo);
			return -2;
		}
		try {
			conn = C3p0.getInstance().getConnection();

			String sql = "delete from t_node where id = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, id);
			int sql_update = stmt.executeUpdate();

			// 记录日志信息
			String oldSql = logInfo.getSql();
			// The delete statement and its row count are appended to the prior sql before the
			// zero-row check, so the failure path logs them as well.
			logInfo.setSql(new StringBuilder(String.valueOf(oldSql)).append(sql).append(" count=").append(sql_update).append(";")
					.toString());
			// An SQLException is thrown so the handler below writes the failed log entry carrying
			// the updated sql and wraps it for the caller.
			if (sql_update <= 0) {
				throw new SQLException("删除失败！");
			}
			logInfo.setStatus(true);
			LogUtils.write(logInfo);

			NodeInfo nodeInfo = new NodeInfo();
			nodeInfo.setId(id);
			nodeInfo.setType("node");
			// Bootstrap2 is given a bean carrying only the id and the type "node", whatever type
			// the deleted row had.
			Bootstrap2.removeNode(nodeInfo);

			return sql_update;
		} catch (SQLException e) {
			// 记录日志
			logInfo.setStatus(false);
			// Only SQLException is handled here; the failed entry keeps the sql text appended
			// above when the failure came after executeUpdate.
			LogUtils.write(logInfo);
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 保存某节点当前的状态
	 */
	public static void updateStatus(NodeInfo info) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// update t_node
			StringBuilder sql = new StringBuilder("update t_node set ");
			sql.append("`status`=? ");
			sql.append("where id=?");

			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getStatus());
			stmt.setInt(++i, info.getId());
			int nn = stmt.executeUpdate();
			// A row count other than 1, such as 0 for an unknown id, is only logged at error
			// level, and the caller is not told.
			if (nn != 1) {
				logger.error(new StringBuilder().append("update failed!,").append("nn=").append(nn).append(",nodeInfo=")
						.append(info).toString());
			}
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so updateStatus gives the caller no sign of
			// failure.
			e.printStackTrace();
			return;
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 保存某节点的成功总数
	 */
	public static void updateSuccessTotal(NodeInfo info) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// update t_node
			StringBuilder sql = new StringBuilder("update t_node set ");
			sql.append("successTotal=? ");
			sql.append("where id=?");

			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			// The bean's total replaces the stored value; nothing is added to what the row already
			// held.
			stmt.setInt(++i, info.getSuccessTotal());
			stmt.setInt(++i, info.getId());
			System.out.println("+++++++++++++++++" + sql);
			// The row count is not checked, so an unknown id passes silently, as does any
			// exception caught below.
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 保存某节点的失败总数
	 */
	public static void updateFailTotal(NodeInfo info) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// update t_node
			StringBuilder sql = new StringBuilder("update t_node set ");
			sql.append("faildTotal=? ");
			sql.append("where id=?");

			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			// faildTotal is replaced by the bean's value in the same way; both a zero row count
			// and an exception are silent.
			stmt.setInt(++i, info.getFaildTotal());
			stmt.setInt(++i, info.getId());
			System.out.println("+++++++++++++++++" + sql);
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 保存某节点当前的流程的数量
	 */
	public static void updateFlowCount(NodeInfo info, LogInfo logInfo) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// update t_node
			StringBuilder sql = new StringBuilder("update t_node set ");
			sql.append("`flowNum`=? ");
			sql.append("where id=?");

			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(++i, info.getFlowNum());
			stmt.setInt(++i, info.getId());
			int count = stmt.executeUpdate();
			// This text is built only for the log, since the executed statement uses bound
			// parameters; MessageFormat formats numbers with the default locale, so in an English
			// locale an id of 12345 appears as 12,345.
			String msql = MessageFormat.format("update t_node set `flowNum`={0} where id={1}", info.getFlowNum(),
					info.getId());

			// 日志信息
			logInfo.setStatus(count == 1);
			// The log status records whether exactly one row changed, and the logged sql replaces
			// any earlier text in logInfo instead of being appended to it.
			logInfo.setSql(new StringBuilder(msql).append(" count=").append(count).append(";").toString());
			LogUtils.write(logInfo);
		} catch (Exception e) {
			// If the update throws, no log entry is written at all.
			e.printStackTrace();
			return;
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	public static NodeInfo selectExistPort(String port, String serverId) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean flag = false;
		try {
			conn = C3p0.getInstance().getConnection();
			// Only the first row returned for this server and port is read.
			StringBuilder sql = new StringBuilder("select id,port from t_node where serverID=? and port=?");
			stmt = conn.prepareStatement(sql.toString());
			// Both serverId and port are bound as strings, so any conversion to the column types
			// is left to the database.
			stmt.setString(1, serverId);
			stmt.setString(2, port);
			rs = stmt.executeQuery();
			NodeInfo info = new NodeInfo();
			if (rs.next() == false) {
				// Returns null when no node on the server uses this port. Otherwise the result
				// carries the first matching row's id.
				return null;
			} else {
				if (port.equals(rs.getString("port")))
					flag = true;
				info.setId(rs.getInt("id"));
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 保存某节点当前的启动/停止状态
	 */
	public static boolean updateStartStopStatus(NodeInfo info) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_node set ");
			sql.append("`startStopStatus`=? ");
			sql.append("where id=?");

			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getStartStopStatus());
			stmt.setInt(++i, info.getId());
			int count = stmt.executeUpdate();
			// A row count other than 1 raises a RuntimeException that the catch below turns into
			// false, so true means exactly one row was updated.
			if (count != 1) {
				throw new RuntimeException(
						new StringBuilder().append("updateStartStopStatus error info = ").append(info.toString())
								.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeAll(conn, stmt, rs);
		}
		return true;
	}

	public static NodeInfo selectExistByName(String name) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_node where name=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, name);
			rs = stmt.executeQuery();
			NodeInfo info = new NodeInfo();
			// Only the first row with this exact name is read, and only its id is set; null means
			// no node has this name.
			if (rs.next() == false) {
				return null;
			}
			info.setId(rs.getInt("id"));
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	public static ServerInfo selectExistByPort(int id, String port) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// This check runs against t_server, not t_node: it looks for the server with this id
			// whose communicatePort equals port, and it returns a ServerInfo that carries only the
			// id.
			StringBuilder sql = new StringBuilder("select * from t_server where id=? and communicatePort=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			stmt.setString(2, port);
			rs = stmt.executeQuery();
			ServerInfo info = new ServerInfo();
			if (rs.next() == false) {
				return null;
			}
			info.setId(rs.getInt("id"));
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	public static NodeInfo selectExistByNodePort(int id, String port) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// This is the same lookup as selectExistPort, but with an int server id; it returns
			// the first matching node's id, or null when no node matches.
			StringBuilder sql = new StringBuilder("select * from t_node where serverID=? and port=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			stmt.setString(2, port);
			rs = stmt.executeQuery();
			NodeInfo info = new NodeInfo();
			if (rs.next() == false) {
				return null;
			}
			info.setId(rs.getInt("id"));
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 查询node节点的总资源数
	 * @return
	 * @throws ServletException
	 */
	public static NodeInfo selectCpuMemorySum() throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// SUM without GROUP BY always yields one row; when there are no node-type rows both
			// sums are NULL, and getInt reads them as 0.
			StringBuilder sql = new StringBuilder("SELECT SUM(cpuResources) as cpus,SUM(memoryResources) as memorys FROM `t_node` WHERE `type`='node'");
			stmt = conn.prepareStatement(sql.toString());
			rs = stmt.executeQuery();
			NodeInfo info = new NodeInfo();
			if (rs.next() == false) {
				return null;
			}
			info.set_cpuResources(rs.getInt("cpus")); 
			// memoryResources, which this class writes as a string, is summed by the database and
			// read back as an int through the underscore-prefixed setters.
			info.set_memoryResources(rs.getInt("memorys")); 
			logger.info(new StringBuilder().append("selectCpuMemorySum == ").append(info).toString());
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

	public static List<NodeInfo> selectEsNodes() throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Only elasticsearch-type rows whose startStopStatus is exactly 'started' are
			// returned, with id, ip and port set; no match gives an empty list, and a failure
			// becomes a ServletException.
			StringBuilder sql = new StringBuilder("SELECT * FROM t_node where type='elasticsearch' and startStopStatus='started'");
			stmt = conn.prepareStatement(sql.toString());
			rs = stmt.executeQuery();
			List<NodeInfo> nodes = new LinkedList<NodeInfo>();
			while (rs.next()) {
				NodeInfo info = new NodeInfo();
				info.setId(rs.getInt("id"));
				info.setIp(rs.getString("ip"));
				info.setPort(rs.getInt("port"));
				nodes.add(info);
			}
			return nodes;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			NodeServices.closeAll(conn, stmt, rs);
		}
	}

}
