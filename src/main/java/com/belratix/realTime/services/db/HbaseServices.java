/*
 * Static data access for analysis records in t_analytics: a paged listing with a matching count,
 * insert, update, lookup by id, two delete variants and an index-name clash check, plus a raw
 * statement runner on a Phoenix connection. Each method gets its own connection from
 * C3p0.getInstance(); runSql alone uses DruidSingle. Each builds SQL with positional placeholders
 * and binds values in the same order the clauses were appended. Resources go to closeAll in
 * finally, and failures are printed and rethrown wrapped in ServletException. selectPagerList
 * fills the PagerModel's list first, then calls selectPagerListCount for its total.
 */
package com.belratix.realTime.services.db;

import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.db.bean.AnalyticsInfo;
import com.belratix.realTime.services.db.bean.IndexExistInfo;
import com.belratix.realTime.services.servlet.bean.HbaseTree;

import java.beans.PropertyVetoException;
import java.io.IOException;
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
 * hbase 基本功能
 * 在进行数据库操作的时候，数据表有修改的话，注意检查类中的SQL语句修改，全表检查select *，有的select指名了字段，要修改该字段才能拿回新字段
 * 
 */
public class HbaseServices extends CommonServices {
	  static Logger logger = Logger.getLogger(HbaseServices.class);
	  public static void main(String[] args) throws IOException, PropertyVetoException {
	  }
	  
	  /**
	   * 执行SQL语句，然后查询test表并打印mycolumn列
	   * @param sql
	   * @throws ServletException
	   * @throws SQLException
	   */
	  public static void runSql(String sql) throws ServletException, SQLException{
		   Connection con = null;
		   Statement stmt = null;
		   ResultSet rset = null;
		   // The connection is taken before the try, so a failure here leaves nothing open; from
		   // this point on, con is closed in the inner finally.
		   con=DruidSingle.getInstance().getPhoenixConnection();
		   PreparedStatement statement = null;
		   try {
			   stmt=con.createStatement();
			   stmt.executeUpdate(sql);
			   // Commits the executed statement before the read-back query runs, so the following
			   // select sees the committed change.
			   con.commit();
			   
			   statement = con.prepareStatement("select * from test");
			   rset = statement.executeQuery();
		        
			   while (rset.next()) {
			     System.out.println(rset.getString("mycolumn"));
			   }
		   } finally {
			   // The nested finally makes con.close() run even when closing rset, statement or
			   // stmt throws.
			   try {
				   if(rset!=null) rset.close();
				   if(statement!=null) statement.close();
				   if(stmt!=null) stmt.close();
			   } finally {
				   con.close();
			   }
		   }
	  }
	  
	  /**
	   * 获得分页数据
	   * @param param
	   * @param pm
	   * @return
	   * @throws ServletException
	   */
	  public static PagerModel selectPagerList(AnalyticsInfo param,PagerModel pm) throws ServletException{
		      Connection conn = null;
			  PreparedStatement stmt = null;
			  ResultSet rs = null;
			  try {
				  
				  StringBuilder sql = new StringBuilder("");
				  sql.append("select ana.id,ana.name,ana.status,");
				  sql.append("ana.containDatasource,ana.addLuceneIndex,");
				  sql.append("(select name from t_project p where p.id=ana.projectId) projectName ");
				  // The constant 1=1 lets every optional filter below be appended uniformly as an
				  // "and ..." clause.
				  sql.append("from t_analytics ana where 1=1 ");
				  if(StringUtils.isNotBlank(param.getName())){
					  sql.append(" and name like ? ");
				  }
				  if(StringUtils.isNotBlank(param.getStatus())){
					  sql.append(" and status=? ");
				  }
				  // Only a positive projectId filters, so 0 or a negative value lists analyses of
				  // all projects.
				  if(param.getProjectId()>0){
					  sql.append(" and projectId=? ");
				  }
				  // Newest first by id, with limit offset,count: an offset of 20 and a page size
				  // of 10 return the 21st to 30th rows.
				  sql.append("order by id desc limit ?,? ");
				  
				  conn = C3p0.getInstance().getConnection();
				  stmt =  conn.prepareStatement(sql.toString());
				  // The index must advance in exactly the order the clauses were appended: with a
				  // blank name, status "1" and projectId 5, status binds at 1, projectId at 2,
				  // offset at 3 and page size at 4.
				  int index = 0;
				  if(StringUtils.isNotBlank(param.getName())){
					  index++;
					  // Wraps the name for a substring match, so "ab" is bound as "%ab%".
					  stmt.setString(index, new StringBuilder("%").append(param.getName()).append("%").toString());
				  }
				  if(StringUtils.isNotBlank(param.getStatus())){
					  index++;
					  stmt.setString(index, param.getStatus());
				  }
				  if(param.getProjectId()>0){
					  index++;
					  stmt.setInt(index, param.getProjectId());
				  }
				  
				  index++;
				  stmt.setInt(index, pm.getOffset());
				  index++;
				  stmt.setInt(index, pm.getPageSize());
				  rs = stmt.executeQuery();
				  
				  List<AnalyticsInfo> list = new LinkedList<AnalyticsInfo>();
				  while(rs.next()){
					  AnalyticsInfo ds = new AnalyticsInfo();
					  ds.setId(rs.getInt("id"));
					  ds.setName(rs.getString("name"));
					  ds.setStatus(rs.getString("status"));
					  ds.setProjectName(rs.getString("projectName"));
					  ds.setContainDatasource(rs.getString("containDatasource"));
					  ds.setAddLuceneIndex(rs.getString("addLuceneIndex"));
					  list.add(ds);
				  }
				  // The list is set only when the query succeeds; on failure the exception escapes
				  // before the total is computed.
				  pm.setList(list);
				  
			  }catch(Exception e){
				  e.printStackTrace();
				  throw new ServletException(e);
			  }finally{
				  closeAll(conn, stmt, rs);
			  }
			  // The total comes from a second query on a separate connection with the same
			  // filters, and pm.cacl() is called only after both list and total are set.
			  pm.setTotal(selectPagerListCount(param));
			  pm.cacl();
			  return pm;
	  }
	  
