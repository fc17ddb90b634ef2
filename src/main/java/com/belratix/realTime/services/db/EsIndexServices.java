/*
 * Keeps the t_esIndex table, which holds one row per Elasticsearch index and table (type) pair
 * with its column list, charset, owner and category, and answers queries on it. Every SQL method
 * takes a pooled connection from C3p0, binds only the parameters whose filter is present, maps
 * rows onto EsIndexInfo or IndexTree beans, closes everything in finally through closeAll, and
 * rethrows any error as ServletException. parentTree and tree build a navigation tree in two
 * passes: index nodes come from a grouped query, then treeRecursion adds table nodes and their
 * column leaves and marks nodes that an "es" clear rule covers. getTableByIndex reads the live
 * mapping from the Elasticsearch HTTP API through a curl shell call instead of the table. Where a
 * method filters by owner, a createUid of "1" or an account of "admin" drops that filter, except
 * in the paged list and its count, which always filter.
 */
package com.belratix.realTime.services.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.bean.DataCategoryInfo;
import com.belratix.realTime.services.db.bean.EsIndexInfo;
import com.belratix.realTime.services.db.bean.FlowCompInfo;
import com.belratix.realTime.services.db.bean.ShareInfo;
import com.belratix.realTime.services.db.bean.es.IndexTree;
import com.belratix.realTime.services.db.bean.sys.DataCategoryTree;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.LogUtils;
import com.belratix.realTime.utils.ShellUtils;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EsIndexServices extends CommonServices{
	
	static Logger logger = Logger.getLogger(EsIndexServices.class);
	
	/**
	 * 索引树（含清理规则标记）
	 * @param createUid
	 * @param isDelete
	 * @return
	 */
	public static JSONArray parentTree( String createUid, boolean isDelete) throws ServletException{
		
		// Clear-rule keys take the form cluster name + "/" + configured index prefix + index name,
		// and table keys add "/" + table name; for example, cluster c1, prefix log_ and index app
		// give "c1/log_app", and table t gives "c1/log_appt/"… rather "c1/log_app/t".
		String before = SystemProperties.getInstance().get("es_index");    //索引前缀
		String esClusterName = SystemProperties.getInstance().get("es_clusterName");
		String indexBefore = esClusterName+"/"+before;
		//查询清理规则
		List<String> clearRuleList = ClearRuleServices.selectListAll("es");
		// The map serves only as a set for containsKey lookups, so duplicate rules collapse into
		// one entry.
		Map<String, String> clearRuleMap = new HashMap<String, String>();
		if (CollectionUtils.isNotEmpty(clearRuleList)) {
			for (String s : clearRuleList) {
				clearRuleMap.put(s, s);
			}
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		JSONArray root = new JSONArray();
		try {
			conn = C3p0.getInstance().getConnection();
			// "1=1" lets the optional owner clause be appended with a plain "and".
			StringBuilder sql = new StringBuilder("select * from t_esIndex where 1=1");
			if(!"1".equals(createUid)){
				sql.append(" and createUid = ?  ");
			}
			// Grouping by indexName makes each index appear once, even though the table has one
			// row per table of that index.
			sql.append(" group by indexName ORDER BY id DESC ");
			stmt = conn.prepareStatement( sql.toString());
			// This check must match the one that appended the clause; otherwise placeholder 1 is
			// left unbound, or an extra parameter is set.
			if(!"1".equals(createUid)){
				stmt.setString(1, createUid);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				IndexTree item = new IndexTree();
				String indexName = rs.getString("indexName");
				item.setId(rs.getInt("id"));
				item.setName(indexName);
				item.setNodeType("indexName");
				item.setDelete(isDelete);
				item.setIsParent(true);
				item.setOpen(true);
				// This marks the index node when a clear rule covers the whole index, without a
				// table part.
				if(clearRuleMap.containsKey(indexBefore+indexName)){
					item.setIconSkin("icon00");
			    	item.setTitle("此索引设置了清理N天前的数据");
				}else{
					item.setTitle(indexName);
				}
				root.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			// The connection is released before the recursion starts, and each treeRecursion call
			// opens its own connection, so a tree with n indexes costs n + 1 queries.
			closeAll(conn, stmt, rs);
		}
		// 递归添加子节点
		if (root.size() > 0) {
			// Nodes are filled in place; the array returned holds the same IndexTree objects, now
			// carrying children.
			for(int i = 0; i < root.size(); i++){
				IndexTree indexTree = (IndexTree) root.get(i);
				treeRecursion(indexTree, createUid, isDelete, clearRuleMap, indexBefore);
			}
			return root;
		} 
		return root;
	}
	
	/**
	 * 根据索引查询表名
	 * @param indexName
	 * @return
	 */
	public static List<String> getTableByIndex(String indexName){
		// The result is built from the Elasticsearch mapping response, not from t_esIndex, so it
		// lists only types that exist in the cluster.
		List<String> tables = new LinkedList<String>();
		try {
			List<String> shareEsMapping = null;
			//判断是否有日期格式的索引名称，若有需要进行转换
			if(indexName.contains("@{")){
				indexName = changeIndexContainDate(indexName);
			}
				// URLEncoder leaves '*' unchanged, so a wildcard name still reaches the _mapping
				// endpoint as a pattern.
				String url = "curl -XGET "+SystemProperties.esHttp+"/"+URLEncoder.encode(indexName, "UTF-8")+"/_mapping/";
				shareEsMapping = ShellUtils.exec(url);
			if(CollectionUtils.isNotEmpty(shareEsMapping)){
				// The shell output arrives as separate lines, which are joined without separators
				// before JSON parsing; line breaks inside JSON are only whitespace.
				StringBuilder _mapping = new StringBuilder();
				for(String s : shareEsMapping){
					_mapping.append(s);
				}
				//解析json
				JSONObject esResult = JSON.parseObject(_mapping.toString());
				// An exact, concrete index name is a top-level key of the response, so this lookup
				// succeeds only when no wildcard was involved.
				JSONObject esIndex = esResult.getJSONObject(indexName);
				if(esIndex == null && indexName.contains("*")){
					// The response is keyed by each concrete index the wildcard matched.
					for(Object value : esResult.values()){
						JSONObject matchedMappings = ((JSONObject) value).getJSONObject("mappings");
						if(matchedMappings != null){
							for(String tableName : matchedMappings.keySet()){
								// Several matched indexes can carry the same type, so each name is
								// added once, keeping first-seen order.
								if(!tables.contains(tableName)){
									tables.add(tableName);
								}
							}
						}
					}
					return tables;
				}
				if(esIndex !=null){
					// Each key under "mappings" is a type name; the type bodies are not read.
					JSONObject mappings = esIndex.getJSONObject("mappings");
					Iterator<Map.Entry<String, Object>> it = mappings.entrySet().iterator();
					while(it.hasNext()){
						Map.Entry<String, Object> entry = it.next();
						String tableName = entry.getKey();
						tables.add(tableName);
					}
					return tables;
				}else{
					return tables;
				}
			}else{
				// Empty shell output falls through to return an empty list.
				logger.error("shareEsMapping is null");
			}
		} catch (Exception e) {
			// Any failure is only printed, and the caller gets whatever tables were collected
			// before it, possibly none.
			e.printStackTrace();
		}
		return tables;
	}

	/**
	 * Ensures a row exists for this index and table pair. When it is missing, the first row found
	 * for the index serves as a template: its type, charset, owner and category carry over, while
	 * table and columns are replaced and insert assigns a fresh id and creation time.
	 */
	public static void checkDb(String indexName, String tableName, String cols,LogInfo logInfo) throws ServletException{
		EsIndexInfo info = EsIndexServices.selectByIndexName(indexName,tableName);
		if(info == null){
			//查询索引下所有的type
			info = EsIndexServices.selectByIndexName(indexName,null);
			info.setIndexName(indexName);
			info.setTableName(tableName);
			info.setColumnNames(cols);
			boolean re = EsIndexServices.insert(info,logInfo);
			logger.info("insert es not exit = "+re);
		}
	}
	
	/**
	 *  左键树菜单
	 * @return
	 */
	public static JSONArray tree(String createUid, boolean isDelete, 
			String indexBefore, Map<String, String> clearRuleMap) throws ServletException{
		// This works like parentTree, but the caller supplies indexBefore and clearRuleMap, so
		// nodes are marked only when those keys use the same cluster/prefix/index form.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		JSONArray root = new JSONArray();
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_esIndex where 1=1");
			if(!"1".equals(createUid)){
				sql.append(" and createUid = ?  ");
			}
			sql.append(" group by indexName ORDER BY id DESC ");
			stmt = conn.prepareStatement( sql.toString());
			if(!"1".equals(createUid)){
				stmt.setString(1, createUid);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				IndexTree item = new IndexTree();
				String indexName = rs.getString("indexName");
				item.setId(rs.getInt("id"));
				item.setName(indexName);
				item.setNodeType("indexName");
				item.setDelete(isDelete);
				item.setIsParent(true);
				item.setOpen(true);
				if(clearRuleMap.containsKey(indexBefore+indexName)){
					item.setIconSkin("icon00");
			    	item.setTitle("此索引设置了清理N天前的数据");
				}else{
					item.setTitle(indexName);
				}
				root.add(item);
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// 递归添加子节点
		if (root.size() > 0) {
			for(int i = 0; i < root.size(); i++){
				IndexTree shareGrp = (IndexTree) root.get(i);
				treeRecursion(shareGrp, createUid, isDelete, clearRuleMap, indexBefore);
			}
			return root;
		} 
		return root;
	}
	
	/**
	 * Fills an index node with one child per t_esIndex row of that index. Each child is a table
	 * node whose leaves are the columns parsed from its columnNames JSON, and table nodes are
	 * marked when a clear rule names index/table.
	 */
	private static void treeRecursion(IndexTree item, String createUid, boolean isDelete, 
			Map<String, String> clearRuleMap, String indexBefore) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Unlike the parent query there is no grouping here: every row is one table of the
			// index.
			StringBuilder sql = new StringBuilder("select * from t_esIndex where indexName=?");
			if(!"1".equals(createUid)){
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement( sql.toString());
			stmt.setString(1, item.getName());
			if(!"1".equals(createUid)){
				stmt.setString(2, createUid);
			}
			rs = stmt.executeQuery();
			// Children are replaced rather than appended, so running the method again on the same
			// node does not duplicate tables.
			item.setChildren(new LinkedList<IndexTree>());
			while (rs.next()) {
				IndexTree item2 = new IndexTree();
				item2.setId(rs.getInt("id"));
				String tableName = rs.getString("tableName");
				item2.setName(tableName);
				item2.setNodeType("tableName");
				item2.setDelete(isDelete);
				item2.setIsParent(true);
				item2.setOpen(false);
				if(clearRuleMap.containsKey(indexBefore+item.getName()+"/"+tableName)){
					item2.setIconSkin("icon00");
			    	item2.setTitle("此索引设置了清理N天前的数据");
				}else{
					item2.setTitle(tableName);
				}
				item2.setChildren(new LinkedList<IndexTree>());
				// columnNames holds a JSON array string; a blank value leaves the table node with
				// an empty child list.
				if(StringUtils.isNotBlank(rs.getString("columnNames"))){
					// 获取es字段
					List<String> cols = getColumnNames(rs.getString("columnNames"));
					for(int i = 0; i < cols.size(); i++){
						IndexTree itemChild= new IndexTree();
						// Column leaves reuse the id of their table row, so several leaves share
						// one id and the row is found through it.
						itemChild.setId(rs.getInt("id"));
						itemChild.setName(cols.get(i));
						itemChild.setNodeType("columnName");
						itemChild.setDelete(isDelete);
						itemChild.setIsParent(false);
						itemChild.setOpen(false);
						itemChild.setIcon("/resources/images/field.png");
						item2.getChildren().add(itemChild);
					}
				}
				item.getChildren().add(item2);
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}	
	
	
	/**
	 * 分页列表
	 * @param param
	 * @param pm
	 * @return
	 * @throws ServletException
	 */
	public static PagerModel selectPagerList(EsIndexInfo param, PagerModel pm) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// No "1" bypass exists here: every caller sees only rows whose createUid matches.
			StringBuilder sql = new StringBuilder("SELECT * FROM t_esIndex WHERE createUid=? ");
			if(param.getCategoryId()>0){
				sql.append(" and categoryId=? ");
			}
			// MySQL-style "limit offset,count" takes the offset and page size bound as the last
			// two parameters.
			sql.append("order by indexName desc limit ?,? ");
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement( sql.toString());
			// The running counter keeps placeholder numbers right when the category clause is
			// absent: with category 5, the binds are createUid→1, category→2, offset→3, size→4;
			// without it they are 1, 2, 3.
			int paramIndex = 0;
			paramIndex++;
			stmt.setString(paramIndex, param.getCreateUid());
			if(param.getCategoryId()>0){
				paramIndex++;
				stmt.setInt(paramIndex, param.getCategoryId());
			}
			paramIndex++;
			stmt.setInt( paramIndex, pm.getOffset());
			paramIndex++;
			stmt.setInt( paramIndex, pm.getPageSize());
			rs = stmt.executeQuery();
			List<EsIndexInfo> list = new LinkedList<EsIndexInfo>();
			while (rs.next()) {
				EsIndexInfo ds = new EsIndexInfo();
				ds.setId(rs.getInt("id"));
				ds.setType(rs.getString("type"));
				ds.setIndexName(rs.getString("indexName"));
				ds.setTableName(rs.getString("tableName"));
				ds.setCreateTime(rs.getString("createtime"));
				ds.setCreateAccount(rs.getString("createAccount"));
				list.add(ds);
			}
			logger.info("list.size="+list.size());
			pm.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// The total is counted by a separate query after the page connection is closed, using the
		// same owner and category filters.
		pm.setTotal(selectPagerListCount( param));
		pm.cacl();
		return pm;
	}

	
	/**
	 * 分页总数
	 * @param param
	 * @return
	 * @throws ServletException
	 */
	public static int selectPagerListCount(EsIndexInfo param) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// These filters must stay identical to selectPagerList, or the page contents and the
			// total will disagree.
			StringBuilder sql = new StringBuilder("select count(*) c from t_esIndex where createUid=?  ");
			if(param.getCategoryId()>0){
				sql.append(" and categoryId=? ");
			}
			conn = C3p0.getInstance().getConnection();
			stmt = conn.prepareStatement( sql.toString());
			int paramIndex = 0;
			paramIndex++;
			stmt.setString(paramIndex, param.getCreateUid());
			if(param.getCategoryId()>0){
				paramIndex++;
				stmt.setInt(paramIndex, param.getCategoryId());
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt("c");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// This is reached only if count(*) returns no row, which yields 0.
		return 0;
	}

	/**
	 * 创建
	 * @param info
	 * @return
	 * @throws ServletException
	 */
	public static boolean insert(EsIndexInfo info,LogInfo logInfo) throws ServletException{
		logger.info("inser====info===="+info);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("insert into t_esIndex (`type`,`charset`,`indexName`,tableName,`columnNames`,createAccount,createUid,createtime,categoryId) values (?,?,?,?,?,?,?,now(),?)");
			stmt = conn.prepareStatement( sql.toString(), Statement.RETURN_GENERATED_KEYS);
			// The ++i sequence binds in column-list order: type→1 … createUid→7, categoryId→8;
			// reordering either side shifts every value.
			stmt.setString( ++i, info.getType());
			stmt.setString( ++i, info.getCharset());
			stmt.setString( ++i, info.getIndexName());
			stmt.setString( ++i, info.getTableName());
			stmt.setString( ++i, info.getColumnNames());
			stmt.setString( ++i, info.getCreateAccount());
			stmt.setString( ++i, info.getCreateUid());
			stmt.setInt(++i, info.getCategoryId());
			logger.debug("inser====sql===="+sql);
			int r = stmt.executeUpdate();
			// 写入日志
			logInfo.setStatus(r==1?true:false);
			logInfo.setSql(sql.toString()+" count="+r+";");
			LogUtils.write(logInfo);
			if( r == 1){
				rs = stmt.getGeneratedKeys();
				if( rs.next()){
					int autoId = rs.getInt(1);
					// The new id is written back into the caller's bean, so the caller can use
					// info.getId() after a true result.
					info.setId(autoId);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		// Falling through means the insert affected other than one row or returned no key; this
		// method never returns false, only true or an exception.
		throw new ServletException("创建失败！");
	}
	
	/**
	 * 修改索引
	 * @param info
	 * @return
	 * @throws ServletException
	 */
	public static boolean update(EsIndexInfo info, LogInfo logInfo) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// Type, owner and creation time stay untouched; the row is picked only by id.
			StringBuilder sql = new StringBuilder("update t_esIndex set `indexName`=?,`charset`=?,`tableName`=?,`columnNames`=?,updateTime=now(),categoryId=? where id=?");
			stmt = conn.prepareStatement( sql.toString(), Statement.RETURN_GENERATED_KEYS);
			stmt.setString( ++i, info.getIndexName());
			stmt.setString( ++i, info.getCharset());
			stmt.setString( ++i, info.getTableName());
			stmt.setString( ++i, info.getColumnNames());
			stmt.setInt( ++i, info.getCategoryId());
			stmt.setInt( ++i, info.getId());
			int r = stmt.executeUpdate();
			// 写入日志
			logInfo.setStatus(r==1?true:false);
			logInfo.setSql(sql.toString()+" count="+r+";");
			LogUtils.write(logInfo);
			// As with insert, any count other than 1 ends in the exception below rather than a
			// false result.
			if( r == 1){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		throw new ServletException("修改失败！");
	}
	
	
	/**
	 * 修改索引名
	 * @param info
	 * @return
	 * @throws ServletException
	 */
	public static boolean updateIndexName(EsIndexInfo info, String oldIndexName) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// This renames every row of the old index, that is all its tables, and sets the same
			// charset on each.
			StringBuilder sql = new StringBuilder("update t_esIndex set `indexName`=?,`charset`=?, updateTime=now() where `indexName`=?");
			stmt = conn.prepareStatement( sql.toString());
			stmt.setString( ++i, info.getIndexName());
			stmt.setString( ++i, info.getCharset());
			stmt.setString( ++i, oldIndexName);
			// Any positive count succeeds, and zero matching rows raise an exception.
			if( stmt.executeUpdate() > 0){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		throw new ServletException("修改失败！");
	}
	

	
	/**
	 * 通过路径查找
	 * @param path
	 * @return
	 * @throws ServletException
	 */
	public static EsIndexInfo selectByPath( String path) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// This reads t_hdfsPrivilege, not t_esIndex, and returns null when no row has the
			// path.
			StringBuilder sql = new StringBuilder("select * from t_hdfsPrivilege where path=?");
			stmt = conn.prepareStatement( sql.toString());
			stmt.setString(1, path);
			EsIndexInfo info = new EsIndexInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				info.setId( rs.getInt("id"));
				info.setType( rs.getString("type"));
				info.setType( rs.getString("path"));
				info.setCreateAccount( rs.getString("createAccount"));
			}else{
				info = null;
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	
	/**
	 * 通过索引名、表名查找字段及字符集
	 * @param index
	 * @param table
	 * @param user
	 * @return
	 * @throws ServletException
	 */
	public static EsIndexInfo getColumnNames( String index, String table, String user) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// The "admin" account skips the creator check and matches any owner.
			StringBuilder sql = new StringBuilder("select columnNames,charset from t_esIndex where indexName=? and tableName=? ");
			if( !"admin".equals( user)){
				sql.append(" and createAccount=? ");
			}
			stmt = conn.prepareStatement( sql.toString());
			stmt.setString(1, index);
			stmt.setString(2, table);
			if( !"admin".equals( user)){
				stmt.setString(3, user);
			}
			rs = stmt.executeQuery();
			// The bean is never null: when no row matches, its charset and columns stay unset.
			EsIndexInfo info = new EsIndexInfo();
			if (rs.next()) {
				info.setCharset( rs.getString("charset"));
				info.setColumnNames( rs.getString("columnNames"));
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}	
	
	
	/**
	 * 通过id查找
	 * @param id
	 * @param isTab
	 * @param createAccount
	 * @param orgId
	 * @return
	 * @throws ServletException
	 */
	public static EsIndexInfo selectByIdToJsp(String id, String isTab, String createAccount, String orgId) throws ServletException{
		logger.info("selectByIdToJsp...id = "+id+",isTab="+isTab);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// id is bound as a string and left to the database to compare against the numeric
			// column.
			StringBuilder sql = new StringBuilder("select * from t_esIndex where id=? ");
			stmt = conn.prepareStatement( sql.toString());
			stmt.setString(1, id);
			EsIndexInfo info = new EsIndexInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				String userName = rs.getString("createAccount");
				String indexName = rs.getString("indexName");
				String tableName = rs.getString("tableName");
				boolean checkFlg = true;
				// "admin" and the row's creator always get the record; anyone else starts denied
				// and needs a share that names them or their organization.
				if(!"admin".equals(createAccount) && !createAccount.equals(userName)){
					checkFlg = false;
					//当索引不属于自己创建时，若创建用户已授权，则进行编辑；否则不可编辑
					ShareInfo share = new ShareInfo();
					share.setResources(indexName);
					// Boolean.valueOf is true only for "true" in any letter case, so null or "1"
					// means an index-level check without a type.
					if(Boolean.valueOf(isTab)){
						share.setEsType(tableName);
					}
					share.setType("es");
					List<ShareInfo> shareList = ShareServices.selectAlreadyShared2(share);

					if(Boolean.valueOf(isTab)){
						//判断当前索引是否已整体分享出去
						if(shareList.size() == 0){
							shareList = ShareServices.selectAlreadyShared3(share);
							
						}
					}
					
					
					// The first matching share grants access and ends the loop; later shares are
					// not examined.
					for(int k=0;k<shareList.size();k++){
						share = shareList.get(k);
						logger.info("share = "+share);
						String shareType = share.getShareType();
						String shareUsers = share.getShareUsers();
						// The share's org id is turned into a string so it can be compared with
						// the orgId argument.
						String shareOrgId = String.valueOf(share.getOrgId());
						if("shareToOrg".equals(shareType)  && orgId.equals(shareOrgId)){
							//分享给当前登录用户的组织
							checkFlg = true;
						}else if("shareToUsers".equals(shareType) && StringUtils.isNotBlank(shareUsers)){
							//分享给当前登录用户
							String[] users = shareUsers.split(",");
							for(int i=0;i<users.length;i++){
								if(createAccount.equals(users[i]) ){
									checkFlg = true;
									break;
								}
							}
						}
						if(checkFlg){
							//退出循环
							break;
						}
					}
				}
				
				// Null is returned both for a missing row and for denied access, so callers cannot
				// tell the two apart.
				if(checkFlg){
					info.setId( rs.getInt("id"));
					info.setType( rs.getString("type"));
					info.setCharset( rs.getString("charset"));
					info.setIndexName( indexName);
					info.setTableName(tableName);
					info.setColumnNames( rs.getString("columnNames"));
					info.setCreateAccount(userName);
					info.setCategoryId(rs.getInt("categoryId"));
				}else{
					info = null;
				}
			}else{
				info = null;
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}

	
	/**
	 * 通过id查找
	 * @param id
	 * @param createAccount
	 * @return
	 * @throws ServletException
	 */
	public static EsIndexInfo selectById( String id, String createAccount) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Non-admin accounts see only rows they created; otherwise the method returns null.
			StringBuilder sql = new StringBuilder("select * from t_esIndex where id=? ");
			if(!"admin".equals(createAccount)){
				sql.append(" and createAccount=? ");
			}
			stmt = conn.prepareStatement( sql.toString());
			stmt.setString(1, id);
			if(!"admin".equals(createAccount)){
				stmt.setString(2, createAccount);
			}
			EsIndexInfo info = new EsIndexInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				info.setId( rs.getInt("id"));
				info.setType( rs.getString("type"));
				info.setCharset( rs.getString("charset"));
				info.setIndexName( rs.getString("indexName"));
				info.setTableName( rs.getString("tableName"));
				info.setColumnNames( rs.getString("columnNames"));
				info.setCreateAccount(rs.getString("createAccount"));
				info.setCategoryId(rs.getInt("categoryId"));
			}else{
				info = null;
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		
	}
	
	/**
	 * 根据索引名称、表名
	 * @param indexName
	 * @param tableName
	 * @return
	 * @throws ServletException
	 */
	public static EsIndexInfo selectByIndexName( String indexName, String tableName) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// With a blank tableName, the first row of the index that the database returns is
			// used, standing for the index as a whole.
			StringBuilder sql = new StringBuilder("select * from t_esIndex where indexName=? ");
			if(StringUtils.isNotBlank(tableName)){
				sql.append(" and tableName=? ");
			}
			stmt = conn.prepareStatement( sql.toString());
			stmt.setString(1, indexName);
			if(StringUtils.isNotBlank(tableName)){
				stmt.setString(2, tableName);
			}
			EsIndexInfo info = new EsIndexInfo();
			rs = stmt.executeQuery();
			if (rs.next()) {
				info.setId( rs.getInt("id"));
				info.setType( rs.getString("type"));
				info.setCharset( rs.getString("charset"));
				info.setIndexName( rs.getString("indexName"));
				info.setTableName( rs.getString("tableName"));
				info.setColumnNames( rs.getString("columnNames"));
				info.setCreateAccount(rs.getString("createAccount"));
				info.setCreateUid(rs.getString("createUid"));
				// getInt gives 0 for SQL NULL, so a NULL or non-positive category becomes 0 with
				// the default name; a positive id whose lookup returns null keeps that id but
				// still gets the default name.
				int categoryId = rs.getInt("categoryId");
				String categoryName = "全部分类";
				if(categoryId > 0){
					DataCategoryInfo dataCategoryInfo = DataCategoryServices.selectById02(rs.getInt("categoryId"));
					if(dataCategoryInfo != null){
						categoryName = dataCategoryInfo.getName();
					}
				}else{
					categoryId = 0;
				}
				info.setCategoryId(categoryId);
				info.setCategoryName(categoryName);
				info.setCreateTime(rs.getString("createTime"));
			}else{
				info = null;
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		
	}
	
	/**
	 * 根据数据管理配置的分类，查询索引表名
	 * @param createUid
	 * @param array
	 * @return
	 * @throws ServletException
	 */
	public static List<EsIndexInfo> selectEsList(int createUid, JSONArray array) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String categoryIds = "";
		try {
			conn = C3p0.getInstance().getConnection();
			// DISTINCT gives one row per index; the tables of each index are fetched separately
			// below.
			StringBuilder sql = new StringBuilder("select DISTINCT indexName from t_esIndex where 1=1");
			if(createUid!=1){
				sql.append(" and createUid=? ");
			}
			// One placeholder is added per category, with a comma before every one after the
			// first; three categories give "and categoryId in (?,?,?)". The categoryIds string
			// only tracks that first-item state and feeds the log line.
			if(array!=null && array.size()>0  ){
				sql.append(" and categoryId in (");
				for(int i=0;i<array.size();i++){
					DataCategoryTree item = (DataCategoryTree) array.get(i);
					if(StringUtils.isNotBlank(categoryIds )){
						categoryIds +=",";
						sql.append(",");
					}
					categoryIds += item.getId();
					sql.append("?");
				}
				sql.append(") ");
			}
			stmt = conn.prepareStatement( sql.toString());
			int paramIndex = 0;
			// Binding follows the order the clauses were appended: createUid first when present,
			// then each category id in array order.
			if(createUid!=1){
				stmt.setInt(++paramIndex, createUid);
			}
			if(array!=null && array.size()>0 ){
				for(int i=0;i<array.size();i++){
					DataCategoryTree item = (DataCategoryTree) array.get(i);
					stmt.setInt(++paramIndex, item.getId());
				}
			}
			logger.info("sql = "+sql.toString()+",categoryIds="+categoryIds);
			List<EsIndexInfo> list = new LinkedList<EsIndexInfo>();
			rs = stmt.executeQuery();
			String es_index = SystemProperties.getInstance().get("es_index");
			while (rs.next()) {
				EsIndexInfo info = new EsIndexInfo();
				String indexName = rs.getString("indexName");
				// The returned name carries the configured prefix, while the nested queries below
				// use the stored, unprefixed name.
				info.setIndexName( es_index + indexName);
				// Each index costs two more queries: its tables filtered by the same categories,
				// and its first row for the creation time.
				List<String> tableList = selectTableByIndexAndCategory(indexName, array);
				String tables = "";
				// Table names are joined with commas, for example ["t1","t2"] → "t1,t2"; with no
				// match the result is "".
				for(int k=0;k<tableList.size();k++){
					if(StringUtils.isNotBlank(tables)){
						tables += ",";
					}
					tables += tableList.get(k);
				}
				info.setTableName(tables);
				EsIndexInfo esIndexInfo = selectByIndexName(indexName, null);
				String createTime = "";
				if(esIndexInfo!=null){
					createTime = esIndexInfo.getCreateTime();
				}
				info.setCreateTime(createTime);
				list.add( info);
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
	 * 根据用户查找所有es索引
	 * @param createUid
	 * @return
	 * @throws ServletException
	 */
	public static List<EsIndexInfo> selectByUser( String createUid) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_esIndex where 1=1");
			if(!"1".equals(createUid)){
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement( sql.toString());
			if(!"1".equals(createUid)){
				stmt.setString(1, createUid);
			}
			List<EsIndexInfo> list = new LinkedList<EsIndexInfo>();
			rs = stmt.executeQuery();
			String es_index = SystemProperties.getInstance().get("es_index");
			while (rs.next()) {
				EsIndexInfo info = new EsIndexInfo();
				info.setId( rs.getInt("id"));
				info.setType( rs.getString("type"));
				info.setCharset( rs.getString("charset"));
				// Unlike the row data, the index name here has the configured prefix in front.
				info.setIndexName(es_index + rs.getString("indexName"));
				info.setTableName(rs.getString("tableName"));
				info.setColumnNames( rs.getString("columnNames"));
				info.setCreateAccount(rs.getString("createAccount"));
				info.setCategoryId(rs.getInt("categoryId"));
				// The category name is left empty rather than looked up, sparing one query per
				// row.
				info.setCategoryName("");
				list.add( info);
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
	 * 根据用户查找所有es索引
	 * @param createUid
	 * @return
	 * @throws ServletException
	 */
	public static Set<String> selectByUser2( String createUid) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			StringBuilder sql = new StringBuilder("select * from t_esIndex where 1=1");
			if(!"1".equals(createUid)){
				sql.append(" and createUid=? ");
			}
			stmt = conn.prepareStatement( sql.toString());
			if(!"1".equals(createUid)){
				stmt.setString(1, createUid);
			}
			rs = stmt.executeQuery();
			String es_index = SystemProperties.getInstance().get("es_index");
			// The set collapses an index that has several table rows into one entry.
			Set<String> userIndex = new HashSet<String>();
			while (rs.next()) {
				userIndex.add(es_index + rs.getString("indexName"));
			}
			return userIndex;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	
	/**
	 * 根据表名查找字段
	 * @param tableName
	 * @return
	 * @throws ServletException
	 */
	public static String selectColumnNames( String tableName) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String columnNames = "";
		try {
			conn = C3p0.getInstance().getConnection();
			// The lookup is by table name alone, so when several indexes have that table, the
			// first row returned decides; "" is returned when none exists.
			StringBuilder sql = new StringBuilder("select columnNames from t_esIndex where tableName=?");
			stmt = conn.prepareStatement( sql.toString());
			stmt.setString(1, tableName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				columnNames = rs.getString("columnNames");
			}
			return columnNames;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	/**
	 * 获取字段
	 * @param columnNames
	 * @return
	 */
	public static List<String> getColumnNames( String columnNames) throws ServletException {
		// The input must be a JSON array of objects with COLUMN_NAME and TYPE_NAME; for example,
		// [{"COLUMN_NAME":"age","TYPE_NAME":"int"}] gives ["age(int)"], and a missing key shows as
		// "null" inside the text.
		JSONArray _jsonList = JSON.parseArray(columnNames);
		List<String> _hbaseList = new LinkedList<String>();
		for( int i=0; i<_jsonList.size(); i++){
			JSONObject item = _jsonList.getJSONObject( i);
			String hbase = item.getString("COLUMN_NAME") + "(" + item.getString("TYPE_NAME") + ")";	
			_hbaseList.add( hbase);
		}
		return _hbaseList;
	}	
	
	
	/**
	 * 根据用户选择的分类，查询索引
	 * @param createAccount
	 * @param array
	 * @return
	 * @throws ServletException
	 */
	public static List<String> selectIndexByUser( String createAccount, JSONArray array ) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String categoryIds = "";
		try {
			conn = C3p0.getInstance().getConnection();
			// The owner here is matched on createAccount, not createUid, and "admin" sees every
			// index.
			StringBuilder sql = new StringBuilder("select DISTINCT indexName from t_esIndex where 1=1");
			if(!"admin".equals(createAccount)){
				sql.append(" and createAccount=? ");
			}
			// A null or empty category array means no category filter at all, not an empty result.
			if(array!=null && array.size()>0  ){
				sql.append(" and categoryId in ( ");
				for(int i=0;i<array.size();i++){
					DataCategoryTree item = (DataCategoryTree) array.get(i);
					if(StringUtils.isNotBlank(categoryIds )){
						categoryIds +=",";
						sql.append(" , ");
					}
					categoryIds += item.getId();
					sql.append(" ? ");
				}
				sql.append(" ) ");
			}
			stmt = conn.prepareStatement( sql.toString());
			int paramIndex = 0;
			if(!"admin".equals(createAccount)){
				stmt.setString(++paramIndex, createAccount);
			}
			if(array!=null && array.size()>0 ){
				for(int i=0;i<array.size();i++){
					DataCategoryTree item = (DataCategoryTree) array.get(i);
					stmt.setInt(++paramIndex, item.getId());
				}
			}
			// The SQL and the category id list are logged for each call.
			logger.error("selectIndexByUser sql= "+sql.toString()+",categoryIds="+categoryIds);
			List<String> list = new LinkedList<String>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add( rs.getString("indexName"));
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
	 * 根据用户查询索引
	 * @param createAccount
	 * @return
	 * @throws ServletException
	 */
	public static List<String> selectIndexByUser02( String createAccount ) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Returns each index name once for the account, with no category filter.
			StringBuilder sql = new StringBuilder("select DISTINCT indexName from t_esIndex where 1=1");
			if(!"admin".equals(createAccount)){
				sql.append(" and createAccount=? ");
			}
			stmt = conn.prepareStatement( sql.toString());
			int paramIndex = 0;
			if(!"admin".equals(createAccount)){
				stmt.setString(++paramIndex, createAccount);
			}
			List<String> list = new LinkedList<String>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add( rs.getString("indexName"));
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
	 * 根据用户查找所有表名
	 * @param createAccount
	 * @return
	 * @throws ServletException
	 */
	public static List<String> selectTableByUser( String createAccount) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Not distinct: a table name used under two indexes appears twice.
			StringBuilder sql = new StringBuilder("select tableName from t_esIndex where 1=1");
			if(!"admin".equals(createAccount)){
				sql.append(" and createAccount=? ");
			}
			stmt = conn.prepareStatement( sql.toString());
			if(!"admin".equals(createAccount)){
				stmt.setString(1, createAccount);
			}
			List<String> list = new LinkedList<String>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add( rs.getString("tableName"));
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
	 * 根据索引查找所有表名
	 * @param index
	 * @return
	 * @throws ServletException
	 */
	public static List<String> selectTableByIndex( String index) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Returns the tables recorded for one stored (unprefixed) index name, in database
			// order.
			StringBuilder sql = new StringBuilder("select tableName from t_esIndex where indexName=?");
			stmt = conn.prepareStatement( sql.toString());
			stmt.setString(1, index);
			List<String> list = new LinkedList<String>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add( rs.getString("tableName"));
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
	 * 根据索引查找所有表名，且根据数据管理配置的分类关联筛选
	 * @param index
	 * @param array
	 * @return
	 * @throws ServletException
	 */
	public static List<String> selectTableByIndexAndCategory( String index, JSONArray array ) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String categoryIds = "";
		try {
			conn = C3p0.getInstance().getConnection();
			// With a null or empty array this returns every table of the index, like
			// selectTableByIndex.
			StringBuilder sql = new StringBuilder("select tableName from t_esIndex where indexName=? ");
			if(array!=null && array.size()>0  ){
				sql.append(" and categoryId in (");
				for(int i=0;i<array.size();i++){
					DataCategoryTree item = (DataCategoryTree) array.get(i);
					if(StringUtils.isNotBlank(categoryIds )){
						categoryIds +=",";
						sql.append(",");
					}
					categoryIds += item.getId();
					sql.append("?");
				}
				sql.append(")");
			}
			stmt = conn.prepareStatement( sql.toString());
			int paramIndex = 0;
			stmt.setString(++paramIndex, index);
			if(array!=null && array.size()>0 ){
				for(int i=0;i<array.size();i++){
					DataCategoryTree item = (DataCategoryTree) array.get(i);
					stmt.setInt(++paramIndex, item.getId());
				}
			}
			rs = stmt.executeQuery();
			List<String> list = new LinkedList<String>();
			while (rs.next()) {
				list.add( rs.getString("tableName"));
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
	 * 通过indexName查找
	 * @param name
	 * @return
	 * @throws ServletException
	 */
	public static int selectExistByName( String name) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int c = 0;
		try {
			conn = C3p0.getInstance().getConnection();
			// The count equals the number of table rows of the index; 0 means the index is not
			// recorded.
			StringBuilder sql = new StringBuilder("select count(*) c from t_esIndex where indexName=?");
			stmt = conn.prepareStatement( sql.toString());
			stmt.setString(1, name);
			rs = stmt.executeQuery();
			if (rs.next()) {
				c = rs.getInt("c");
			}
			return c;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	
	
	/**
	 * 通过indexName查找
	 * @param name
	 * @return
	 * @throws ServletException
	 */
	public static String selectExistByName01( String name) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String id = "";
		try {
			conn = C3p0.getInstance().getConnection();
			// Returns the id of the first row found for the index, or "" when there is none.
			StringBuilder sql = new StringBuilder("select id from t_esIndex where indexName=?");
			stmt = conn.prepareStatement( sql.toString());
			stmt.setString(1, name);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getString("id");
			}
			return id;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	/***
	 * check insert type name is repeate
	 * @param name
	 * @param indexId
	 * @return
	 * @throws ServletException
	 */
	public static boolean checkTableName( String name,String indexId) throws ServletException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean flag = false;
		try {
			conn = C3p0.getInstance().getConnection();
			// The subquery finds the index name of row indexId, so the check asks whether that
			// index already has a row with this table name; it returns true when any such row
			// exists.
			StringBuilder sql = new StringBuilder("SELECT id FROM t_esIndex WHERE tableName =? AND indexName=(SELECT indexName FROM t_esIndex WHERE id=?)");
			stmt = conn.prepareStatement( sql.toString());
			stmt.setString(1, name);
			stmt.setString(2, indexId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				flag = true;
			}
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
	}
	
	
	/**
	 * 删除索引
	 * @param id
	 * @param createAccount
	 * @return
	 * @throws ServletException
	 */
	public static boolean deleteById( int id, String createAccount) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			// Non-admin callers can delete only rows they created.
			StringBuilder sql = new StringBuilder("delete from t_esIndex where id = ? ");
			if(!"admin".equals(createAccount)){
				sql.append(" and createAccount=? ");
			}
			stmt = conn.prepareStatement( sql.toString());
			stmt.setInt(1, id);
			if(!"admin".equals(createAccount)){
				stmt.setString(2, createAccount);
			}
			int del = stmt.executeUpdate();
			// A row that is missing or belongs to someone else affects 0 rows and raises the
			// exception below rather than returning false.
			if(del==1){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		throw new ServletException("删除失败！");
	}
	
	
	
	/**
	 * 删除索引
	 * @param id
	 * @param indexName
	 * @param tableName
	 * @param createUid
	 * @param logInfo
	 * @return
	 * @throws ServletException
	 */
	public static boolean deleteByIdAndName( Integer id, String indexName, String tableName, int createUid,LogInfo logInfo) throws ServletException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = C3p0.getInstance().getConnection();
			String sqlString = "";
			// A non-blank indexName removes every table row of that index; otherwise exactly one
			// row is removed, chosen by id and table name together.
			if(StringUtils.isNotBlank(indexName)){
				sqlString = "delete from t_esIndex where indexName=? ";
			}else{
				sqlString = "delete from t_esIndex where id=? and tableName=? ";
			}
			StringBuilder sql = new StringBuilder(sqlString);
			// A createUid of 1 removes rows of any owner.
			if(createUid!=1){
				sql.append(" and createUid=?  ");
			}
			stmt = conn.prepareStatement( sql.toString());
			int paramIndex = 0;
			if(StringUtils.isNotBlank(indexName)){
				stmt.setString(++paramIndex, indexName);
			}else{
				stmt.setInt(++paramIndex, id);
				stmt.setString(++paramIndex, tableName);
			}
			if(createUid!=1){
				stmt.setInt(++paramIndex, createUid);
			}
			// Only the SQL text is set on logInfo here; no status is set and nothing is written to
			// the log.
			logInfo.setSql(sql.toString());
			logger.info("执行删除的"+sql);
			int del = stmt.executeUpdate();
			logger.info("del = "+del);
			// Any positive count succeeds, as a whole-index delete can remove many rows.
			if(del>0){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			closeAll(conn, stmt, rs);
		}
		throw new ServletException("删除失败！");
	}
	
	/**
	 * 将yyyyMMdd等时间格式转换成*
	 * @param str
	 * @return
	 */
	private static String changeIndexContainDate(String str){
		// The greedy groups split the name around the last "@{...}"; for example,
		// "Log@{yyyyMMdd}_X" gives prefix "Log", placeholder "yyyyMMdd" and suffix "_X", which
		// returns "log*_x".
		Matcher matcher = Pattern.compile("(.*)@\\{(.*)\\}(.*)").matcher(str);
		String prefix = null;
		String placeholder = null;
		String suffix = null;
		// This pattern always has three groups, so the outcome depends only on find().
		if(matcher.find() && matcher.groupCount() == 3){
			prefix = matcher.group(1);
			placeholder = matcher.group(2);
			suffix = matcher.group(3);
		}
		//prefix全部转小写
		if(prefix!=null){
			// Prefix and suffix are lowercased because Elasticsearch index names must be
			// lowercase.
			prefix = prefix.toLowerCase();
		}
		if(placeholder!=null){
			//placeholder如果是特殊字符且转成*
			if("yyyyMMdd".equals(placeholder) || "yyyyMM".equals(placeholder) || "yyyy".equals(placeholder) || "yyyyMMdd".equals(placeholder) || "yyyyMMddhhmmss".equals(placeholder)
					 || "yyyyMMddhh".equals(placeholder) || "yyyyMMddhhmm".equals(placeholder) || "hhmmss".equals(placeholder) || "hhmm".equals(placeholder) || "hh".equals(placeholder)){
				// Only these exact, case-sensitive patterns become "*"; anything else, such as
				// "YYYYMMDD", is put back as the literal "@{...}".
				placeholder = "*";
			}else{
				placeholder = "@{"+placeholder+"}";
			}
		}
		if(suffix!=null){
			suffix = suffix.toLowerCase();
		}
		return prefix + placeholder + suffix;
	}
	
	/**
	 * Scans the flow components of the user for one whose stored config writes to or reads from
	 * the given "index/table" key. It returns the flowId of the first match, or 0 when none
	 * matches or the lookup fails.
	 */
	public static int getFlowIds(String indextable, String username){
		int flowId = 0;
		try {
			List<FlowCompInfo> list = FlowCompServices.selectListById(username);
			for(int i=0;i<list.size();i++){
				FlowCompInfo info = list.get(i);
				String index = "";
				String table = "";
				String code = info.getCode();
				String config = info.getConfig();
				if(StringUtils.isNotBlank(config)){
					// config is JSON whose "storeinfo" object holds the target location, and the
					// component code decides where the fields sit.
					JSONObject storeinfo = JSON.parseObject(config).getJSONObject("storeinfo");
					// "toEs" keeps index and table directly in storeinfo, while "realtimeReceive"
					// keeps them under storeinfo.esconfig as index and sourceType; other codes
					// leave both empty.
					if("toEs".equals(code)){
						index = storeinfo.getString("index");
						table = storeinfo.getString("table");
					}else if("realtimeReceive".equals(code)){
						index = storeinfo.getJSONObject("esconfig").getString("index");
						table = storeinfo.getJSONObject("esconfig").getString("sourceType");
					}
					// The key compared is index + "/" + table, for example "app/log".
					if(indextable.equals(index+"/"+table)){
						flowId = info.getFlowId();
						break;
					}
				}
			}
		} catch (ServletException e) {
			// Only a ServletException from the component lookup is caught here; it is printed and
			// the method returns 0.
			e.printStackTrace();
		}
		
		return flowId;
		
	}
	
}
