/*
 * Static JDBC access to the t_monitor table of monitor definitions: paged and filtered listing
 * with a total count, single and batch lookups, insert, update and delete. Each method borrows a
 * pooled connection from C3p0, builds SQL whose optional filters append "?" placeholders, binds
 * them in the same order, maps rows into MonitorInfo, and releases everything through closeAll in
 * a finally block. Any failure is printed and rethrown as a ServletException, except in
 * decideExist, which throws unchecked. The paged queries fill a caller-supplied PagerModel, run
 * selectPagerListCount with the same filters for the total, and then call pm.cacl(). Insert and
 * update also write a LogInfo record through LogUtils.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSONArray;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.DataCategoryInfo;
import com.belratix.realTime.services.db.bean.MonitorInfo;
import com.belratix.realTime.services.db.bean.sys.DataCategoryTree;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**  
 * 监控配置
 */
public class MonitorServices extends CommonServices {

	static Logger logger = Logger.getLogger(MonitorServices.class);

	/**
	 * Manual check of selectListByIds. The properties file must be loaded and the pool initialised
	 * before any query, because every method here takes its connection from C3p0.
	 */
	public static void main(String[] args) throws Exception {

		// 加载系统参数文件
		SystemProperties.getInstance().load();
		// c3p0初始化
		C3p0.getInstance().init();

		// Asks for two ids, which makes selectListByIds build "id in (?,?)".
		Set<Integer> ss = new HashSet<Integer>();
		ss.add(146);
		ss.add(147);
		System.out.println(selectListByIds(ss));

		// Prints "1", because the substring drops the trailing comma of "1,".
		String str = "1,";
		System.out.println(str.substring(0, str.length() - 1));
	}

	/**
	 * 分页查询监控 弹窗用
	 * 
	 * @param param
	 * @param pm
	 * @return
	 * @throws ServletException
	 */
	public static PagerModel selectPagerListToPop(MonitorInfo param, PagerModel pm) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			/** prepare sql **/
			StringBuilder sql = new StringBuilder("select * from t_monitor where 1=1 ");
			// A createUid of "1" adds no owner filter, so that caller sees every monitor. Any
			// other non-blank uid limits rows to its own. A name adds a substring LIKE match.
			if (StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {
				/** uid **/
				sql.append(" and createUid=? ");
			}
			if (StringUtils.isNotBlank(param.getName())) {
				/** name **/
				sql.append(" and name like ? ");
			}
			// MySQL "limit offset,count" syntax, newest id first. For example, offset 20 with
			// pageSize 10 returns the 21st to 30th rows.
			sql.append(" order by id desc limit ?,? ");

			/** init connection **/
			conn = C3p0.getInstance().getConnection();

			/** prepare statement **/
			stmt = conn.prepareStatement(sql.toString());

			// Binding repeats the exact conditions used to build the SQL, so positions line up.
			// With uid "5" and name "cpu", the positions are uid=1, name=2, offset=3, size=4. With
			// only a name, they are name=1, offset=2, size=3.
			int n = 0;
			if (StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {
				/** uid **/
				n++;
				stmt.setString(n, param.getCreateUid());
			}

			if (StringUtils.isNotBlank(param.getName())) {
				/** name **/
				n++;
				stmt.setString(n, "%" + param.getName() + "%");
			}

			/** 分页属性 **/
			n++;
			// The offset and page size are always the last two placeholders, after whichever
			// filters were added.
			stmt.setInt(n, pm.getOffset());
			n++;
			stmt.setInt(n, pm.getPageSize());

			/** query **/
			rs = stmt.executeQuery();

			/** set res data **/
			List<MonitorInfo> list = new LinkedList<MonitorInfo>();
			MonitorInfo info = null;
			// Only the columns a list view shows are read. Time-range, grouping and quota columns
			// stay unset on these objects.
			while (rs.next()) {
				info = new MonitorInfo();
				info.setId(rs.getInt("id"));
				info.setType(rs.getString("type"));
				info.setName(rs.getString("name"));
				info.setType(rs.getString("type"));
				info.setTarget(rs.getString("target"));
				info.setPolyMethod(rs.getString("polyMethod"));
				info.setColName(rs.getString("colName"));
				info.setRemark(rs.getString("remark"));
				info.setCond(rs.getString("cond"));
				info.setCategoryId(rs.getInt("categoryId"));

				// Stored target codes are replaced by Chinese display labels, and any other code
				// is kept as is. A null target column makes getTarget().equals throw, and the
				// catch turns that into a ServletException.
				if (info.getTarget().equals("searchCount")) {
					info.setTarget("记录数监控");
				} else if (info.getTarget().equals("groupSearchCount")) {
					info.setTarget("分组记录数监控");
				} else if (info.getTarget().equals("colmPolymery")) {
					info.setTarget("按某字段的聚合值");
				}

				list.add(info);
			}
			// The list is set before the connection is closed. The total is counted afterwards on
			// a separate connection, using the same filters.
			pm.setList(list);

		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}

		// query total
		pm.setTotal(selectPagerListCount(param));

		// cacl
		pm.cacl();

		return pm;
	}