	  /**
	   * 获得分页数据的记录数
	   * @param param
	   * @return
	   * @throws ServletException
	   */
	  public static int selectPagerListCount(AnalyticsInfo param) throws ServletException{
		  
		  Connection conn = null;
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  try {
			  StringBuilder sql = new StringBuilder("");
			  // The count is aliased c and read back by that alias below.
			  sql.append("select count(*) c ");
			  // These filters and their binding order mirror selectPagerList, so the total counts
			  // the same rows the pages are drawn from.
			  sql.append("from t_analytics where 1=1 ");
			  if(StringUtils.isNotBlank(param.getName())){
				  sql.append("and name like ? ");
			  }
			  if(StringUtils.isNotBlank(param.getStatus())){
				  sql.append(" and status=? ");
			  }
			  if(param.getProjectId()>0){
				  sql.append(" and projectId=? ");
			  }
			  conn = C3p0.getInstance().getConnection();
			  stmt =  conn.prepareStatement(sql.toString());
			  int index = 0;
			  if(StringUtils.isNotBlank(param.getName())){
				  index++;
				  stmt.setString(index, new StringBuilder("%").append(param.getName()).append("%").toString());
			  }
			  if(StringUtils.isNotBlank(param.getStatus())){
				  index++;
				  stmt.setString(index, param.getStatus());
			  }
			  if(param.getProjectId()>0){
				  index++;
				  stmt.setInt(index, param.getProjectId());
			  }
			  rs = stmt.executeQuery();
			  // An empty result yields 0; the finally block still releases resources on this early
			  // return.
			  if(!rs.next()){
				  return 0;
			  }
			  return  rs.getInt("c");
		  }catch(Exception e){
			  e.printStackTrace();
			  throw new ServletException(e);
		  }finally{
			  closeAll(conn, stmt, rs);
		  }
	  }
	  
	  /**
	   * 新增分析
	   * @param ana
	   * @return
	   * @throws ServletException
	   */
	  public static boolean  insert(AnalyticsInfo ana) throws ServletException{
		  // Logs the whole incoming record through its string form before anything is written.
		  logger.info(ana);
		  Connection conn = null;
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  boolean created = false;
		  try {
			  conn = C3p0.getInstance().getConnection();
			  StringBuilder sql = new StringBuilder("");
			  sql.append("insert into t_analytics ");
			  // The column list must stay in step with the bindings below: 14 columns, with
			  // createTime filled by now() and the other 13 bound in order.
			  sql.append("(name,projectId,`sql`,`status`,createUid,createUsername,createTime,containDatasource,outputFields,isLanding,addLuceneIndex,anaMethod,indexName,periodJSON) ");
			  sql.append("values (?,?,?,?,?,?,now(),?,?,?,?,?,?,?)");
			  // Requests generated keys so the new auto-increment id can be read after the insert.
			  stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			  int i=0;
			  i++;
			  stmt.setString(i, ana.getName());
			  i++;
			  stmt.setInt(i, ana.getProjectId());
			  i++;
			  stmt.setString(i, ana.getSql());
			  i++;
			  stmt.setString(i, ana.getStatus());
			  i++;
			  stmt.setString(i, ana.getCreateUid());
			  i++;
			  stmt.setString(i, ana.getCreateUsername());
			  i++;
			  stmt.setString(i, ana.getContainDatasource());
			  i++;
			  stmt.setString(i, ana.getOutputFields());
			  i++;
			  stmt.setString(i, ana.getIsLanding());
			  i++;
			  stmt.setString(i, ana.getAddLuceneIndex());
			  i++;
			  stmt.setString(i, ana.getAnaMethod());
			  i++;
			  stmt.setString(i, ana.getIndexName());
			  i++;
			  stmt.setString(i, ana.getPeriodJSON());
			  int insert = stmt.executeUpdate();
			  // Only an insert of exactly one row reads the generated key, which is written back
			  // into the caller's ana object.
			  if(insert==1){
				  rs = stmt.getGeneratedKeys(); 
				  if(rs.next()){ 
					  int autoId = rs.getInt(1);
					  ana.setId(autoId);
					  created = true;
				  }
			  }
		  }catch(Exception e){
			  e.printStackTrace();
			  throw new ServletException(e);
		  }finally{
			  closeAll(conn, stmt, rs);
		  }  
		  // Checked after resources are closed; the method either returns true or throws, and
		  // never returns false.
		  if(!created){
			  throw new ServletException("创建分析失败！");
		  }
		  return true;
	  }
	  
