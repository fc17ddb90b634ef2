/*
 * Reads and writes rows of the t_share table. Each public method takes its own connection from
 * C3p0 and releases it, with its statement and result set, through closeAll in a finally block.
 * Queries build their SQL by appending optional clauses, then bind values with a running index, so
 * the clause order and the bind order must stay in step. Each row becomes a ShareInfo through
 * readRes, which runs one more query per row to look up the org name. Every write stores its SQL
 * on the LogInfo. Failures are printed and rethrown as ServletException, except in selectListAll,
 * which returns null after an SQLException.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.ShareInfo;
import com.belratix.realTime.services.db.bean.sys.OrgInfo;
import com.belratix.realTime.services.db.sys.OrgServices;
import com.belratix.realTime.services.util.SystemProperties;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 共享
 *
 */
public class ShareServices extends CommonServices {

	static Logger logger = Logger.getLogger(ProjectServices.class);

	public static void main(String[] args) throws Exception {
		// The properties are loaded and the pool is set up before any query, because every method
		// here draws its connection from C3p0.
		SystemProperties.getInstance().load();
		C3p0.getInstance().init();

		ShareInfo pro = new ShareInfo();
		pro.setId(4);
		PagerModel pm = new PagerModel();
		ShareServices.selectPagerList(pro, pm);

		System.out.println(pm);
	}

	/**
	 *
	 * TODO(分页的共享集合)
	 *
	 * @param info
	 * @param pm
	 * @return
	 * @throws ServletException
	 */
	public static PagerModel selectPagerList(ShareInfo info, PagerModel pm) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Starting with 1=1 lets each optional filter be appended with a leading "and",
			// whichever filters are present.
			StringBuilder sql = new StringBuilder("select * from t_share where 1=1 ");
			// A blank resources value adds no filter. A non-blank value matches anywhere in the
			// column, because it is bound below as %value%.
			if (StringUtils.isNotBlank(info.getResources())) {// 模糊查询
				sql.append(" and resources like ? ");
			}
			if(StringUtils.isNotBlank(info.getType())) {
				sql.append(" and type=? ");
			}
			// Any createUid other than the string "1" limits rows to that creator, and this
			// includes null, which binds a NULL that no row equals. The value "1" lists every
			// creator's shares.
			if (!"1".equals(info.getCreateUid())) {
				sql.append(" and createUid=? ");
			}
			// Rows come with the newest id first. limit takes the row offset and then the row
			// count, so an offset of 20 and a page size of 10 return rows 21 to 30.
			sql.append(" order by id desc limit ?,?");

			stmt = conn.prepareStatement(sql.toString());
			// paramIndex counts the placeholders bound so far, so each bind below must use the
			// same conditions and order as the clauses above. For example, with resources blank,
			// type set and createUid "1", type binds at 1, the offset at 2 and the page size at 3.
			int paramIndex = 0;
			if (StringUtils.isNotBlank(info.getResources())) {
				paramIndex++;
				stmt.setString(paramIndex, new StringBuilder("%").append(info.getResources()).append("%").toString());
			}
			if(StringUtils.isNotBlank(info.getType())) {
				paramIndex++;
				stmt.setString(paramIndex,info.getType());
			}
			if (!"1".equals(info.getCreateUid())) {
				paramIndex++;
				stmt.setString(paramIndex, info.getCreateUid());
			}
			paramIndex++;
			stmt.setInt(paramIndex, pm.getOffset());
			paramIndex++;
			stmt.setInt(paramIndex, pm.getPageSize());
			rs = stmt.executeQuery();