	/**
	 * 分页查询监控
	 * 
	 * @param param
	 * @param pm
	 * @return
	 * @throws ServletException
	 */
	public static PagerModel selectPagerList(MonitorInfo param, PagerModel pm) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			/** prepare sql **/
			StringBuilder sql = new StringBuilder("select * from t_monitor where 1=1 ");
			// Builds the same filtered, paged query as selectPagerListToPop. The filter conditions
			// here, in selectPagerListToPop and in selectPagerListCount must stay identical, or
			// the page and its total disagree.
			if (StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {
				/** uid **/
				sql.append(" and createUid=? ");
			}
			if (StringUtils.isNotBlank(param.getName())) {
				/** name **/
				sql.append(" and name like ? ");
			}
			// Pages by offset and size from pm, newest id first.
			sql.append(" order by id desc limit ?,? ");

			/** init connection **/
			conn = C3p0.getInstance().getConnection();

			/** prepare statement **/
			stmt = conn.prepareStatement(sql.toString());

			// The placeholder counter must advance in the same order the conditions were appended
			// above.
			int n = 0;
			if (StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {
				/** uid **/
				n++;
				stmt.setString(n, param.getCreateUid());
			}

			if (StringUtils.isNotBlank(param.getName())) {
				/** name **/
				n++;
				stmt.setString(n, "%" + param.getName() + "%");
			}

			/** 分页属性 **/
			n++;
			stmt.setInt(n, pm.getOffset());
			n++;
			stmt.setInt(n, pm.getPageSize());

			/** query **/
			rs = stmt.executeQuery();

			/** set res data **/
			List<MonitorInfo> list = new LinkedList<MonitorInfo>();
			MonitorInfo info = null;
			while (rs.next()) {
				info = new MonitorInfo();
				info.setId(rs.getInt("id"));
				info.setType(rs.getString("type"));
				info.setName(rs.getString("name"));
				info.setType(rs.getString("type"));
				info.setTarget(rs.getString("target"));
				info.setPolyMethod(rs.getString("polyMethod"));
				info.setColName(rs.getString("colName"));
				info.setRemark(rs.getString("remark"));
				info.setCond(rs.getString("cond"));
				info.setCategoryId(rs.getInt("categoryId"));

				// Converts target codes to display labels, as in selectPagerListToPop.
				if (info.getTarget().equals("searchCount")) {
					info.setTarget("记录数监控");
				} else if (info.getTarget().equals("groupSearchCount")) {
					info.setTarget("分组记录数监控");
				} else if (info.getTarget().equals("colmPolymery")) {
					info.setTarget("按某字段的聚合值");
				}

				list.add(info);
			}
			pm.setList(list);

		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}

		// query total
		pm.setTotal(selectPagerListCount(param));

		// cacl
		pm.cacl();

		return pm;
	}

	/**
	 * 查询监控的数量
	 * 
	 * @param param
	 * @return
	 * @throws ServletException
	 */
	public static int selectPagerListCount(MonitorInfo param) throws ServletException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			/** prepare sql **/
			StringBuilder sql = new StringBuilder("select count(*) c from t_monitor where 1=1 ");
			// The same uid and name filters as the paged queries, but without ORDER BY or LIMIT,
			// so the count covers every matching row.
			if (StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {
				/** uid **/
				sql.append(" and createUid=? ");
			}
			if (StringUtils.isNotBlank(param.getName())) {
				/** name **/
				sql.append(" and name like ? ");
			}

			/** init connection **/
			conn = C3p0.getInstance().getConnection();

			/** prepare statement **/
			stmt = conn.prepareStatement(sql.toString());

			int n = 0;
			if (StringUtils.isNotBlank(param.getCreateUid()) && !"1".equals(param.getCreateUid())) {
				/** uid **/
				n++;
				stmt.setString(n, param.getCreateUid());
			}

			if (StringUtils.isNotBlank(param.getName())) {
				/** name **/
				n++;
				stmt.setString(n, "%" + param.getName() + "%");
			}

			/** query **/
			rs = stmt.executeQuery();

			// count(*) always yields one row, so the value of the alias c from that row is
			// returned.
			while (rs.next()) {
				return rs.getInt("c");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}

		// Reached only if the count query returned no row.
		return 0;
	}

