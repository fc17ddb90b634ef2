/*
 * Reads and writes analysis records in the t_analytics table through static methods, most of which
 * borrow a pooled connection from C3p0 and release it with the inherited closeAll in a finally
 * block. Listing methods first build SQL with optional filters and then bind placeholders under
 * the same conditions in the same order, so each check appears twice and both sequences must
 * match. Insert, update and the HBase table-name update append the executed SQL and row count to a
 * LogInfo and hand it to LogUtils. Failures are printed and mostly rethrown as ServletException.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.AnalyticsInfo;
import com.belratix.realTime.services.db.bean.DatasourceInfo;
import com.belratix.realTime.services.db.bean.IndexExistInfo;
import com.belratix.realTime.services.db.bean.ProjectInfo;
import com.belratix.realTime.services.db.bean.TaskInfo;
import com.belratix.realTime.services.servlet.DatasourceServlet;
import com.belratix.realTime.services.servlet.bean.AnaTree;
import com.belratix.realTime.utils.LogUtils;
import com.belratix.realTime.utils.PhoenixUtil;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 数据分析相关数据库操作
 */
@Deprecated
public class AnalyticsServices extends CommonServices {

	static Logger logger = Logger.getLogger(AnalyticsServices.class);

	public static void main(String[] args) throws IOException,
			PropertyVetoException, ServletException {
	}