	  /**
	   * 更新
	   * @param ana
	   * @return
	   * @throws ServletException
	   */
	  public static boolean  update(AnalyticsInfo ana) throws ServletException{
		  Connection conn = null;
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  boolean updated = false;
		  try {
			  conn = C3p0.getInstance().getConnection();
			  StringBuilder sql = new StringBuilder("");
			  // Only these seven columns and updateTime change; status, createUid,
			  // containDatasource, outputFields and isLanding keep their stored values.
			  sql.append("update t_analytics set name=?,`sql`=?,projectId=?,anaMethod=?,indexName=?,addLuceneIndex=?,periodJSON=?,updateTime=now() where id=?");
			  stmt = conn.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);
			  int i=0;
			  i++;
			  stmt.setString(i, ana.getName());
			  i++;
			  stmt.setString(i, ana.getSql());
			  i++;
			  stmt.setInt(i, ana.getProjectId());
			  i++;
			  stmt.setString(i, ana.getAnaMethod());
			  i++;
			  stmt.setString(i, ana.getIndexName());
			  i++;
			  stmt.setString(i, ana.getAddLuceneIndex());
			  i++;
			  stmt.setString(i, ana.getPeriodJSON());
			  i++;
			  // The id is the last placeholder and is bound to the where clause.
			  stmt.setInt(i, ana.getId());
			  int update = stmt.executeUpdate();
			  // Anything other than exactly one affected row, such as an unknown id, ends in the
			  // ServletException below.
			  updated = update==1;
		  }catch(Exception e){
			  e.printStackTrace();
			  throw new ServletException(e);
		  }finally{
			  closeAll(conn, stmt, rs);
		  }  
		  if(!updated){
			  throw new ServletException("修改分析失败！");
		  }
		  return true;
	  }
	  
	  /**
	   * 根据id取出数据
	   * @param id
	   * @return
	   * @throws ServletException
	   */
	  public static AnalyticsInfo selectById(String id) throws ServletException{
		  Connection conn = null;
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  try {
			  conn = C3p0.getInstance().getConnection();
			  StringBuilder sql = new StringBuilder("");
			  sql.append("select * from t_analytics ana where id=?");
			  stmt = conn.prepareStatement(sql.toString());
			  // The id is bound as a string, and the database compares it with the id column.
			  stmt.setString(1, id);
			  AnalyticsInfo ana = new AnalyticsInfo();
			  rs = stmt.executeQuery();
			  // Returns null when no row has this id.
			  if(!rs.next()){
				  return null;
			  }
			  // containDatasource, anaMethod, createUid and the timestamps are not copied, so they
			  // stay unset on the returned object.
			  ana.setId(rs.getInt("id"));
			  ana.setName(rs.getString("name"));
			  ana.setStatus(rs.getString("status"));
			  ana.setProjectId(rs.getInt("projectId"));
			  ana.setSql(rs.getString("sql"));
			  ana.setOutputFields(rs.getString("outputFields"));
			  ana.setIsLanding(rs.getString("isLanding"));
			  ana.setAddLuceneIndex(rs.getString("addLuceneIndex"));
			  ana.setIndexName(rs.getString("indexName"));
			  ana.setPeriodJSON(rs.getString("periodJSON"));
			  return ana;
		  }catch(Exception e){
			  e.printStackTrace();
			  throw new ServletException(e);
		  }finally{
			  closeAll(conn, stmt, rs);
		  }
	  }
	  
	  /**
	   * 根据id删除分析，记录不存在时返回false
	   * @param anaId
	   * @return
	   * @throws ServletException
	   */
	  public static boolean deleteAnaById(Integer anaId) throws ServletException{
		  // The existence check runs on its own connection before the delete opens another; a
		  // missing id returns false without issuing a delete.
		  AnalyticsInfo ana = selectById(String.valueOf(anaId));
		  if(ana==null){
			  return false;
		  }
		  Connection conn = null;
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  try {
			  conn = C3p0.getInstance().getConnection();
			  StringBuilder sql = new StringBuilder("");
			  sql.append("delete from t_analytics where id=?");
			  stmt = conn.prepareStatement(sql.toString());
			  stmt.setInt(1, anaId);
			  int cccc = stmt.executeUpdate();
			  // Reports true only when exactly one row was removed.
			  return cccc==1;
		  }catch(Exception e){
			  e.printStackTrace();
			  throw new ServletException(e);
		  }finally{
			  closeAll(conn, stmt, rs);
		  }
	  }
	  
	  /**
	   * 获得弹出树的内容，目前返回空列表
	   * @param keyword
	   * @return
	   * @throws ServletException
	   */
	  public static List<HbaseTree> selectHbaseTree(String keyword) throws ServletException{
		   List<HbaseTree> roots = new LinkedList<HbaseTree>();
		   Statement stmt = null;
		   ResultSet rset = null;
		   Connection conn = null;
		   ResultSet rs = null;
		   return roots;
	  }
	  
	  
	  /**
	   * 删除分析，管理员(createUid为1)可删除任意分析，其他用户只能删除自己创建的
	   * @param id
	   * @param createUid
	   * @return
	   * @throws ServletException
	   */ 
	  public static boolean  deleteById(int id,int createUid) throws ServletException{
		  Connection conn = null;
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  boolean deleted = false;
		  try {
			  conn = C3p0.getInstance().getConnection();
			  StringBuilder sql = new StringBuilder("");
			  sql.append("delete from t_analytics where id = ? ");
			  // The owner filter is added only for users other than 1, and the binding of
			  // parameter 2 below must follow the same condition.
			  if(createUid!=1){
				  sql.append(" and createUid=? ");
			  }
			  stmt = conn.prepareStatement(sql.toString());
			  stmt.setInt(1, id);
			  if(createUid!=1){
				  stmt.setInt(2, createUid);
			  }
			  int del = stmt.executeUpdate();
			  // Zero deleted rows, whether the id is missing or belongs to another user, ends in
			  // the ServletException below.
			  deleted = del==1;
		  }catch(Exception e){
			  e.printStackTrace();
			  throw new ServletException(e);
		  }finally{
			  closeAll(conn, stmt, rs);
		  }
		  if(!deleted){
			  throw new ServletException("删除分析失败！");
		  }
		  return true;
	  }
	  
	  /**
	   * 判断是否存在某个索引名
	   * @param indexName
	   * @return	分析和数据源中与该名称相同的记录信息，查询无结果时返回null
	   * @throws ServletException
	   */
	  public static IndexExistInfo indexNameExist(String indexName) throws ServletException {
		  Connection conn = null;
		  PreparedStatement stmt = null;
		  ResultSet rs = null;
		  try {
			  conn = C3p0.getInstance().getConnection();
			  StringBuilder sql = new StringBuilder("");
			  sql.append("SELECT "); 
			  // Each scalar subquery binds the same name and must yield at most one row, otherwise
			  // the database rejects the whole query and a ServletException is thrown.
			  sql.append("(SELECT id FROM t_analytics where indexName=?) anaId,");
			  sql.append("(SELECT indexName FROM t_analytics where indexName=?) indexName,");
			  sql.append("(SELECT tableName FROM t_datasource where tableName=?) tableName,");
			  sql.append("(SELECT id FROM t_datasource where tableName=?) dsId ");
			  // The outer FROM DUAL always supplies exactly one row, whatever the tables contain.
			  sql.append("FROM DUAL");
			  stmt = conn.prepareStatement(sql.toString());
			  stmt.setString(1, indexName);
			  stmt.setString(2, indexName);
			  stmt.setString(3, indexName);
			  stmt.setString(4, indexName);
			  
			  IndexExistInfo result = new IndexExistInfo();
			  rs = stmt.executeQuery();
			  if(!rs.next()){
				  return null;
			  }
			  // getInt returns 0 for SQL NULL and getString returns null, so a name found only in
			  // t_datasource gives anaId 0 and a null indexName, with dsId and tableName filled.
			  result.setAnaId(rs.getInt("anaId"));
			  result.setIndexName(rs.getString("indexName"));
			  result.setDsId(rs.getInt("dsId"));
			  result.setTableName(rs.getString("tableName"));
			  return result;
		  }catch(Exception e){
			  e.printStackTrace();
			  throw new ServletException(e);
		  }finally{
			  closeAll(conn, stmt, rs);
		  }
	  }
	 
}