	/**
	 * 插入
	 * 
	 * @param info
	 * @param logInfo
	 * @return
	 * @throws ServletException
	 */
	public static int insert(MonitorInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder(
					"insert into t_monitor (name,`type`,target,polyMethod,colName,remark,cond,rangeType,startTime,stopTime,datetimeField,createUid,createUsername,createTime,maxMin,groupFields,quota,quotaFunc,`index`,categoryId) "
							+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,now(),?,?,?,?,?,?)");

			// Generated keys are requested so the new auto-increment id can be read back after the
			// insert.
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

			// The bind order must follow the column list exactly: 19 placeholders, with createTime
			// filled by now() in SQL. Inserting a column means shifting every later setter.
			stmt.setString(++i, info.getName()); // 名称
			stmt.setString(++i, info.getType()); // 类型
			stmt.setString(++i, info.getTarget()); // 目标
			stmt.setString(++i, info.getPolyMethod()); // 聚合方法
			stmt.setString(++i, info.getColName()); // 字段名称
			stmt.setString(++i, info.getRemark()); // 备注
			stmt.setString(++i, info.getCond()); // 基本条件
			stmt.setString(++i, info.getRangeType()); // 时间范围类型
			stmt.setString(++i, info.getStartTime()); // 开始时间
			stmt.setString(++i, info.getStopTime()); // 结束时间
			stmt.setString(++i, info.getDatetimeField()); // 要过滤的时间字段
			stmt.setString(++i, info.getCreateUid()); // 创建人
			stmt.setString(++i, info.getCreateUsername()); // 创建人姓名
			stmt.setString(++i, info.getMaxMin()); // 最大最小
			stmt.setString(++i, info.getGroupFields()); // 分组字段
			stmt.setString(++i, info.getQuota()); // 指标
			stmt.setString(++i, info.getQuotaFunc()); // 指标函数
			stmt.setString(++i, info.getIndex()); // 所属索引
			stmt.setInt(++i, info.getCategoryId()); // 所属分类id

			// executeUpdate returns the number of rows inserted, which is 1 on success.
			int count = stmt.executeUpdate();

			// 日志
			logInfo.setStatus(count == 1);
			// The log entry is written before the count check, so a failed insert is logged too,
			// with status false and " count=N;" appended to the SQL text.
			logInfo.setSql(new StringBuilder(sql.toString()).append(" count=").append(count).append(";").toString());
			LogUtils.write(logInfo);

			// Returns 0 when nothing was inserted, so callers can treat 0 as "no new id".
			if (count != 1) {
				return 0;
			}

			// 自增ID
			rs = stmt.getGeneratedKeys();
			int autoId = 0;
			// Returns the first generated key and also stores it on info. Falls through to 0 if
			// the driver returns no key.
			while (rs.next()) {
				// this logic appear most likely only once
				autoId = rs.getInt(1);
				info.setId(autoId);
				return autoId;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// Fallback result when no generated key was available.
		return 0;
	}

	/**
	 * 修改
	 * 
	 * @param info
	 * @param logInfo
	 * @return
	 * @throws ServletException
	 */
	public static boolean update(MonitorInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder(
					"update t_monitor set name=?,`type`=?,target=?,polyMethod=?,colName=?,remark=?,cond=?,rangeType=?,"
							+ "startTime=?,stopTime=?,datetimeField=?,maxMin=?,groupFields=?,quota=?,quotaFunc=?,categoryId=? where id=?");
			// Only the editable columns are rewritten. The creator fields, createTime and index
			// keep their stored values.
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

			stmt.setString(++i, info.getName()); // 名称
			stmt.setString(++i, info.getType()); // 类型
			stmt.setString(++i, info.getTarget()); // 目标
			stmt.setString(++i, info.getPolyMethod()); // 聚合方法
			stmt.setString(++i, info.getColName()); // 字段名称
			stmt.setString(++i, info.getRemark()); // 备注
			stmt.setString(++i, info.getCond()); // 基本条件
			stmt.setString(++i, info.getRangeType()); // 时间范围类型
			stmt.setString(++i, info.getStartTime()); // 开始时间
			stmt.setString(++i, info.getStopTime()); // 结束时间
			stmt.setString(++i, info.getDatetimeField()); // 要过滤的时间字段
			stmt.setString(++i, info.getMaxMin()); // 最大最小
			stmt.setString(++i, info.getGroupFields()); // 分组字段
			stmt.setString(++i, info.getQuota()); // 指标
			stmt.setString(++i, info.getQuotaFunc()); // 指标函数
			stmt.setInt(++i, info.getCategoryId()); // 所属分类id

			// The id is the 17th and last placeholder, bound after the 16 SET values.
			stmt.setInt(++i, info.getId()); // ID

			int count = stmt.executeUpdate();

			// 日志
			logInfo.setStatus(count == 1);
			logInfo.setSql(new StringBuilder(sql.toString()).append(" count=").append(count).append(";").toString());
			LogUtils.write(logInfo);

			// Returns false when no row matched the id. The log entry above still records the
			// attempt.
			if (count != 1) {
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

	/**
	 * 更新时间
	 * 
	 * @param param
	 * @return
	 * @throws ServletException
	 */
	public static boolean updateTime(MonitorInfo param) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			/** init connection **/
			conn = C3p0.getInstance().getConnection();

			// Rewrites only the time column. This update is not written to LogInfo.
			stmt = conn.prepareStatement("update t_monitor set time=? where id=?");
			stmt.setString(1, param.getTime()); // 时间区间
			stmt.setInt(2, param.getId()); // id

			// A count other than 1, such as no row with that id, yields false.
			int count = stmt.executeUpdate();

			if (count != 1) {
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

	/**
	 * 根据ID查询
	 * 
	 * @param id
	 * @param createUid
	 * @return
	 * @throws ServletException
	 */
	public static MonitorInfo selectById(int id, int createUid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			/** init connection **/
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder("select * from t_monitor ana where id=? ");

			// An owner of 1 skips the ownership check. Any other uid only finds the monitor if it
			// created it, which makes the second placeholder present.
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}

			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);

			if (createUid != 1) {
				stmt.setInt(2, createUid);
			}

			// The full record is read, including the time-range, grouping and quota fields used
			// when the monitor runs.
			MonitorInfo info = new MonitorInfo();
			rs = stmt.executeQuery();
			// Only the first row is mapped and returned, and null means no visible row. Ids are
			// expected to be unique.
			while (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setIndex(rs.getString("index"));
				info.setName(rs.getString("name"));
				info.setType(rs.getString("type"));
				info.setTarget(rs.getString("target"));
				info.setPolyMethod(rs.getString("polyMethod"));
				info.setColName(rs.getString("colName"));
				info.setRemark(rs.getString("remark"));
				info.setCond(rs.getString("cond"));
				info.setRangeType(rs.getString("rangeType"));
				info.setDatetimeField(rs.getString("datetimeField"));
				info.setStartTime(rs.getString("startTime"));
				info.setStopTime(rs.getString("stopTime"));
				info.setMaxMin(rs.getString("maxMin"));
				info.setGroupFields(rs.getString("groupFields"));
				info.setQuota(rs.getString("quota"));
				info.setQuotaFunc(rs.getString("quotaFunc"));
				info.setCategoryId(rs.getInt("categoryId"));

				// The category name is resolved by a separate DataCategoryServices lookup. An
				// empty string is kept when that lookup returns null.
				String categoryName = ""; // 所属分类名
				DataCategoryInfo param = new DataCategoryInfo();
				param.setId(info.getCategoryId());
				param = DataCategoryServices.selectById(param);
				if (param != null)
					categoryName = param.getName();
				info.setCategoryName(categoryName);
				return info;
			}
			// No row matched, either because the id is missing or because it is owned by another
			// uid.
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 根据触发器关心项的历史id 查询
	 * 
	 * @param triggerItemHistoryId
	 * @return
	 * @throws ServletException
	 */
	public static MonitorInfo selectByTriggerItemHistoryId(int triggerItemHistoryId) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			/** init connection **/
			conn = C3p0.getInstance().getConnection();

			// The subquery maps a trigger-item history row to its monitorId, so the result is the
			// monitor that history row refers to.
			StringBuilder sql = new StringBuilder("SELECT * FROM t_monitor where id in "
					+ "(SELECT monitorId FROM t_triggerItemHistory where id=?)");

			stmt = conn.prepareStatement(sql.toString());

			stmt.setInt(1, triggerItemHistoryId);

			MonitorInfo info = new MonitorInfo();
			rs = stmt.executeQuery();
			// Only the id and name are filled in. Null is returned when the history id or its
			// monitor does not exist.
			while (rs.next()) {
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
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
	 * 根据用户名 查询
	 * 
	 * @param username
	 * @return
	 * @throws ServletException
	 */
	public static List<MonitorInfo> selectList(String username) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			/** init connection **/
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder("select * from t_monitor ana where 1=1 ");

			// The username "admin" sees every monitor. Anyone else only sees monitors whose stored
			// createUsername equals theirs.
			if (!"admin".equals(username)) {
				sql.append(" and createUsername=?  ");
			}

			// The most recently created monitors are listed first.
			sql.append(" order by ana.createTime DESC  ");

			stmt = conn.prepareStatement(sql.toString());

			// This bind is only present when the filter above was appended, so it is always
			// position 1.
			if (!"admin".equals(username)) {
				stmt.setString(1, username);
			}

			List<MonitorInfo> list = new LinkedList<MonitorInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				MonitorInfo info = new MonitorInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setType(rs.getString("type"));
				info.setTarget(rs.getString("target"));
				info.setPolyMethod(rs.getString("polyMethod"));
				info.setColName(rs.getString("colName"));
				info.setRemark(rs.getString("remark"));
				info.setCond(rs.getString("cond"));
				info.setCategoryId(rs.getInt("categoryId"));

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
	 * 根据用户名、分类数组 查询
	 * 
	 * @param username
	 * @param array
	 * @return
	 * @throws ServletException
	 */
	public static List<MonitorInfo> selectList02(String username, JSONArray array) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String categoryIds = "";
		try {
			/** init connection **/
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder("select * from t_monitor ana where 1=1 ");

			if (!"admin".equals(username)) {
				sql.append(" and createUsername=?  ");
			}

			// A null or empty array adds no category filter. Otherwise, one placeholder is added
			// per element, separated by commas. For two categories the clause reads "categoryId in
			// ( ? , ? )".
			if (array != null && array.size() > 0) {
				sql.append(" and categoryId in ( ");
				for (int i = 0; i < array.size(); i++) {
					// Each array element must be a DataCategoryTree. Any other element type throws
					// ClassCastException, which is wrapped in a ServletException.
					DataCategoryTree item = (DataCategoryTree) array.get(i);
					// The comma is added before every element except the first, detected by
					// categoryIds still being blank.
					if (StringUtils.isNotBlank(categoryIds)) {
						categoryIds += ",";
						sql.append(" , ");
					}
					categoryIds += item.getId();
					sql.append(" ? ");
				}
				sql.append(" ) ");
			}

			sql.append(" order by ana.id DESC  ");

			stmt = conn.prepareStatement(sql.toString());
			// For a non-admin user with categories 3 and 7, the positions are username=1, 3 at 2
			// and 7 at 3. For admin, the categories start at 1.
			int n = 0;
			if (!"admin".equals(username)) {
				n++;
				stmt.setString(n, username);
			}

			if (array != null && array.size() > 0) {
				for (int i = 0; i < array.size(); i++) {
					DataCategoryTree item = (DataCategoryTree) array.get(i);
					n++;
					stmt.setInt(n, item.getId());
				}
			}

			List<MonitorInfo> list = new LinkedList<MonitorInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				MonitorInfo info = new MonitorInfo();
				info.setId(rs.getInt("id"));
				info.setName(rs.getString("name"));
				info.setType(rs.getString("type"));

				info.setTarget(rs.getString("target"));

				// Converts target codes to display labels, as the paged queries do. A null target
				// throws there as well.
				if (info.getTarget().equals("searchCount")) {
					info.setTarget("记录数监控");
				} else if (info.getTarget().equals("groupSearchCount")) {
					info.setTarget("分组记录数监控");
				} else if (info.getTarget().equals("colmPolymery")) {
					info.setTarget("按某字段的聚合值");
				}

				info.setPolyMethod(rs.getString("polyMethod"));
				info.setColName(rs.getString("colName"));
				info.setRemark(rs.getString("remark"));
				info.setCond(rs.getString("cond"));
				info.setCategoryId(rs.getInt("categoryId"));
				info.setCreateTime(rs.getString("createTime"));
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
	 * 查询列表
	 * 
	 * @param ids
	 * @return
	 * @throws ServletException
	 */
	public static List<MonitorInfo> selectListByIds(Set<Integer> ids) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			/** init connection **/
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder("select * from t_monitor where 1=1 ");
			// A null or empty set adds no id filter, so the query returns every monitor.
			if (ids != null && ids.size() > 0) {
				sql.append(" and id in (");
				Iterator<Integer> it = ids.iterator();
				while (it.hasNext()) {
					it.next();
					sql.append("?").append(",");
				}
				// Removes the comma left after the last "?". For {146,147} this gives "id in
				// (?,?)".
				if (sql.toString().endsWith(",")) {
					sql.deleteCharAt(sql.length() - 1);
				}
				sql.append(")");
			}

			stmt = conn.prepareStatement(sql.toString());
			// Iterates the same unmodified set again, so values are bound in the order the
			// placeholders were counted.
			if (ids != null && ids.size() > 0) {
				int n = 1;
				Iterator<Integer> it = ids.iterator();
				while (it.hasNext()) {
					// Positions start at 1, as JDBC parameter indexes require.
					stmt.setInt(n, it.next());
					n++;
				}
			}

			List<MonitorInfo> list = new LinkedList<MonitorInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				MonitorInfo info = new MonitorInfo();
				info.setId(rs.getInt("id"));
				info.setIndex(rs.getString("index"));
				info.setName(rs.getString("name"));
				info.setType(rs.getString("type"));
				info.setTarget(rs.getString("target"));
				info.setPolyMethod(rs.getString("polyMethod"));
				info.setColName(rs.getString("colName"));
				info.setRemark(rs.getString("remark"));
				info.setCond(rs.getString("cond"));
				info.setRangeType(rs.getString("rangeType"));
				info.setDatetimeField(rs.getString("datetimeField"));
				info.setStartTime(rs.getString("startTime"));
				info.setStopTime(rs.getString("stopTime"));
				info.setGroupFields(rs.getString("groupFields"));
				info.setMaxMin(rs.getString("maxMin"));
				info.setQuota(rs.getString("quota"));
				info.setQuotaFunc(rs.getString("quotaFunc"));
				info.setCategoryId(rs.getInt("categoryId"));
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
	 * 根据ID 删除
	 * 
	 * @param id
	 * @param logInfo
	 * @return
	 * @throws ServletException
	 */
	public static boolean deleteById(int id, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			/** init connection **/
			conn = C3p0.getInstance().getConnection();
			stmt = conn.createStatement();
			// query
			String sql = new StringBuilder("delete from t_monitor where id = ").append(id).toString();
			logInfo.setSql(sql.toString());
			// The int id is concatenated into the SQL. The statement text is recorded on logInfo
			// before it runs. The result is true only if exactly one row was deleted.
			int sql_update = stmt.executeUpdate(sql);
			return (sql_update == 1);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 * 是否存在
	 * 
	 * @param name
	 * @param createUid
	 * @return
	 */
	public static MonitorInfo decideExist(String name, String createUid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			/** init connection **/
			conn = C3p0.getInstance().getConnection();

			StringBuilder sql = new StringBuilder("select * from t_monitor where name=?");
			// A null or empty createUid checks the name across all owners. Otherwise, only that
			// owner's monitors are matched.
			if (createUid != null && !createUid.equals("")) {
				sql.append(" and createUid=?");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, name);

			if (createUid != null && !createUid.equals("")) {
				stmt.setString(2, createUid);
			}

			rs = stmt.executeQuery();
			// Returns a MonitorInfo holding just the id of the first row with that exact name.
			while (rs.next()) {
				MonitorInfo info = new MonitorInfo();
				info.setId(rs.getInt("id"));
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is printed and rethrown unchecked, so a null result means no match.
			try {
				throw new ServletException(e);
			} catch (ServletException e1) {
				e1.printStackTrace();
				throw new RuntimeException(e1);
			}
		} finally {
			closeAll(conn, stmt, rs);
		}
		// No monitor with this name exists for the given scope.
		return null;
	}

}