	// 获取分页
	public static PagerModel selectPagerList(AnalyticsInfo param, PagerModel pm)
			throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The projectName column comes from a correlated subquery on t_project, so an analysis
			// whose project row is missing still appears, with a null projectName.
			StringBuilder sql = new StringBuilder()
					.append("select ana.id,ana.name,ana.status,ana.containDatasource,ana.addLuceneIndex")
					.append(",(select name from t_project p where p.id=ana.projectId) projectName ")
					.append("from t_analytics ana where 1=1 ");
			if (StringUtils.isNotBlank(param.getName())) {
				sql.append(" and name like ? ");
			}
			if (StringUtils.isNotBlank(param.getStatus())) {
				sql.append(" and status=? ");
			}
			if (param.getProjectId() > 0) {
				sql.append(" and projectId=? ");
			}
			// Paging uses limit offset,count: with offset 20 and page size 10 the page holds rows
			// 21 to 30 in newest-first id order.
			sql.append("order by id desc limit ?,? ");

			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// Placeholders are numbered from 1, so the counter starts at 0 and is pre-incremented;
			// the bind order must mirror the order the clauses were appended above, and the two
			// paging values always come last.
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getName())) {
				// The name filter is a substring match: a name of abc binds as %abc%.
				stmt.setString(++paramIndex,
						new StringBuilder("%").append(param.getName())
								.append("%").toString());
			}
			if (StringUtils.isNotBlank(param.getStatus())) {
				stmt.setString(++paramIndex, param.getStatus());
			}
			if (param.getProjectId() > 0) {
				stmt.setInt(++paramIndex, param.getProjectId());
			}
			stmt.setInt(++paramIndex, pm.getOffset());
			stmt.setInt(++paramIndex, pm.getPageSize());

			rs = stmt.executeQuery();

			List<AnalyticsInfo> list = new LinkedList<AnalyticsInfo>();
			while (rs.next()) {
				AnalyticsInfo ds = new AnalyticsInfo();
				ds.setId(rs.getInt("id"));
				ds.setName(rs.getString("name"));
				ds.setStatus(rs.getString("status"));
				ds.setProjectName(rs.getString("projectName"));
				ds.setContainDatasource(rs.getString("containDatasource"));
				ds.setAddLuceneIndex(rs.getString("addLuceneIndex"));
				list.add(ds);
			}

			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			// Closing here, before the count below, means this method holds at most one pooled
			// connection at a time; the count runs the same filters on a fresh connection.
			closeAll(conn, stmt, rs);
		}

		// 获取总记录数
		pm.setTotal(selectPagerListCount(param));
		pm.cacl(); // 重新计算

		return pm;
	}

	/**
	 * Reports whether any analysis belongs to the given project by counting its rows; a count of
	 * 0, or no result row, yields false.
	 */
	public static boolean selectByProjectId(int id) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean flag = false;
		int i = 0;
		try {
			StringBuilder sql = new StringBuilder()
					.append("select count(*) c  from t_analytics t where t.projectId=? ");

			logger.info(id + "=============================" + sql);

			conn = C3p0.getInstance().getConnection();

			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);

			rs = stmt.executeQuery();

			if (rs.next()) {
				i = rs.getInt("c");
			}
			if (i > 0) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any error is printed and rethrown unchecked, so a failed count is never taken as a
			// project with no analyses.
			try {
				throw new ServletException(e);
			} catch (ServletException e1) {
				e1.printStackTrace();
				throw new RuntimeException(e1);
			}
		} finally {
			closeAll(conn, stmt, rs);
		}
		return flag;
	}

	// 获取分页总记录数
	public static int selectPagerListCount(AnalyticsInfo param)
			throws ServletException {
		// Counts rows under the same optional name, status and project filters as selectPagerList
		// but without paging; its clause and bind sequences must stay identical to that method's
		// or the page total will not match the listed rows.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder(
					"select count(*) c from t_analytics where 1=1 ");
			if (StringUtils.isNotBlank(param.getName())) {
				sql.append("and name like ? ");
			}
			if (StringUtils.isNotBlank(param.getStatus())) {
				sql.append(" and status=? ");
			}
			if (param.getProjectId() > 0) {
				sql.append(" and projectId=? ");
			}

			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			int paramIndex = 0;
			if (StringUtils.isNotBlank(param.getName())) {
				stmt.setString(++paramIndex,
						new StringBuilder("%").append(param.getName())
								.append("%").toString());
			}
			if (StringUtils.isNotBlank(param.getStatus())) {
				stmt.setString(++paramIndex, param.getStatus());
			}
			if (param.getProjectId() > 0) {
				stmt.setInt(++paramIndex, param.getProjectId());
			}

			rs = stmt.executeQuery();

			// A count without grouping returns one row, so the zero branch only guards against an
			// empty result set.
			if (rs.next() == false) {
				return 0;
			} else {
				return rs.getInt("c");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	// 新建
	public static boolean insert(AnalyticsInfo ana, LogInfo logInfo)
			throws ServletException {
		// Inserts a new analysis with createTime set by the database, then copies the generated
		// key into ana's id; it returns true only when one row was inserted and a key came back,
		// and otherwise throws, so callers never receive false.
		logger.info(ana);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0, count = 0, autoId = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder()
					.append("insert into t_analytics ")
					.append("(name,projectId,type,`sql`,`status`,createUid,createUsername,createTime,")
					.append("containDatasource,outputFields,")
					.append("isLanding,addLuceneIndex,anaMethod,indexName,periodJSON")
					.append(") values ")
					.append("(?,?,?,?,?,?,?,now(),?,?,?,?,?,?,?)");

			// RETURN_GENERATED_KEYS is what lets getGeneratedKeys below return the new id.
			stmt = conn.prepareStatement(sql.toString(),
					Statement.RETURN_GENERATED_KEYS);

			// Fourteen placeholders are bound in column order; createTime takes now() in the SQL
			// and has no placeholder, so the bindings go from createUsername straight to
			// containDatasource.
			stmt.setString(++i, ana.getName());
			stmt.setInt(++i, ana.getProjectId());
			stmt.setString(++i, ana.getType());
			stmt.setString(++i, ana.getSql());
			stmt.setString(++i, ana.getStatus());
			stmt.setString(++i, ana.getCreateUid());
			stmt.setString(++i, ana.getCreateUsername());
			stmt.setString(++i, ana.getContainDatasource());
			stmt.setString(++i, ana.getOutputFields());

			stmt.setString(++i, ana.getIsLanding());
			stmt.setString(++i, ana.getAddLuceneIndex());
			stmt.setString(++i, ana.getAnaMethod());
			stmt.setString(++i, ana.getIndexName());
			stmt.setString(++i, ana.getPeriodJSON());

			count = stmt.executeUpdate();

			// 日志记录
			logInfo.setStatus(count == 1);
			// The statement text and row count are appended to whatever SQL the LogInfo already
			// carries, e.g. a prior value X becomes X followed by the insert text and count=1;,
			// and the entry is written even when no row was inserted.
			logInfo.setSql(new StringBuilder(String.valueOf(logInfo.getSql())).append(sql)
					.append(" count=").append(count).append(";").toString());
			LogUtils.write(logInfo);

			// The log is written before the key is fetched, so an entry marked successful can
			// still be followed by the failure exception when no generated key is returned.
			if (count == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					autoId = rs.getInt(1);
					ana.setId(autoId);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}

		throw new ServletException("创建分析失败！");
	}

	/**
	 * Overwrites the editable fields of the analysis identified by ana's id and stamps updateTime;
	 * status, type, outputFields and the creator fields keep their stored values. Returns true on
	 * exactly one updated row and otherwise throws after logging.
	 */
	public static boolean update(AnalyticsInfo ana, LogInfo logInfo)
			throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0, count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder()
					.append("update t_analytics set name=?,`sql`=?,projectId=?,")
					.append("anaMethod=?,indexName=?,addLuceneIndex=?,periodJSON=?,")
					.append("updateTime=now() where id=?");

			stmt = conn.prepareStatement(sql.toString(),
					Statement.RETURN_GENERATED_KEYS);

			stmt.setString(++i, ana.getName());
			stmt.setString(++i, ana.getSql());
			stmt.setInt(++i, ana.getProjectId());
			stmt.setString(++i, ana.getAnaMethod());
			stmt.setString(++i, ana.getIndexName());
			stmt.setString(++i, ana.getAddLuceneIndex());
			stmt.setString(++i, ana.getPeriodJSON());
			// The id is the last placeholder because the where clause follows the seven set
			// columns.
			stmt.setInt(++i, ana.getId());
			count = stmt.executeUpdate();

			// 日志记录
			logInfo.setStatus(count == 1);
			logInfo.setSql(new StringBuilder(String.valueOf(logInfo.getSql())).append(sql)
					.append(" count=").append(count).append(";").toString());
			LogUtils.write(logInfo);

			if (count == 1) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}

		throw new ServletException("修改分析失败！");
	}

	// 根据id查询
	public static AnalyticsInfo selectById(String id, int createUid)
			throws ServletException {
		// Loads one analysis by id and returns null when no row matches; any createUid other than
		// 1 adds an owner condition, so another user's analysis also yields null, while 1 skips
		// that check.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder()
					.append("select * from t_analytics ana where id=? ");
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, id);
			if (createUid != 1) {
				stmt.setInt(2, createUid);
			}

			AnalyticsInfo ana = new AnalyticsInfo();
			rs = stmt.executeQuery();
			if (rs.next() == false) {
				return null;
			} else {
				ana.setId(rs.getInt("id"));
				ana.setName(rs.getString("name"));
				ana.setStatus(rs.getString("status"));
				ana.setProjectId(rs.getInt("projectId"));
				// Only these columns are copied; type, containDatasource, anaMethod, createUid and
				// the time columns stay unset on the returned object.
				ana.setSql(rs.getString("sql"));
				ana.setOutputFields(rs.getString("outputFields"));
				ana.setIsLanding(rs.getString("isLanding"));
				ana.setAddLuceneIndex(rs.getString("addLuceneIndex"));
				ana.setIndexName(rs.getString("indexName"));
				ana.setPeriodJSON(rs.getString("periodJSON"));
				ana.setCreateUsername(rs.getString("createUsername"));
				return ana;
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	// 根据分析id删除
	public static boolean deleteAnaById(Integer anaId) throws ServletException {
		// The existence check passes 1 as createUid so no owner condition applies; a missing id
		// returns false before any delete runs, and the delete itself uses a second connection and
		// removes no linked tasks.
		AnalyticsInfo ana = selectById(String.valueOf(anaId), 1);
		if (ana == null) {
			return false;
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder()
					.append("delete from t_analytics where id=?");

			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, anaId);

			count = stmt.executeUpdate();
			return count==1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	// 查询树
	public static List<AnaTree> selectDsTree(String anaKeyword, String type,
			int createUid, boolean isDelete) throws ServletException {
		// Builds a two-level tree: one parent node per project from ProjectServices.selectList,
		// each holding a child per analysis of the given type in that project, filtered by owner
		// unless createUid is 1 and by name substring when a keyword is given. A project with no
		// matching analyses still gets a parent node with an empty child list.
		logger.info("selectDsTree createUid= " + createUid);
		List<AnaTree> roots = new LinkedList<AnaTree>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// 获取项目列表
		List<ProjectInfo> projects = ProjectServices
				.selectList(createUid);
		for (int i = 0; i < projects.size(); i++) {
			ProjectInfo pro = projects.get(i);

			// 获取每个项目下面所有分析
			StringBuilder sql = new StringBuilder()
					.append("select * from t_analytics where projectId=? and `type`=? ");
			// A query is built and a connection borrowed for each project and closed in the
			// finally below before the next one, so N projects cost N queries, and an error on any
			// project aborts the whole tree.
			try {
				if (createUid != 1) {
					sql.append(" and createUid=? ");
				}
				if (StringUtils.isNotBlank(anaKeyword)) {
					sql.append(" and name like ? ");
				}
				conn = C3p0.getInstance().getConnection();
				stmt = conn.prepareStatement(sql.toString());
				int n = 0;
				stmt.setInt(++n, pro.getId());
				stmt.setString(++n, type);
				if (createUid != 1) {
					stmt.setInt(++n, createUid);
				}
				if (StringUtils.isNotBlank(anaKeyword)) {
					stmt.setString(
							++n,
							new StringBuilder().append("%").append(anaKeyword)
							.append("%").toString());
				}
				rs = stmt.executeQuery();

				// 一级节点
				AnaTree node1 = new AnaTree();
				roots.add(node1);
				// With createUid 1 the label also carries the project's creator username, e.g.
				// project P created by U shows as P(U).
				if (createUid != 1) {
					node1.setName(pro.getName());
				} else {
					node1.setName(new StringBuilder(String.valueOf(pro.getName())).append("(")
							.append(pro.getCreateUsername()).append(")") // 显示用户名
							.toString());
				}
				node1.setChildren(new LinkedList<AnaTree>());
				node1.setIsParent(true);

				// 二级节点
				while (rs.next()) {
					// Each child node takes the row's id as a string plus its name, and every
					// child gets the same isDelete flag passed in by the caller.
					DatasourceInfo ds = new DatasourceInfo();
					ds.setId(rs.getInt("id"));
					ds.setName(rs.getString("name"));
					ds.setStatus(rs.getString("status"));
					ds.setProjectId(rs.getInt("projectId"));

					AnaTree node2 = new AnaTree();
					node2.setId(String.valueOf(ds.getId()));
					node2.setName(ds.getName());
					node2.setDelete(isDelete);
					node1.getChildren().add(node2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServletException(e);
			} finally {
				closeAll(conn, stmt, rs);
			}
		}

		return roots;
	}

	// 根据id删除，若删除了分析，关联任务也要删除
	public static boolean deleteById(int id, int createUid)
			throws ServletException {
		// Deletes the analysis, restricted to its creator unless createUid is 1, and only after
		// exactly one row is removed deletes the tasks of type analysis whose dsId is this id. A
		// failure in TaskServices.deleteByDsId is reported as ServletException after the analysis
		// delete has already run; zero deleted rows also throws.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder()
					.append("delete from t_analytics where id = ? ");
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}

			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if (createUid != 1) {
				stmt.setInt(2, createUid);
			}

			int del = stmt.executeUpdate();
			if (del == 1) {

				// 删除任务
				TaskInfo taskParam = new TaskInfo();
				taskParam.setDsId(String.valueOf(id));
				taskParam.setCreateUid(createUid);
				taskParam.setType("analysis");
				TaskServices.deleteByDsId(taskParam);

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}

		throw new ServletException("删除分析失败！");
	}

	// 数据表名称是否重复
	public static IndexExistInfo indexNameExist(String indexName)
			throws ServletException {
		// Checks one name against both analysis index names and datasource table names in a single
		// query over DUAL, so a row always comes back and each subquery yields the matching value
		// or null. getInt turns a null id into 0, so an anaId or dsId of 0 means no match in that
		// table. Each subquery must match at most one row, otherwise the database rejects the
		// query and this throws.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder()
					.append("SELECT ")
					.append("(SELECT id FROM t_analytics where indexName=?) anaId,")
					.append("(SELECT indexName FROM t_analytics where indexName=?) indexName,")
					.append("(SELECT tableName FROM t_datasource where tableName=?) tableName,")
					.append("(SELECT id FROM t_datasource where tableName=?) dsId ")
					.append("FROM DUAL");

			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, indexName);
			stmt.setString(2, indexName);
			stmt.setString(3, indexName);
			stmt.setString(4, indexName);

			IndexExistInfo result = new IndexExistInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				result.setAnaId(rs.getInt("anaId"));
				result.setIndexName(rs.getString("indexName"));
				result.setDsId(rs.getInt("dsId"));
				result.setTableName(rs.getString("tableName"));
			} else {
				return null;
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 数据分析，hbase多表，填写表名
	 */
	public static int updateHBaseTableName(AnalyticsInfo ana, LogInfo logInfo)
			throws ServletException {
		// Sets the HBase table name for the analysis with ana's id and returns the affected row
		// count instead of throwing on zero, so 0 means no row had that id; the log entry is
		// written either way.
		logger.info(ana);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0, count = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder()
					.append("update t_analytics set hbaseTableName=? where id=?");

			stmt = conn.prepareStatement(sql.toString(),
					Statement.RETURN_GENERATED_KEYS);

			stmt.setString(++i, ana.getHbaseTableName());
			stmt.setInt(++i, ana.getId());
			count = stmt.executeUpdate();

			// 日志记录
			logInfo.setStatus(count == 1);
			logInfo.setSql(new StringBuilder(String.valueOf(logInfo.getSql())).append(sql)
					.append(" count=").append(count).append(";").toString());
			LogUtils.write(logInfo);
			return count;

		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 查询当前登录账号的HBase表
	 */
	public static List<String> selectHBaseTables (HttpServletRequest req) throws ServletException {
		// Lists the Phoenix tables that PhoenixUtil returns for the logged-in account, qualified
		// by schema when one is present, e.g. schema S and table T give S.T, while a table without
		// a schema gives just T.
		String createAccount = DatasourceServlet.getLoginAccount(req);
		List<String> list = new LinkedList<String>();
		try {
			List<Map<String,Object>> maps = PhoenixUtil.getTables(createAccount);
			for (Map<String,Object> row : maps) {
				if (row.get("TABLE_SCHEM") != null)
					list.add(row.get("TABLE_SCHEM") +"."+ row.get("TABLE_NAME").toString());
				else
					list.add(row.get("TABLE_NAME").toString());
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
		return list;
	}

	// 根据id删除数据分析
	public static boolean deleteById(Integer id, LogInfo logInfo)
			throws ServletException {
		// Deletes by id with no owner check and no task cleanup, returning false when no row
		// matched; the LogInfo receives the statement text with the id filled in, e.g. id 7 gives
		// delete from t_analytics where id =7.
		AnalyticsInfo param = new AnalyticsInfo();
		param.setId(id);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			String sql = "delete from t_analytics where id = ?";
			stmt = conn.prepareStatement(sql);

			stmt.setInt(1, id);
			int del = stmt.executeUpdate();
			logInfo.setSql(MessageFormat.format(
					"delete from t_analytics where id ={0}", id));
			if (del == 1) {
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		return true;
	}


}