			List<ShareInfo> list = new LinkedList<>();
			while (rs.next()) {
				readRes(rs);
				list.add(readRes(rs));
			}
			// The list is set first. The total then comes from a second query, on its own
			// connection and with the same filters. cacl runs only after both are set.
			pm.setList(list);
			pm.setTotal(selectPagerListCount(info));
			pm.cacl();
			return pm;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 *
	 * TODO(获取共享记录数量)
	 *
	 * @param info
	 * @return
	 * @throws ServletException
	 */
	public static int selectPagerListCount(ShareInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Uses the same three filters as selectPagerList but no paging, so the count covers
			// every matching row. The clauses come in a different order here, and the binds below
			// follow this order.
			StringBuilder sql = new StringBuilder("select count(*) c from t_share where 1=1 ");
			if (!"1".equals(info.getCreateUid())) {
				sql.append(" and createUid = ? ");
			}
			if (StringUtils.isNotBlank(info.getResources())) {// 模糊查询
				sql.append(" and resources like ? ");
			}
			if(StringUtils.isNotBlank(info.getType())) {
				sql.append(" and type=? ");
			}
			stmt = conn.prepareStatement(sql.toString());

			int paramIndex = 0;
			if (!"1".equals(info.getCreateUid())) {
				paramIndex++;
				stmt.setString(paramIndex, info.getCreateUid());
			}
			if (StringUtils.isNotBlank(info.getResources())) {// 模糊查询
				paramIndex++;
				stmt.setString(paramIndex, new StringBuilder("%").append(info.getResources()).append("%").toString());
			}
			if(StringUtils.isNotBlank(info.getType())) {
				paramIndex++;
				stmt.setString(paramIndex,info.getType());
			}
			rs = stmt.executeQuery();
			// count(*) always returns one row, so the 0 branch is only a guard.
			if (!rs.next())
				return 0;
			return rs.getInt("c");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 *
	 * TODO(添加)
	 *
	 * @param pro
	 * @return
	 * @throws ServletException
	 */
	public static boolean insert(ShareInfo pro, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int r, autoId;
		try {
			conn = C3p0.getInstance().getConnection();
			// createtime comes from the database clock through now(), not from the caller.
			StringBuilder sql = new StringBuilder(
					"insert into t_share (`type`,`resources`,`createtime`,`createUid`,shareType,shareUsers,orgId,esType) values (?,?,now(),?,?,?,?,?)");
			// Generated keys are requested so that the new row's id can be copied back into pro.
			stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setString(1, pro.getType());
			stmt.setString(2, pro.getResources());
			stmt.setString(3, pro.getCreateUid());
			stmt.setString(4, pro.getShareType());
			stmt.setString(5, pro.getShareUsers());
			stmt.setInt(6, pro.getOrgId());
			stmt.setString(7, pro.getEsType());
			r = stmt.executeUpdate();

			// The log entry counts as a success only when exactly one row was inserted, and the
			// count is appended to the logged SQL.
			logInfo.setStatus(r == 1);
			logInfo.setSql(new StringBuilder(sql.toString()).append(" count=").append(r).append(";").toString());
			LogUtils.write(logInfo);

			// pro keeps its old id when no row was inserted or when no key comes back.
			if (r == 1) {
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					autoId = rs.getInt(1);
					pro.setId(autoId);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// r is always assigned by this point, because an SQLException from executeUpdate leaves
		// the method through the throw.
		return r == 1;
	}

	/**
	 *
	 * TODO(获取所有)
	 *
	 * @return
	 */
	public static List<String> selectListAll(String type) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only rows with status 'y' are read, and only their resources column, with no
			// ordering applied.
			StringBuilder sql = new StringBuilder("select * from t_share where `type`=? and status='y'");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1,type);
			rs = stmt.executeQuery();
			List<String> list = new LinkedList<>();
			while (rs.next()) {
				list.add(rs.getString("resources"));
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeAll(conn, stmt, rs);
		}
		// Reached only after an SQLException, so on failure callers get null instead of an empty
		// list.
		return null;
	}
	/**
	 *
	 * TODO(获取与orgId,shareUser有关联的)
	 *
	 * @return
	 * @throws ServletException
	 */
	public static List<ShareInfo> selectList(ShareInfo info) throws ServletException {
		logger.error("info.getOrgId()="+info.getOrgId());
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		logger.error(info.toString());
		try {
			// The first half finds shares to users whose shareUsers text contains the given value.
			// The second finds shares to the org with the given id. Both halves need the same
			// status and type, and union also merges rows that match in every column.
			StringBuilder sql = new StringBuilder("select * from t_share where 1=1 and shareType='shareToUsers' and shareUsers like ? and status=? and `type`=? ");
			sql.append(" union ");
			sql.append(" select * from t_share where 1=1 and shareType='shareToOrg' and orgId = ? and status=? and `type`=? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			// The six binds follow the placeholders in order: the pattern, status and type for the
			// user half, then the org id, status and type for the org half.
			stmt.setString(1,new StringBuilder("%").append(info.getShareUsers()).append("%").toString());
			stmt.setString(2,info.getStatus());
			stmt.setString(3,info.getType());
			stmt.setInt(4,info.getOrgId());
			stmt.setString(5,info.getStatus());
			stmt.setString(6,info.getType());
			rs = stmt.executeQuery();
			List<ShareInfo> list = new LinkedList<>();
			Map<String,String> map = new HashMap<>();
			// Only the first row seen for each resources value and ES type is kept, so a resource
			// shared both to the user and to the org appears once, while two tables of one index
			// stay two shares. Later duplicates are dropped.
			while (rs.next()) {
				ShareInfo data = readRes(rs);
				// The key joins resources and esType with a dot. For example, logs and t1 give
				// logs.t1, and a null esType gives logs.null.
				if(map.containsKey(data.getResources() + "." + data.getEsType())){ // 过滤共享给机构跟共享给用户的共享

				}else{
					list.add(data);
					map.put(data.getResources() + "." + data.getEsType(),data.getResources());
				}
			}
			logger.error("list="+list.size());
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 *
	 * TODO(更新)
	 *
	 * @return
	 * @throws ServletException
	 */
	public static boolean update(ShareInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Only the sharing target changes. Type, resources, status and creator keep their
			// values.
			StringBuilder sql = new StringBuilder("update t_share set `shareType`=?,`shareUsers`=?,orgId=? where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, info.getShareType());
			stmt.setString(2, info.getShareUsers());
			stmt.setInt(3,info.getOrgId());
			stmt.setInt(4, info.getId());
			int count = stmt.executeUpdate();

			// Success means exactly one row changed. An id with no row gives a count of 0 and
			// false.
			logInfo.setStatus(count == 1);
			logInfo.setSql(new StringBuilder(sql.toString()).append(" count=").append(count).append(";").toString());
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
	 *
	 * TODO(删除)
	 *
	 * @param id
	 * @return
	 * @throws ServletException
	 */
	public static boolean deleteById(int id, int createUid, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("delete from t_share where id=? ");
			// With createUid 1 the row is deleted by id alone. Any other value also requires the
			// row to belong to that creator, so another user's share is left alone and the result
			// is false.
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if (createUid != 1) {
				stmt.setInt(2, createUid);
			}

			// This method sets only the SQL text on logInfo and does not call LogUtils.write.
			logInfo.setSql(sql.toString());
			return stmt.executeUpdate() == 1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 *
	 * TODO(根据资源名删除)
	 *
	 * @param resources
	 * @return
	 * @throws ServletException
	 */
	public static int deleteByResources(String resources, int createUid, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Removes every row with exactly this resources value, so the returned count may be 0,
			// 1 or more.
			StringBuilder sql = new StringBuilder("delete from t_share where `resources`=? ");
			if (createUid != 1) {
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, resources);
			if (createUid != 1) {
				stmt.setInt(2, createUid);
			}

			// Adds to any SQL already on logInfo instead of replacing it. String.valueOf turns a
			// null earlier value into the text "null".
			logInfo.setSql(new StringBuilder(String.valueOf(logInfo.getSql())).append(sql.toString()).toString());
			return stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 *
	 * TODO(根据id查询)
	 *
	 * @return
	 * @throws ServletException
	 */
	public static ShareInfo selectById(int id, int uid) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select * from t_share where 1=1 and id=? ");
			// With uid 1 any share can be read. Otherwise only the caller's own share is returned,
			// and a wrong owner gives null just as a missing id does.
			if (uid != 1) {
				sql.append(" and createUid=? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			if (uid != 1) {
				stmt.setInt(2, uid);
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				return readRes(rs);
			} else {
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 *
	 * TODO(根据id查询)
	 *
	 * @return
	 * @throws ServletException
	 */
	public static ShareInfo selectById2(int id) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Unlike selectById, this applies no creator check, so any existing id returns its
			// row.
			StringBuilder sql = new StringBuilder("select * from t_share where id=?");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				ShareInfo data = readRes(rs);
				return data;
			} else {
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	/**
	 *
	 * TODO(查询结果转换为对象)
	 *
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private static ShareInfo readRes(ResultSet rs) throws SQLException {
		ShareInfo data = new ShareInfo();
		data.setId(rs.getInt("id"));
		data.setCreateUid(rs.getString("createUid"));
		data.setType(rs.getString("type"));
		data.setResources(rs.getString("resources"));
		data.setEsType(rs.getString("esType"));
		data.setCreatetime(rs.getString("createtime"));
		// For shares to an org, the stored shareUsers value is replaced by a fixed label, so
		// callers never see that column for those rows.
		String shareType = rs.getString("shareType");
		data.setShareType(shareType);
		if("shareToOrg".equals(shareType)){
			data.setShareUsers("机构全员");
		}else{
			data.setShareUsers(rs.getString("shareUsers"));
		}
		data.setStatus(rs.getString("status"));
		data.setOrgId(rs.getInt("orgId"));
		// Each row with a positive orgId needs another OrgServices query. A missing org or a
		// failed lookup leaves the name empty instead of failing the row, and an orgId of 0 or
		// less skips the lookup.
		int orgId = rs.getInt("orgId");
		String orgName = "";
		if(orgId>0){
			OrgInfo param = new OrgInfo();
			param.setId(orgId);
			try {
				param = OrgServices.selectById(param);
				if(param!=null){
					orgName = param.getName();
				}
			} catch (ServletException e1) {
				e1.printStackTrace();
			}
		}
		data.setOrgName(orgName);
		return data;
	}

	/**
	 *
	 * TODO(更新状态)
	 *
	 * @return
	 * @throws ServletException
	 */
	public static boolean updateStatus(ShareInfo info, LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Only status changes. selectListAll lists only rows whose status is 'y'.
			StringBuilder sql = new StringBuilder("update t_share set `status`=? where id=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, info.getStatus());
			stmt.setInt(2, info.getId());

			int count = stmt.executeUpdate();

			// As in update, success means exactly one row changed.
			logInfo.setStatus(count == 1);
			logInfo.setSql(new StringBuilder(sql.toString()).append(" count=").append(count).append(";").toString());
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
	 *
	 * TODO(查询是否已经共享)
	 *
	 * @return
	 * @throws ServletException
	 */
	public static int selectAlreadyShared(ShareInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Matches exact resources, type and org id, and also the creator unless createUid is
			// "1". The creator binds at position 4 only when its clause was added.
			StringBuilder sql = new StringBuilder("select * from t_share where `resources`=? and `type`=? and `orgId`=? ");
			if (!"1".equals(info.getCreateUid())) {
				sql.append(" and `createUid`=?  ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, info.getResources());
			stmt.setString(2, info.getType());
			stmt.setInt(3, info.getOrgId());
			if (!"1".equals(info.getCreateUid())) {
				stmt.setString(4, info.getCreateUid());
			}
			rs = stmt.executeQuery();
			// Returns the id of the first matching row, or 0 when none matches. With no order by,
			// the row that comes first is not fixed when several match.
			if (rs.next()) {
				return rs.getInt("id");
			} else {
				return 0;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	/**
	 *
	 * TODO(查询是否已经共享)
	 *
	 * @return
	 * @throws ServletException
	 */
	public static List<ShareInfo> selectAlreadyShared2(ShareInfo info) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ShareInfo> list = new LinkedList<>();
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_share where `resources`=? and `type`=?  ");
			// A blank esType leaves out the esType clause, so rows with any esType match, null
			// included. A non-blank esType needs an exact match.
			if(StringUtils.isNotBlank(info.getEsType())){
				sql.append(" and `esType`=?  ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, info.getResources());
			stmt.setString(2, info.getType());
			if(StringUtils.isNotBlank(info.getEsType())){
				stmt.setString(3, info.getEsType());
			}
			rs = stmt.executeQuery();
			// Every match is returned, and each one runs its own org lookup through readRes.
			while (rs.next()) {
				ShareInfo data = readRes(rs);
				list.add(data);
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
	 *
	 * TODO(查询是否已经共享,es类型为空的)
	 *
	 * @return
	 * @throws ServletException
	 */
	public static List<ShareInfo> selectAlreadyShared3(ShareInfo info) throws ServletException {
		logger.info("selectAlreadyShared3...");
		logger.info("ShareInfo="+info);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ShareInfo> list = new LinkedList<>();
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_share where `resources`=? and `type`=?  ");
			// Only rows whose esType is SQL NULL match. A row holding an empty esType string does
			// not.
			sql.append(" and `esType` is null  ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, info.getResources());
			stmt.setString(2, info.getType());
			rs = stmt.executeQuery();
			// The loop stops after the first row, so the list holds at most one share, picked with
			// no ordering.
			while (rs.next()) {
				ShareInfo data = readRes(rs);
				list.add(data);
				break;// 一个就可以了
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
