/*
 * Reads and writes rows of the t_server table through pooled C3p0 connections, and keeps a remote
 * node registry (WebAPI) and the in-process Bootstrap2 node set in step with those rows. Each
 * method opens its own connection and releases it with closeAll in its finally block. insert,
 * update and deleteById each run a manual transaction: they change the row first, then call WebAPI
 * to add or remove the node, and commit only if that call returns true, so a refused remote call
 * leaves the table unchanged. The root password is stored DES-encrypted under the des_key
 * property, readDBServerPwd decrypts it, and LogInfo records get only its MD5.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.darwin.apiservice.api.WebAPI;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.FlowInfo;
import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.db.bean.ServerInfo;
import com.belratix.realTime.services.socket.ClientHandler;
import com.belratix.realTime.services.socket.NodeResponse;
import com.belratix.realTime.services.socket.node2.Bootstrap2;
import com.belratix.realTime.services.socket.node2.Callback2;
import com.belratix.realTime.services.socket.node2.Node2;
import com.belratix.realTime.services.util.MD5;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.DesUtil;
import com.belratix.realTime.utils.HttpRequestor;

import java.io.IOException;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ServerServices extends CommonServices {

	static Logger logger = Logger.getLogger(ServerServices.class);

	public static void main(String[] args) throws Exception {

		SystemProperties.getInstance().load();
		C3p0.getInstance().init();
		if(true){
			ServerInfo info = new ServerInfo();
			info.setName("test111");
			info.setHost("test111");
			info.setRootPwd("test111");
			info.setSshdPort("1");
			info.setStatus("add");
			info.setCommunicatePort(1);
		}
	}

	/**
	 * 分页查询
	 * @param p
	 * @param pm
	 * @return
	 */
	public static PagerModel selectPagerList(ServerInfo p, PagerModel pm)
			throws ServletException 
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			// The 1=1 term lets the optional name filter be appended with a leading and, whether
			// or not it is present.
			StringBuilder sql = new StringBuilder(
					"select * from t_server where 1=1 ");
			if (StringUtils.isNotBlank(p.getName())) {
				sql.append(" and name like ? ");
			}
			// limit ?,? takes the offset first and then the page size, so offset 20 with page size
			// 10 returns rows 21 to 30 in descending id order.
			sql.append("order by id desc limit ?,? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// paramIndex follows the placeholder position: with a name filter the offset and size
			// go to placeholders 2 and 3, without it to 1 and 2.
			int paramIndex = 0;
			// The name is wrapped in % so it matches as a substring, e.g. ab becomes %ab%.
			if (StringUtils.isNotBlank(p.getName())) {
				++paramIndex;
				stmt.setString(paramIndex, new StringBuilder("%").append(p
						.getName()).append("%").toString());
			}
			++paramIndex;
			stmt.setInt(paramIndex, pm.getOffset());
			++paramIndex;
			stmt.setInt(paramIndex, pm.getPageSize());

			logger.error(new StringBuilder("sql.toString()=").append(
					sql.toString()).toString());

			rs = stmt.executeQuery();

			List<ServerInfo> list = new LinkedList<ServerInfo>();
			while (rs.next()) {

				// Page rows leave rootPwd unset, unlike selectById and the other list queries.
				ServerInfo info = new ServerInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setHost(rs.getString("host"));
				info.setSshdPort(rs.getString("sshdPort"));
				info.setCommunicatePort(rs.getInt("communicatePort"));
				info.setStatus(rs.getString("status"));
				list.add(info);
			}
			pm.setList(list);
			// The total comes from a separate count query with the same name filter but no limit,
			// run on another connection.
			pm.setTotal(selectPagerListCount(p));
			pm.cacl();
			return pm;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure, SQL or otherwise, is wrapped in a ServletException, and closeAll still
			// runs in finally.
			throw new ServletException(e);
		}
		finally
		{
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 获得分页查询的总数
	 * 
	 * @param p
	 * @return
	 */
	public static int selectPagerListCount(ServerInfo p)
			throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			/* 拼装查询条件 */

			StringBuilder sql = new StringBuilder(
					"select count(*) c from t_server where 1=1 ");
			// This condition must match the one in selectPagerList, or the total would not
			// describe the filtered pages.
			if (StringUtils.isNotBlank(p.getName())) {
				sql.append("and name like ? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(p.getName())) {
				++paramIndex;
				stmt.setString(paramIndex, new StringBuilder("%").append(p
						.getName()).append("%").toString());
			}

			logger.error(new StringBuilder("sql.toString()=").append(
					sql.toString()).toString());

			rs = stmt.executeQuery();
			// A count query yields one row, so the 0 return covers only an empty result set.
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt("c");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Shares the class lock with update and updateStatus, so these never overlap within one JVM.
	 * Returns key 0 on success, key 1 when no row or generated key results, and key 2 from
	 * throwableMethod on any throwable.
	 */
	public static synchronized  JSONObject insert(ServerInfo info, LogInfo logInfo) throws SQLException 
	{
		JSONObject json = new JSONObject();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try
		{
			conn = C3p0.getInstance().getConnection();
			// Auto-commit is off so the new row stays uncommitted until the remote node is
			// registered.
			conn.setAutoCommit(false);
			StringBuilder sql = new StringBuilder(
					"insert into t_server (" + "name,host,rootPwd,sshdPort,status,communicatePort"
							+ ") values " + "(?,?,?,?,?,?)");
			logger.error(new StringBuilder("sql=").append(sql).toString());
			// RETURN_GENERATED_KEYS lets the auto-increment id be read back after the insert.
			stmt = conn.prepareStatement(sql.toString(),
					Statement.RETURN_GENERATED_KEYS);

			stmt.setString(++i, info.getName());
			stmt.setString(++i, info.getHost());
			// Only the stored column is encrypted; info keeps the plaintext password, which is
			// later passed to WebAPI and the makeTrust request.
			stmt.setString(++i, DesUtil.encrypt(info.getRootPwd(),SystemProperties.getInstance().get("des_key")));
			stmt.setString(++i, info.getSshdPort());
			stmt.setString(++i, info.getStatus());
			stmt.setInt(++i, info.getCommunicatePort());

			int count = stmt.executeUpdate();
			logger.error(new StringBuilder("count = ").append(count)
					.toString());

			logInfo.setSql(sql.toString() + " count=" + count + ";");
			// A count other than 1, or no generated key, falls through to the key 1 result below.
			if (count == 1)
			{
				rs = stmt.getGeneratedKeys();
				logger.error(new StringBuilder("count..11 = ").toString());
				if (rs.next())
				{
					logger.error(new StringBuilder("count..22 = ").toString());
					int autoId = rs.getInt(1);
					info.setId(autoId);
					logger.error("WebAPI.addDarwinNode1....");
					// Integer.valueOf throws NumberFormatException for a non-numeric sshdPort,
					// which lands in the catch block and rolls the insert back.
					boolean r2 = WebAPI.addDarwinNode(info.getHost(), info.getCommunicatePort(), info.getRootPwd(), Integer.valueOf(info.getSshdPort()));
					// The log records the MD5 of the password rather than the password itself.
					logInfo.setSocket_json("WebAPI.addDarwinNode("+info.getHost()+","+info.getCommunicatePort()+","+ MD5.GetMD5Code(info.getRootPwd()) + "," + Integer.valueOf(info.getSshdPort()) + ")");
					logInfo.setSocket_message(r2+"");
					
					logger.error(new StringBuilder("WebAPI.addDarwinNode.r2 = ").append(r2).toString());
					if(r2)
					{
						NodeInfo nodeInfo = new NodeInfo();
						nodeInfo.setId(info.getId());
						nodeInfo.setIp(info.getHost());
						nodeInfo.setPort(info.getCommunicatePort());
						nodeInfo.setType("server");
						
						// The commit happens before offerNode and the makeTrust POST, so an
						// exception from either still leaves the row committed, and the caller
						// gets a key 2 result.
						conn.commit();
						Bootstrap2.offerNode(nodeInfo);
						json.put("key", "0");
						json.put("value", "OK");
						logInfo.setStatus(true);
						
						Map<String ,Object> dataMap = new HashMap<String ,Object>();
						dataMap.put("host", info.getHost());
						dataMap.put("communicatePort", String.valueOf(info.getCommunicatePort()));
						dataMap.put("rootPwd", info.getRootPwd());
						dataMap.put("sshdPort", info.getSshdPort());
						
						// Sends host, both ports and the plaintext root password to the makeTrust
						// endpoint; the response is not examined.
						HttpRequestor.httpRequestorDoPost("/properties?method=makeTrust", dataMap);
						return json;
						
					}
					else
					{
						// Throwing routes a refused registration through the catch block, giving a
						// key 2 result and a rolled-back row.
						throw new RuntimeException(new StringBuilder("r2 = ").append(r2).toString());
					}
					
				}
			}
			// Reached when count is not 1 or no generated key was returned.
			json.put("key", "1");
			json.put("value", "添加失败！");
			logInfo.setStatus(false);
			logInfo.setHttp_message(json.toString());
			
		}
		catch(Throwable e)
		{
			logInfo.setStatus(false);
			logInfo.setError(e);
			e.printStackTrace();
			logger.error("error = ",e);
			// throwableMethod writes a key 2 message into json; the method then returns it instead
			// of rethrowing.
			throwableMethod(json,e);
		}
		finally
		{
			// Rollback runs on every path; after a commit it has no pending work to undo.
			if(conn != null)
			{
				logger.error("conn.rollback()...");
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
			closeAll(conn,stmt,rs);
		}
		return json;
	}

	/**
	 * Turns a throwable into a key 2 result by matching its message: known ssh hostname,
	 * permission and refused-connection texts get fixed Chinese messages, other messages pass
	 * through, and a blank message gives an unknown-error text. Checks run in order, so a message
	 * with both Permission denied and Connection refused gets the permission text.
	 */
	private static void throwableMethod(JSONObject json, Throwable e)
	{
		if(StringUtils.isNotBlank(e.getMessage()))
		{
			String errorMsg = e.getMessage();
			if(errorMsg.contains("ssh: Could not resolve hostname admin: Name or service not known"))
			{
				json.put("key", "2");
				json.put("value", "不能识别的主机，请检查输入！");
			}
			else if(errorMsg.contains("Permission denied"))
			{
				json.put("key", "2");
				json.put("value", "主机或密码输入不正确，请检查输入！");
			}
			else if(errorMsg.contains("Connection refused") && errorMsg.contains("ExitCode:255"))
			{
				json.put("key", "2");
				json.put("value", "端口连接失败，请检查输入！");
			}
			else 
			{
				json.put("key", "2");
				json.put("value", errorMsg);
			}
		}
		else
		{
			json.put("key", "2");
			json.put("value", "未知异常！");
		}
		
	}

	/**
	 * Rewrites a server row and re-registers its node by removing the old one from WebAPI and
	 * Bootstrap2, then adding the new values. Failures inside the try come back as json, while the
	 * lookup before it can still throw.
	 */
	public static synchronized JSONObject update(ServerInfo info, LogInfo logInfo)throws ServletException 
	{
		JSONObject json = new JSONObject();
		logger.error(new StringBuilder("update....info = ").append(info.toString()).toString());
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The current row is read first so the remote delete can target the old host and sshd
		// port; a missing id throws from selectById before any connection is opened here.
		ServerInfo old = selectById(info.getId());
		if(old == null)
		{
			throw new NullPointerException("old is null");
		}
		boolean equals2IsTrue = old.equals2(info);
		try
		{
			conn = C3p0.getInstance().getConnection();
			conn.setAutoCommit(false);
			boolean flg = false;
			StringBuilder sql = new StringBuilder(
					"update t_server set " + "name=?,host=?,sshdPort=?,status=?,communicatePort=? ");
			// A blank password keeps the stored one: the rootPwd column is left out of the SET
			// list and flg stays false.
			if (StringUtils.isNotBlank(info.getRootPwd())) {
				sql.append(",rootPwd=? ");
				flg = true;
			}
			sql.append(" where id=? ");
			logger.error(new StringBuilder("sql===").append(sql).toString());
			String currentPwd = info.getRootPwd();
			// The stored password is decrypted on every call, even when a new one was supplied,
			// and a blank decrypted value throws.
			String rootPwd = readDBServerPwd(info.getId());
			// currentPwd ends up as the new plaintext password if one was given, else the
			// decrypted stored one. It is used for both the remote delete and add, so a changed
			// password is also sent with the delete of the old node.
			if(StringUtils.isBlank(currentPwd))
			{
				info.setRootPwd(rootPwd);
				currentPwd = info.getRootPwd();
			}
			int i = 0;
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, info.getName());
			stmt.setString(++i, info.getHost());
			stmt.setString(++i, info.getSshdPort());
			stmt.setString(++i, info.getStatus());
			stmt.setInt(++i, info.getCommunicatePort());

			// Parameter order must follow the SQL text: with flg true the id goes to placeholder
			// 7, otherwise to 6.
			if (flg) {
				stmt.setString(++i, 
						DesUtil.encrypt(info.getRootPwd(),SystemProperties.getInstance().get("des_key")));
			}
			
			stmt.setInt(++i, info.getId());

			int count = stmt.executeUpdate();

			logInfo.setSql(sql.toString() + " count=" + count + ";");
			// count is 1 only when the id exists; otherwise the RuntimeException below becomes a
			// key 2 result with the text update failed.
			if (count == 1)
			{
				
				logger.error(new StringBuilder("equals2IsTrue = ").append(equals2IsTrue).append(",currentPwd=").append(MD5.GetMD5Code(currentPwd)).append(",old.server=").append(old).toString());
					//先删除
					boolean r = WebAPI.deleteDarwinNode(old.getHost(), currentPwd, Integer.valueOf(old.getSshdPort()));
					logger.error(new StringBuilder("WebAPI.deleteDarwinNode.r = ").append(r).toString());
					logInfo.setSocket_json("WebAPI.deleteDarwinNode("+old.getHost()+","+ MD5.GetMD5Code(currentPwd) + "," + Integer.valueOf(old.getSshdPort()) + ")");
					logInfo.setSocket_message(r+"");
					// The old node leaves Bootstrap2 only after WebAPI confirms the delete; on
					// refusal the row change is rolled back and key 1 returned.
					if(r)
					{
						
						NodeInfo nodeInfo = new NodeInfo();
						nodeInfo.setId(info.getId());
						nodeInfo.setType("server");
						Bootstrap2.removeNode(nodeInfo);
						
					}
					else
					{
						json.put("key", "1");
						json.put("value", "添加失败！原因：删除节点失败！");
						if (conn != null) {
							conn.rollback();
						}
						return json;
					}
					
					//添加
					logger.error(new StringBuilder("WebAPI.addDarwinNode.rootPwd=").append(MD5.GetMD5Code(currentPwd)).toString());
					// If this add fails after a successful delete, the row is rolled back but the
					// node stays removed from WebAPI and Bootstrap2.
					boolean r2 = WebAPI.addDarwinNode(info.getHost(), info.getCommunicatePort(), currentPwd, Integer.valueOf(info.getSshdPort()));
					logger.error(new StringBuilder("WebAPI.addDarwinNode.r2 = ").append(r2).toString());
					// The socket log fields are extended with a | separator so both the delete and
					// the add call are recorded.
					logInfo.setSocket_json(logInfo.getSocket_json() + " | " + "WebAPI.addDarwinNode("+info.getHost()+","+info.getCommunicatePort()+","+ MD5.GetMD5Code(currentPwd) + "," + Integer.valueOf(info.getSshdPort()) + ")");
					logInfo.setSocket_message(logInfo.getSocket_message() + " | " + r2+"");
					if(!r2)
					{
						json.put("key", "1");
						json.put("value", "添加失败！原因：添加节点失败！");
						if (conn != null) {
							conn.rollback();
						}
						return json;
					}
				
				logger.error(new StringBuilder("info = ").append(info).toString());
				logger.error(new StringBuilder("info.getCommunicatePort() = ").append(info.getCommunicatePort()).toString());
				NodeInfo nodeInfo = new NodeInfo();
				nodeInfo.setId(info.getId());
				nodeInfo.setIp(info.getHost());
				nodeInfo.setPort(info.getCommunicatePort());
				nodeInfo.setType("server");
				// Unlike insert, the node is offered to Bootstrap2 before the commit.
				Bootstrap2.offerNode(nodeInfo);
				conn.commit();
				json.put("key", "0");
				json.put("value", "OK");
				logInfo.setStatus(true);
				return json;
			}

			logInfo.setStatus(false);
			throw new RuntimeException("update failed");
		}
		catch(Throwable e)
		{
			// Any throwable, including the RuntimeException for a missing row, undoes the row
			// change before the key 2 result is built.
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
			logInfo.setStatus(false);
			logInfo.setError(e);
			e.printStackTrace();
			logger.error("error = ",e);
			throwableMethod(json,e);
			return json;
		}
		finally
		{
			closeAll(conn,stmt,rs);
		}
	}

	/**
	 * Loads the row and DES-decrypts its rootPwd with the des_key property. A blank result throws
	 * NullPointerException, and a missing row throws from selectById.
	 */
	private static String readDBServerPwd(int serverId) throws ServletException, IOException, Exception 
	{
		ServerInfo s = selectById(serverId);
		
		String rootPwd = DesUtil.decrypt(s.getRootPwd(),SystemProperties.getInstance().get("des_key"));
		if(StringUtils.isBlank(rootPwd))
		{
			throw new NullPointerException(new StringBuilder("rootPwd is null,server id = ").append(serverId).toString());
		}
		return rootPwd;
	}

	//查询对象
	public static ServerInfo selectById(int id) throws ServletException 
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_server t where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			ServerInfo info = new ServerInfo();
			rs = stmt.executeQuery();
			// Only a found row returns from inside the try; a missing id falls through to the
			// NullPointerException at the end, so callers never receive null.
			if (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setHost(rs.getString("host"));
				// Unlike the paging query, this copies the encrypted rootPwd column.
				info.setRootPwd(rs.getString("rootPwd"));
				info.setSshdPort(rs.getString("sshdPort"));
				info.setStatus(rs.getString("status"));
				info.setCommunicatePort(rs.getInt("communicatePort"));
				return info;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// SQL failures become a ServletException whose message carries the requested id.
			throw new ServletException(new StringBuilder("selectById is null,id=").append(id).toString(),e);
		}
		finally
		{
			closeAll(conn,stmt,rs);
		}
		throw new NullPointerException(new StringBuilder("selectById is null,id=").append(id).toString());
	}

	/**
	 * nodeType only filters the attached node lookup; every t_server row is returned.
	 */
	public static List<ServerInfo> selectList(String nodeType) throws ServletException 
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder(
					"select * from t_server where 1=1 ");
			stmt = conn.prepareStatement(sql.toString());
			List<ServerInfo> list = new LinkedList<ServerInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {

				ServerInfo info = new ServerInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setHost(rs.getString("host"));
				info.setRootPwd(rs.getString("rootPwd"));
				info.setSshdPort(rs.getString("sshdPort"));
				info.setStatus(rs.getString("status"));
				info.setCommunicatePort(rs.getInt("communicatePort"));
				// One NodeServices query runs per server while this method's connection is still
				// open.
				info.setNode(NodeServices.selectByServerId(info.getId(),nodeType));
				list.add(info);
			}
			return list;

		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ServletException(e);
		}
		finally
		{
			closeAll(conn,stmt,rs);
		}
	}

	/**
	 * Keeps the servers whose agent reports the same HDFS root: for each server it sends a
	 * check_hdfs request through Bootstrap2 and compares the reply's remote_hdfs with hdfsRoot.
	 */
	public static List<ServerInfo> getNodeList(String nodeType, String hdfsRoot)  throws ServletException 
			{
		logger.error(new StringBuilder("getNodeList nodeType=").append(nodeType).append(",hdfsRoot=").append(hdfsRoot).toString());
		List<ServerInfo> newList = new LinkedList<ServerInfo>();

		final List<ServerInfo> list = selectList(nodeType);
		for (int i = 0; i < list.size(); i++) {
			ServerInfo info = list.get(i);
			// obj is final so the anonymous callback can write remote_hdfs into it; if the
			// callback never sets it, the value stays null and the server is left out.
			final JSONObject obj = new JSONObject();
			try
			{
					// Each request takes a fresh id from the shared ClientHandler counter, and the
					// same id is passed to send as a string.
					long msgId = ClientHandler.uuid.incrementAndGet();
					JSONObject msg = new JSONObject();
					// Only IOException is caught per server, so any other exception from this
					// lookup or the send stops the loop and propagates.
					Node2 node = Bootstrap2.getNode("server", info.getId());

					JSONObject params = new JSONObject();

					msg.put("service", "agent");
					msg.put("api", "check_hdfs");
					msg.put("from_node", 0);
					msg.put("to_node", node.getNodeInfo().getId());
					msg.put("msg_id", msgId);
					msg.put("params", params);
					logger.info(new StringBuilder("msg.toJSONString()=").append(msg.toJSONString()).toString());
					final NodeResponse nodeResp = Bootstrap2.send(
							node, msg.toJSONString(), msgId + "",
							new FlowInfo(), new Callback2() {

								@Override
								public void onSuccess(Node2 node, String msg) {

									String remote_hdfs = JSON.parseObject(msg)
											.getString("remote_hdfs");
									obj.put("remote_hdfs", remote_hdfs);
								}
							});
					// A server is kept only if the send ran successfully, hdfsRoot is not blank
					// and the strings match exactly, so a blank hdfsRoot yields an empty list.
					boolean flg = nodeResp.runningSuccess();
					logger.error("是否是本集群的机器  hdfsRoot="+hdfsRoot+",remote_hdfs"+obj.getString("remote_hdfs"));
					if (flg && StringUtils.isNotBlank(hdfsRoot)
							&& hdfsRoot.equals(obj.getString("remote_hdfs")))
					{
						newList.add(info);
					}
				
			}
				catch(IOException e)
				{
				e.printStackTrace();
				logger.error("不是本集群的机器 catch error,"+e);
			}
		}
		logger.error("newList == "+newList);
		return newList;
	}

	/**
	 * Returns the n servers with the highest ids, newest first, with rootPwd but without node
	 * data.
	 */
	public static List<ServerInfo> selectListTop(int n) throws ServletException 
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_server where 1=1 order by id desc limit ?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, n);
			List<ServerInfo> list = new LinkedList<ServerInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {

				ServerInfo info = new ServerInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setHost(rs.getString("host"));
				info.setRootPwd(rs.getString("rootPwd"));
				info.setSshdPort(rs.getString("sshdPort"));
				info.setStatus(rs.getString("status"));
				info.setCommunicatePort(rs.getInt("communicatePort"));
				list.add(info);
			}
			return list;

		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ServletException(e);
		}
		finally
		{
			closeAll(conn,stmt,rs);
		}
	}

	/**
	 * Counts every row with no filter, unlike selectPagerListCount.
	 */
	public static int selectCount() throws ServletException 
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{

			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement("select count(*) c from t_server");
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt("c");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ServletException(e);
		}
		finally
		{
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * Deletes a server only when no nodes belong to it, then removes it from WebAPI and Bootstrap2
	 * and commits. Any failure in the transaction rolls back and is rethrown as a
	 * ServletException.
	 */
	public static boolean deleteById(int id, LogInfo logInfo)throws ServletException{

		ServerInfo info = selectById(id);
		if(info == null)
		{
			throw new NullPointerException(new StringBuilder("id = ").append(id).toString());
		}
		// The node check runs before the transaction, so a server with nodes fails without opening
		// a connection here.
		int nodeCount = NodeServices.selectCount(info.getId());
		if(nodeCount > 0)
		{
			throw new ServletException("删除失败！请先删除该主机下的服务，才能删除该主机。");
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean deleted = false;
		try
		{

			conn = C3p0.getInstance().getConnection();
			conn.setAutoCommit(false);
			String sql = "delete from t_server where id = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, id);
			int sql_update = stmt.executeUpdate();
			// Zero affected rows skips the remote call and the commit, and the method ends in the
			// exception below.
			if(sql_update == 1)
			{
				logInfo.setSql(sql + " count=" + sql_update + ";");
				// The password is read through selectById on another connection before this
				// transaction commits.
				String rootPwd = readDBServerPwd(info.getId());
				boolean r = WebAPI.deleteDarwinNode(info.getHost(), rootPwd, Integer.valueOf(info.getSshdPort()));
				logger.error(new StringBuilder("WebAPI.deleteDarwinNode.r = ").append(r).append(",del server=").append(info).toString());
				logInfo.setSocket_json("WebAPI.deleteDarwinNode("+info.getHost()+","+ MD5.GetMD5Code(rootPwd) + "," + Integer.valueOf(info.getSshdPort()) + ")" );
				logInfo.setSocket_message(r+"");
				if(r)
				{
					
					NodeInfo nodeInfo = new NodeInfo();
					nodeInfo.setId(info.getId());
					nodeInfo.setIp(info.getHost());
					nodeInfo.setPort(info.getCommunicatePort());
					nodeInfo.setType("server");
					Bootstrap2.removeNode(nodeInfo);
					
				}
				else
				{
					throw new RuntimeException(new StringBuilder("r = ").append(r).toString());
				}
				// The commit waits until the remote delete has succeeded and the node has left
				// Bootstrap2.
				conn.commit();
				deleted = true;
			}
		}
		catch(Throwable e)
		{

			if(conn != null)
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			e.printStackTrace();
			throw new ServletException(e);
		}
		finally
		{
			closeAll(conn, stmt, rs);
		}
		if(!deleted)
		{
			//sql 没update成功，场景 id 不存在，或者id对应的数据已经被删除了
			throw new RuntimeException("删除失败！");
		}
		return true;
	}
	
	/**
	 * Runs with auto-commit on, so the status change is saved at once. A count other than 1, or
	 * any exception, returns false rather than throwing.
	 */
	public static synchronized boolean updateStatus(ServerInfo s) {
		logger.error(new StringBuilder("s=").append(s).toString());
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try
		{
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("update t_server set `status`=?" + " where id=?");
			stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			stmt.setString(++i, s.getStatus());
			stmt.setInt(++i, s.getId());

			int count = stmt.executeUpdate();
			logger.error(new StringBuilder("count=").append(count).toString());
			if (count != 1) {
				throw new RuntimeException(new StringBuilder("updateStatus error s = ").append(s).toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeAll(conn, stmt, rs);
		}
		return true;
	}
	
	/**
	 * Returns a ServerInfo holding only the id of the first row with exactly this name, or null
	 * when there is none, so the result tells only whether, and under which id, the name exists.
	 */
	public static ServerInfo selectExistByName(String name) throws ServletException 
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_server where name=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, name);
			rs = stmt.executeQuery();

			ServerInfo info = new ServerInfo();
			if (rs.next())
			{
				info.setId(rs.getInt("id"));
			}
			else
			{
				info = null;
			}
			return info;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ServletException(e);
		}
		finally
		{
			closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * Same existence lookup as selectExistByName, matching host exactly instead of name.
	 */
	public static ServerInfo selectExistByHost(String host) throws ServletException 
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_server where host=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, host);
			rs = stmt.executeQuery();

			ServerInfo info = new ServerInfo();
			if (rs.next())
			{
				info.setId(rs.getInt("id"));
			}
			else
			{
				info = null;
			}
			return info;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ServletException(e);
		}
		finally
		{
			closeAll(conn, stmt, rs);
		}
	}
}
