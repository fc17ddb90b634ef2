/*
 * Runs the analytics console behind one servlet. A request either opens a page, saves an analysis
 * definition, builds tree menus, runs SQL, polls results, drives a chart or exports results to
 * Excel or PDF. Each request gets its own LogInfo, held in a thread-local. The request is checked
 * for a session user and then for a privilege derived from the method parameter before it is
 * dispatched. Hive runs go to TaskServices. HBase runs are split into statements, checked for
 * share and table privileges, and stored as running result rows under one random jobId.
 * SelectCallable or execSql then run each statement on a shared pool and update that statement's
 * row. Clients poll analyticsResult with the jobId and a statement id, and exports rebuild JSON
 * rows from the stored header and tab-separated text.
 */
package com.belratix.realTime.services.servlet;

import org.apache.commons.io.FileUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.AnalyticsHistoryServices;
import com.belratix.realTime.services.db.AnalyticsResultServices;
import com.belratix.realTime.services.db.AnalyticsServices;
import com.belratix.realTime.services.db.ChartServices;
import com.belratix.realTime.services.db.ShareServices;
import com.belratix.realTime.services.db.TaskServices;
import com.belratix.realTime.services.db.bean.AnalyticsHistoryInfo;
import com.belratix.realTime.services.db.bean.AnalyticsInfo;
import com.belratix.realTime.services.db.bean.AnalyticsResultInfo;
import com.belratix.realTime.services.db.bean.ChartInfo;
import com.belratix.realTime.services.db.bean.IndexExistInfo;
import com.belratix.realTime.services.db.bean.ShareInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.hive.TableServices;
import com.belratix.realTime.services.db.hive.bean.ColumnInfo;
import com.belratix.realTime.services.servlet.bean.AnaTree;
import com.belratix.realTime.services.test.WarpSchemSql;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.services.util.excel.CellData;
import com.belratix.realTime.services.util.excel.ExcelClient;
import com.belratix.realTime.utils.LogUtils;
import com.belratix.realTime.utils.PhoenixUtil;
import com.belratix.realTime.utils.ShellUtils;
import com.belratix.realTime.utils.getStmtTables;

import gudusoft.gsqlparser.EDbVendor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * doPost delegates to doGet, so every action accepts either HTTP verb, and the method request
 * parameter alone chooses the action.
 */
public class AnalyticsServlet extends BaseServlet implements Container{

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(AnalyticsServlet.class);
	
	
	/**
	 * These are values of the method request parameter. doget0 compares them exactly,
	 * case-sensitive, and maps the read-only ones to the select privilege before dispatch.
	 */
	static final String index = "index";
	
	static final String menus = "menus";
	
	static final String dsMenus = "dsMenus";
	
	static final String running = "running";
	
	static final String runningOnChart = "runningOnChart";
	
	static final String selectById = "selectById";
	
	static final String analyticsResult = "analyticsResult";
	
	static final String indexNameExist = "indexNameExist";
	
	static final String delete = "delete";
	
	static final String exportExcel = "exportExcel";
	
	static final String exportPdf = "exportPdf";
	
	/**
	 * This constant is marked deprecated but is still dispatched. It answers with the output lines
	 * of a fixed shell command as a JSON array.
	 */
	@Deprecated
	static final String hbaseTablesSpace = "hbaseTablesSpace";
	
	@Deprecated
	static final String esTablesSpace = "esTablesSpace";
	
	/**
	 * This pool is shared by all requests and all servlet instances. It runs the HBase statement
	 * tasks and the spline chart job. A cached pool creates threads on demand and reuses idle
	 * ones, so the thread count has no fixed bound.
	 */
	final static ExecutorService pool = Executors.newCachedThreadPool();
	
	/**
	 * Carries the per-request LogInfo from doGet into doget0 on the same thread. doGet removes it
	 * in finally, so a reused container thread does not keep the previous request's entry.
	 */
	private static final ThreadLocal<LogInfo> requestLogInfo = new ThreadLocal<LogInfo>();
	
	LogInfo logInfo = new LogInfo();
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LogInfo logInfo = new LogInfo();
		requestLogInfo.set(logInfo);
		try {
			doget0(req, resp);
		} catch (Throwable e) {
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			e.printStackTrace();
			if(!resp.isCommitted()){
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			requestLogInfo.remove();
		}
	}
	
	/**
	 * Authenticates the user, maps the action to a privilege name and dispatches. A blank method,
	 * or one matching no branch, writes nothing and returns an empty response.
	 */
	private void doget0(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		LogInfo logInfo = requestLogInfo.get();
		BaseServlet.logMark(req, logInfo);
		
		String method =  req.getParameter("method");

		logger.debug("method="+method);
		
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
	
		// Without a session user the request is redirected to the login page and nothing else
		// runs, not even the privilege check.
		if (user == null) {
			resp.sendRedirect("/login.jsp");
			return;
		}
		
		
		// Read-only actions are checked as select and both run actions as save. Every other method
		// is checked under its own name, for example save as save and delete as delete; exportPdf
		// becomes select.
		String parMethod = method;
		if(index.equals(method) || menus.equals(method) || dsMenus.equals(method) || selectById.equals(method) || analyticsResult.equals(method) || indexNameExist.equals(method) || exportExcel.equals(method) || exportPdf.equals(method)){
			parMethod = "select";
		}
		
		if(running.equals(method) || runningOnChart.equals(method)){
			parMethod = "save";
		}
		
		// A true result ends the request here, so no branch below runs for a refused action.
		if(super.privilegeCheck(req, resp, parMethod)){
			return;
		}
		

		if(!(StringUtils.isBlank(method))){
			if(method.equals(index)){
				
				// Index always opens the editor with linktype fixed to Hbase.
				req.getRequestDispatcher("/analytics/edit.jsp?linktype=Hbase").forward(req, resp);
				
				
			}else if(method.equals("edit")){
				
				req.getRequestDispatcher("analytics/edit.jsp").forward(req, resp);

			}
			else if(method.equals("save")){
				String compId=req.getParameter("compId");
				String id=req.getParameter("id");
				String type=req.getParameter("linktype");
				
				logger.info("linktypesave="+type);
				
				String name=req.getParameter("name");
				// projectId is required. A missing or non-numeric value throws
				// NumberFormatException, which doGet turns into a 500 before anything is saved.
				int projectId=Integer.valueOf(req.getParameter("projectId"));
				String sql1=req.getParameter("sql");
				String status=req.getParameter("status");
				String anaMethod=req.getParameter("anaMethod");
				
				
				
				String addLuceneIndex=req.getParameter("addLuceneIndex");
				
				String indexName=req.getParameter("indexName");
				String periodColumn=req.getParameter("periodColumn");
				String periodFormat=req.getParameter("periodFormat");
			
				
				// A trailing semicolon is stripped only from text containing select and no limit,
				// compared case-insensitively. For example, "select * from t;" is stored as
				// "select * from t", while "select * from t limit 5;" and "drop table t;" are
				// stored unchanged.
				String sql = "";
				if(sql1.toUpperCase().contains("select".toUpperCase())){
					if(sql1.toUpperCase().contains("limit".toUpperCase())){
						sql = sql1;
					}else{
						String c = String.valueOf(sql1.charAt(sql1.length()-1));
						if(c.equals(";")){
							System.out.println("======================="+sql1);
							sql = sql1.substring(0, sql1.length()-1);
							System.out.println(sql);
						}else{
							sql = sql1;
						}
					}
				}else{
					sql = sql1;
				}
				
				logger.info("ana.addLuceneIndex="+addLuceneIndex);
				
				// Only the checkbox value on enables indexing. Otherwise the index name becomes
				// null and both period fields become empty, so no leftover index settings are
				// stored with the analysis.
				if(StringUtils.isNotBlank(addLuceneIndex) && addLuceneIndex.equals("on")){
					addLuceneIndex="y";
				}else{
					addLuceneIndex="n";
					
					indexName=null;
					periodColumn="";
					periodFormat="";
				}
				
				AnalyticsInfo info=new AnalyticsInfo();
				
				info.setProjectId(projectId);
				info.setName(name);
				info.setType(type);
				info.setSql(sql);
				info.setStatus(status);
				info.setCreateUid(String.valueOf(user.getId()));
				info.setCreateUsername(user.getUsername());
				info.setContainDatasource("containDatasource");
				info.setOutputFields("outputFields");
				info.setIsLanding("n");
				info.setAddLuceneIndex(addLuceneIndex);
				info.setAnaMethod(anaMethod);
				info.setAddLuceneIndex(addLuceneIndex);
				info.setIndexName(indexName);
				
				// The period JSON is built only when a period column was given, for example
				// {"periodColumn":"dt","periodFormat":"yyyyMMdd"}. With indexing off the column
				// was just cleared, so the JSON is stored as null.
				if(StringUtils.isNotBlank(periodColumn)){
					JSONObject periodJSONObj=new JSONObject();
					periodJSONObj.put("periodColumn", periodColumn);
					periodJSONObj.put("periodFormat", periodFormat);
					info.setPeriodJSON(periodJSONObj.toJSONString());
				}else{
					info.setPeriodJSON(null);
				}
				
				
				// A blank id or id 0 inserts a new record; any other numeric id updates that
				// record. The redirect then reads info.getId(), so after an insert it carries
				// whatever id the insert left on info.
				if(StringUtils.isBlank(id) || Integer.valueOf(id) == 0){
					AnalyticsServices.insert(info,logInfo);
				}else{
					
					info.setId(Integer.valueOf(id));
					
					AnalyticsServices.update(info,logInfo);
					
				}
				
				// compId is passed on to the edit page only when it is present, so the editor can
				// return to the calling component.
				if(StringUtils.isNotBlank(compId)){
					resp.sendRedirect("analytics/edit.jsp?linktype="+info.getType()+"&id="+info.getId()+"&compId="+compId);
				}else{
					resp.sendRedirect("analytics/edit.jsp?linktype="+info.getType()+"&id="+info.getId());
				}

			}else if(method.equals(menus)){
				String anaKeyword=req.getParameter("anaKeyword");
				
				logger.info("anaKeyword="+anaKeyword);
				
				String linktype=req.getParameter("linktype");
				logger.info("linktype="+linktype);

				
				String btns = (String) req.getSession().getAttribute("session_pagePrivilegeBtns");
				// Delete buttons stay enabled unless the session's privilege button string is
				// non-blank and lacks the word delete. A missing string keeps isDelete true.
				boolean isDelete = true;
				
				if(StringUtils.isNotBlank(btns) &&  !btns.contains(delete)){
					isDelete = false;
				}
				
				
				// linktype is required here because it is lowercased before the tree query. The
				// tree is filtered by the keyword and scoped to the current uid.
				String json =JSON.toJSONString(AnalyticsServices.selectDsTree(anaKeyword,linktype.toLowerCase(),DatasourceServlet.getUid(req),isDelete));
				
				logger.debug("json="+json);
				resp.getWriter().println(json);
			}else if(method.equals(dsMenus)){
								
				String id=req.getParameter("id");
				String dsKeyword=req.getParameter("dsKeyword");
				String  linktype=req.getParameter("linktype");
				logger.info("------------------------------------"+linktype);
				
				String json = "";
				
				// Hive returns the whole table tree filtered by keyword. Hbase returns the tables
				// visible to this user and login account, or the plain text error when the service
				// gives null. Any other linktype writes an empty string.
				if(StringUtils.isNotBlank(linktype) && "Hive".equals(linktype)){
					json =JSON.toJSONString(TableServices.selectTablesTree(dsKeyword));
				}else if(StringUtils.isNotBlank(linktype) && "Hbase".equals(linktype)){
					
					logger.error("hbase.tables...");
					
					List<AnaTree> tables = TableServices.selectHbaseTablesTree(user,dsKeyword,DatasourceServlet.getLoginAccount(req));//获取所有的Hbase表
					
					if(tables == null){
						json = "error";
					}else{
						json = JSON.toJSONString(tables);
					}
						
				}
				
				NodeServlet.write(resp, json);
				logger.debug("json="+json);
			}else if(method.equals(running)){
				String type=req.getParameter("linktype");
				String id=req.getParameter("id");
				String sql=req.getParameter("sql");
				
				
				// HTML entities in the submitted SQL, such as &gt;, are turned back into
				// characters before the SQL is logged, stored in history and executed.
				sql = StringEscapeUtils.unescapeHtml(sql);  
				
				logger.info("type="+type);
				if(type.equals("Hive")){
					
					logger.info("running.id="+id+",sql="+sql);
					
					// The history row is inserted before the parameter check below. For that
					// reason id must already be numeric here, since Integer.valueOf on a blank id
					// throws before the check can answer 1.
					AnalyticsHistoryInfo historyInfo=new AnalyticsHistoryInfo();
					historyInfo.setSql(sql);
					historyInfo.setAnaId(Integer.valueOf(id));
					historyInfo.setCreateAccount(DatasourceServlet.getLoginAccount(req));
					AnalyticsHistoryServices.insert(historyInfo,logInfo);
					
					
					String inte_type=req.getParameter("inte_type");
					
					// Missing inputs answer with the plain text 1 instead of JSON, and no task is
					// started.
					if(StringUtils.isBlank(id) || StringUtils.isBlank(inte_type) || StringUtils.isBlank(sql)){
						logger.info("请求参数不能为空！id="+id+",inte_type="+inte_type+",sql="+sql);
						resp.getWriter().write("1");
						return;
					}
					
					AnalyticsInfo anaInfo=new AnalyticsInfo();
					anaInfo.setId(Integer.valueOf(id));
					
					anaInfo.setSql(sql);
					anaInfo.setInte_type(inte_type);
					anaInfo.setUid(user.getId());
					anaInfo.setUsername(user.getUsername());
					
					
					try {
						// After analysisRunning returns, respStatus and jobId are read back from
						// anaInfo and returned as JSON. If it throws, only the raw exception
						// message is written as the response body.
						TaskServices.analysisRunning(anaInfo);
						Map<String, String> responseMap = new HashMap<String, String>();
						responseMap.put("respStatus", anaInfo.getRespStatus());//0:正确执行中，无错误
						responseMap.put("jobId", anaInfo.getJobId());
						
						logger.info("responseMap="+JSON.toJSONString(responseMap));
						
						resp.getWriter().write(JSON.toJSONString(responseMap));
					} catch (Exception e) {
						e.printStackTrace();
						resp.getWriter().write(e.getMessage());
					}
					
				}else if(type.equals("Hbase")){
					//多条语句提交到线程池异步执行
					
					
					logger.info("========================================"+type);
					
					// Admins skip the per-table privilege checks and the SQL rewrite below. Non-$
					// tables are then run exactly as typed.
					boolean isAdmin =  DatasourceServlet.isAdmin(req);
					
					AnalyticsHistoryInfo analyticsHistoryInfo=new AnalyticsHistoryInfo();
					analyticsHistoryInfo.setAnaId(1);//Hbase分析控制台 分析模型id写死为1
					analyticsHistoryInfo.setSql(sql);
					analyticsHistoryInfo.setCreateAccount(DatasourceServlet.getLoginAccount(req));
					AnalyticsHistoryServices.insert(analyticsHistoryInfo,logInfo);
					
					String[] sqlArr = sql.split(";");//当sql的字符串内容中含有分号时会被错误拆分
					
					// One random jobId groups every statement of this submission. Each result row
					// is keyed by this jobId and by the statement's position.
					final String jobId = UUID.randomUUID().toString();
					
					StringBuilder tables = new StringBuilder();
					
					final List<Callable<Boolean>> tasks = new LinkedList<Callable<Boolean>>();
					
					for (int i = 0;i < sqlArr.length;i++) {
						
 						String exeSql = sqlArr[i].trim();
 						
						if(StringUtils.isBlank(exeSql)){
							logger.warn("忽略空行!");
							continue;
						}
						AnalyticsResultInfo info = new AnalyticsResultInfo();
						// The id is the statement's index in the split array plus one, counted
						// before blank pieces are skipped, so ids can have gaps. For example,
						// "select 1;;select 2" gives ids 1 and 3.
						info.setId(i+1);
						info.setLog("正在执行...");
						info.setJobId(jobId);
						info.setJobType(type);
						info.setStatus("running");
						info.setSql(exeSql);
						
						// Start time for the execTime of rows that fail a check. Nanoseconds are
						// integer-divided to milliseconds, then divided by 1000.0 and formatted
						// with two decimals, so 1,234,000,000 ns becomes 1.23.
						long time = System.nanoTime();
						
						//获取所有操作的表名
						Set<String> tableSet = WarpSchemSql.getTablesName(exeSql);
						logger.error("tableSet ="+tableSet);
						
						// A statement whose table set is empty is stored as failed straight away
						// and is never queued.
						if(CollectionUtils.isEmpty(tableSet)){
							
							info.setExecTime(new DecimalFormat("0.00").format(( System.nanoTime() - time) / 1000 / 1000 / 1000.0));
							info.setStatus("faild");
							info.setLog("【sql检查】不支持的sql");
							AnalyticsResultServices.insert(info,logInfo);
							continue;
						}
						
						
						
						boolean find = false;	//是否找到$开头的表
						boolean findShare = false;	//是否找到$标示的表是否已经被共享		
						String notFoundShareTableName = null;//记录没有被共享的表
						Set<String> plainTables = new HashSet<String>();//记录非共享标识的表
						
						logger.error("check $ start name,this is share table");
						//找到表名前缀包含$符号的表名，这代表这是一个共享表，这里需要判断这个表是否被共享给了当前登录用户
						ShareInfo shareInfo = new ShareInfo();
						shareInfo.setShareUsers(user.getUsername());
						shareInfo.setStatus("y");
						shareInfo.setType("hbase");
						shareInfo.setOrgId(Integer.valueOf(user.getOrgId()));
						// Shares are fetched again for every statement. They are filtered to this
						// username, status y, type hbase and the user's org, and orgId must parse
						// as an int.
						List<ShareInfo> shareTables = ShareServices.selectList(shareInfo);
						
						Map<String,String> shareTableMap = new HashMap<String, String>();
						
						if(CollectionUtils.isNotEmpty(shareTables)){
							for (ShareInfo s : shareTables) {
								
								// Shared resource names are trimmed and uppercased, so a
								// $-prefixed table matches them whatever its case.
								String res = s.getResources().trim().toUpperCase();//表名统一大写
								shareTableMap.put(res,res);
							}
						}
						
						logger.error("shareTableMap="+shareTableMap);
						
						// Sorts the statement's tables into $-prefixed shared ones and plain ones.
						// The loop stops at the first $ table missing from shareTableMap;
						// plainTables may then be incomplete, but that statement is rejected
						// anyway.
						for (Iterator<String> it = tableSet.iterator();it.hasNext();) {
							String tableName = it.next().trim();
							String formatTableName = tableName.trim();
							if(formatTableName.startsWith("$")){
								find = true;
								// The name is uppercased and then the leading $ is dropped, so
								// $orders is looked up as ORDERS.
								String ss = formatTableName.toUpperCase().substring(1);
								logger.error("ss="+ss);
								if(shareTableMap.containsKey(ss)){
									//该表被共享了
									findShare = true;
								}else{
									//该表未被授权！
									notFoundShareTableName = ss;
									break;//找到一个未共享的表即可
								}
								
								
							}else{
								plainTables.add(formatTableName);
							}
							
						}
						
						logger.error("find="+find+",findShare="+findShare+",notFoundShareTableName="+notFoundShareTableName);
						if(find){
							logger.info("find $ statrt tableName!share table do not any check!");
							// Every $ table either sets findShare or stops the loop with its name
							// recorded. So this fails exactly when some $ table is not shared with
							// the user.
							if(!findShare || notFoundShareTableName != null){
								//未发现共享，说明没有被授予查询权限！
								info.setExecTime(new DecimalFormat("0.00").format(( System.nanoTime() - time) / 1000 / 1000 / 1000.0));
								info.setStatus("faild");
								info.setLog("【共享表检查】表"+notFoundShareTableName+"没有被共享！");
								AnalyticsResultServices.insert(info,logInfo);
								
								continue;
							}else{
								//继续执行，因为语句中包含了共享标识，并且当前用户有权限查看此共享表
								
								//非共享的表仍需检查访问权限，超级管理员跳过校验
								if(!isAdmin && !plainTables.isEmpty()){
									// Only the non-$ tables go through the account privilege
									// check. A non-blank result is appended to the failure log,
									// and the statement is skipped.
									String error = WarpSchemSql.checkPrivilege(plainTables,DatasourceServlet.getLoginAccount(req));
									if(StringUtils.isNotBlank(error)){
										info.setExecTime(new DecimalFormat("0.00").format(( System.nanoTime() - time) / 1000 / 1000 / 1000.0));
										info.setStatus("faild");
										info.setLog("【权限检查】操作语句包含不属于自己权限的表："+error);
										AnalyticsResultServices.insert(info,logInfo);
										continue;
									}
								}
								//权限检查完毕，去除权限识别符
								exeSql = WarpSchemSql.clearExecSql(exeSql);
							}
							
						}else{
							
							//超级管理员跳过校验
							if(!isAdmin){
								
								//权限检查,检查是否有访问当前表的权限
								String error = WarpSchemSql.checkPrivilege(tableSet,DatasourceServlet.getLoginAccount(req));
								if(StringUtils.isNotBlank(error)){
									info.setExecTime(new DecimalFormat("0.00").format(( System.nanoTime() - time) / 1000 / 1000 / 1000.0));
									info.setStatus("faild");
									info.setLog("【权限检查】操作语句包含不属于自己权限的表："+error);
									AnalyticsResultServices.insert(info,logInfo);
									
									continue;
								}
								
								exeSql = WarpSchemSql.newWarpSchemSql(exeSql, DatasourceServlet.getLoginAccount(req));
							}
						}
						
						// This lowercase copy is used only to recognise the statement's verb
						// below.
						String toLowerCaseSql = exeSql.toLowerCase();
						
						logger.error("toLowerCaseSql="+toLowerCaseSql);
						
						// The row is inserted as running before any task exists. A poll therefore
						// finds it in that state until its task, or the unsupported-verb branch,
						// updates the same row.
						AnalyticsResultServices.insert(info,logInfo);
			
						// selectSql decides whether the statement is a query. Upsert, delete,
						// create, drop and alter go to execSql, and any other verb is marked
						// failed in place without running.
						if(WarpSchemSql.selectSql(exeSql)){

							 tasks.add(new SelectCallable(info, exeSql));
							 
						}else if(toLowerCaseSql.startsWith("upsert") || toLowerCaseSql.startsWith("delete") || toLowerCaseSql.startsWith("create") || toLowerCaseSql.startsWith("drop") || toLowerCaseSql.startsWith("alter")){
							
							 tasks.add(new execSql(exeSql,info));

						}else{
							
							info.setExecTime(new DecimalFormat("0.00").format(( System.nanoTime() - time) / 1000 / 1000 / 1000.0));
							info.setStatus("faild");
							info.setLog("不支持此SQL语句！");
							AnalyticsResultServices.update(info);
							
						}
						
						
					}
					
					logger.info("tasks.size = "+tasks.size());
					
					// Tasks are submitted only after the loop, so every result row exists before
					// any statement starts. The returned Futures are not kept, and the response
					// does not wait for the tasks.
					for (int i = 0; i < tasks.size(); i++) {
						pool.submit(tasks.get(i));
					}
					
					if(tables.length() > 0){
						AnalyticsInfo ana = new AnalyticsInfo();
						ana.setId(Integer.valueOf(id));
						
						String tableName = tables.toString();
						
						ana.setHbaseTableName(tableName.substring(0, tableName.length() - 1));//去除最后的逗号，
						AnalyticsServices.updateHBaseTableName(ana,logInfo);
					}
					
					//异步处理掉所有执行语句，有结果后，返回前端页面jobId用于再次提请
					Map<String, String> responseMap = new HashMap<String, String>();
					responseMap.put("respStatus", "0");//0:正确执行中，无错误
					responseMap.put("jobId", jobId);
					
					// The page is given respStatus 0 and the jobId; results are later read through
					// analyticsResult with this jobId and each statement id.
					resp.getWriter().write(JSON.toJSONString(responseMap));
					return;
				}else{
					// An unknown or other linktype throws, which doGet reports as a 500.
					throw new RuntimeException("不能识别的type = "+type);
				}
				
			}else if(method.equals(runningOnChart)){
				try {
					// Waits one second on the request thread before loading the chart.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				logger.info(">>>>>>runningOnChart.start...");
				String drawpanel = req.getParameter("method2");
				String graphid = req.getParameter("graphid");
				
				// graphid must be numeric and must name an existing chart, since
				// chart.getChartType() is read right after the lookup.
				ChartInfo chart = ChartServices.selectById(Integer.valueOf(graphid));
				
				logger.info("runningOnChart.graphid="+graphid+",drawpanel="+drawpanel+",chartType="+chart.getChartType());
				
				// When method2 is drawpanel, only the chart's configuration is returned as JSON
				// and no job runs.
				if(StringUtils.isNotBlank(drawpanel) && "drawpanel".equals(drawpanel)){
					logger.info("drawpanel.ajax.request...");
					Map<String,Object> resultMap = new HashMap<String,Object>();
					
					resultMap.put("chartType", chart.getChartType());
					resultMap.put("chartInfo", chart);
					
					logger.info(JSON.toJSONString(resultMap));
					resp.setContentType("application/json;charset=UTF-8");
					resp.getWriter().write(JSON.toJSONString(resultMap));//返回图形的配置信息
					resp.getWriter().flush();
					
					return;
				}
				
				// Only spline charts start a job. Any other chart type without a drawpanel request
				// gets an empty response.
				if(chart.getChartType().equals("spline") && StringUtils.isNotBlank(graphid)){
					spline(req, resp, chart);  
					return;
				}
				
			}else if(method.equals(selectById)){
				
				String id=req.getParameter("id");
	
				// A blank id answers 1. Otherwise the analysis is looked up together with the
				// current user's id and written as JSON.
				if(StringUtils.isBlank(id)){
					resp.getWriter().write("1");
					return;
				}
				
				AnalyticsInfo anaInfo=AnalyticsServices.selectById(id,user.getId());
				
				String json = JSON.toJSONString(anaInfo);
				logger.info("json="+json);
				resp.getWriter().println(json);
				
			}else if(method.equals(analyticsResult)){
				
				String type=req.getParameter("linktype");
	
				// Hive and Hbase results are both served by queryHive. Any other linktype writes
				// nothing.
				if("Hive".equals(type)){
					queryHive(req, resp,null);
				}else if("Hbase".equals(type)){
					queryHive(req, resp,type);
				}
			}
			else if(method.equals(delete)){
				// Writes 0 when the delete succeeds and -1 when it fails. The outcome is also
				// recorded as the log status and written immediately.
				Integer id = Integer.parseInt(req.getParameter("id"));
				boolean Flag = AnalyticsServices.deleteById(id,logInfo);
				logInfo.setStatus(Flag);
				LogUtils.write(logInfo);
				resp.getWriter().write(Flag ? "0" : "-1");

			}else if(method.equals(indexNameExist)){
				
				int id=Integer.valueOf(req.getParameter("id"));
				String indexName=req.getParameter("indexName");
				logger.info("indexNameExist.id="+id+",indexName="+indexName);
				
				IndexExistInfo result=AnalyticsServices.indexNameExist(indexName);
				
				// A clash is reported when the name is held by another analysis, or when the
				// lookup returns a different index name. It is also reported when the name equals
				// the stored table name. For example, id 5 checking sales, owned by anaId 5 as
				// sales, gets ok unless that entry's tableName is also sales.
				if(result != null && !StringUtils.isBlank(result.getIndexName())
						&& (result.getAnaId() != id || !result.getIndexName().equals(indexName))){
					
					if(result.getIndexName().equals(indexName) && result.getAnaId() != id){
						resp.getWriter().write("{\"error\":\"索引名称已存在！\"}");	
					}else{
						resp.getWriter().write("{\"error\":\"索引名称已存在！\"}");	
					}
				}else if(result != null && indexName.equals(result.getTableName())){
					resp.getWriter().write("{\"error\":\"索引名称已存在！\"}");		
				}else{
					resp.getWriter().write("{\"ok\":\"索引名称可用！\"}");	
				}
			}
			else if(method.equals(exportExcel) || method.equals(exportPdf)){
				String jobId=req.getParameter("jobId");
				int id=Integer.valueOf(req.getParameter("id"));
				
				// A blank jobId raises NullPointerException, which doGet turns into a 500. id must
				// be numeric, since it was already parsed on the line above.
				if(StringUtils.isBlank(jobId)){
					throw new NullPointerException();
				}
				
				AnalyticsResultInfo anaInfo = AnalyticsResultServices.selectAllLogByJobid2(jobId,id);
				JSONArray data = new JSONArray();
				
				// A result row with no column header has nothing to export. It answers with JSON
				// success false and status no.
				if(StringUtils.isBlank(anaInfo.getResultFmt())){
					
					Map<String,Object> rr = new HashMap<String, Object>();
					rr.put("success", false);
					rr.put("status", "no");
					
					resp.getWriter().write(JSON.toJSONString(rr));
					return;
				}
				// Stored results are a comma-joined header plus one tab-separated line per row.
				// Splitting with -1 keeps empty trailing cells. For example, header "A,B," gives
				// [A,B], and line "x\ty\t" gives [x,y,""], so A maps to x and B maps to y.
				String[] metadata = anaInfo.getResultFmt().split(",");
				List<String> dynamic_columns0 = new LinkedList<String>();
				
				for (int j = 0; j < metadata.length; j++) {
					dynamic_columns0.add(metadata[j]);
				}
				
				if(StringUtils.isNotBlank(anaInfo.getResult())){
					String[] rows = anaInfo.getResult().split("\n");
					for (int i = 0; i < rows.length; i++) {
						String[] rowArray = rows[i].split("\t", -1);
						JSONObject row1 = new JSONObject();
						for (int j = 0; j < metadata.length; j++) {
							row1.put(metadata[j], rowArray[j]);
						}
						data.add(row1);
					}
				}
				
				// With a header but no data rows, a plain text message is sent instead of a file.
				if(data.size() == 0){
					NodeServlet.write(resp, "内容为空！");
					 return;
				}
				
				if(method.equals(exportPdf)){
					// The result row's id becomes the single PDF sheet name or Excel sheet name.
					// The PDF gets a header row because flag is true.
					exportPdf(req, resp, data, true,anaInfo.getId()+"");
				}else{
					exportExcel(req, resp, data, anaInfo.getId()+"");
				}
			}else if(method.equals(hbaseTablesSpace)){
				
				// Runs the fixed command and returns its output lines as a JSON array.
				List<String> result = ShellUtils.exec("hadoop fs -du /hbase/data/default");
				
				NodeServlet.write(resp,JSON.toJSONString(result));
			}else if(method.equals(esTablesSpace)){
				
				List<String> result = ShellUtils.exec("curl -XGET http://localhost:9200/_cat/indices");
				NodeServlet.write(resp,JSON.toJSONString(result));
			}
		}
		
	}
	
	@Deprecated
	private static String getTableName(String exeSql) {
		if(exeSql.toLowerCase().startsWith("upsert")){
			
			String[] arr = exeSql.split(" ");
			
			int wordCount = 0;
			
			for (int i = 0; i < arr.length; i++) {
				if(StringUtils.isBlank(arr[i])){
					continue;
				}
				
				wordCount++;
				
				if(wordCount == 3){
					return arr[i];
				}
			}
			
			return null;
		}else if(exeSql.toLowerCase().startsWith("create")){
			String left = exeSql.substring(0, exeSql.indexOf("(")).trim();
			
			String[] arr = left.split(" ");
			String tablename = arr[arr.length - 1];
			
			if(tablename.startsWith("\"")){
				tablename = tablename.substring(1);
			}
			
			if(tablename.endsWith("\"")){
				tablename = tablename.substring(0,tablename.length() - 1);
			}
			
			return tablename;
		}else if(exeSql.toLowerCase().startsWith("delete") || exeSql.toLowerCase().startsWith("drop")
				|| exeSql.toLowerCase().startsWith("alter")){
			
			Set<String> tables = new getStmtTables().getTables(exeSql,EDbVendor.dbvgeneric);
			logger.info("tables==="+tables);
			
			if(tables != null && tables.size() != 0){
				List<String> tabList = new LinkedList<String>();
				tabList.addAll(tables);
				// A set has no defined order, so first means first in its iteration order.
				return tabList.get(0);
			}else{
				logger.error("tables is null!");
				return null;
			}
		}
		
		throw new RuntimeException("Not suppert!");
		
	}


	/**
	 * Runs one non-query statement through PhoenixUtil and updates that statement's result row. It
	 * returns true whether the statement succeeded or failed, so the outcome is visible only in
	 * the stored row.
	 */
	private final class execSql implements Callable<Boolean> {
		private final String exeSqlFinal;
		private final AnalyticsResultInfo info;
		private execSql(String exeSqlFinal,
				AnalyticsResultInfo info) {
			this.exeSqlFinal = exeSqlFinal;
			this.info = info;
		}
		@Override
		public Boolean call() throws Exception {
			logger.info("call.exeSql = "+exeSqlFinal);
			
			// A new result object copied from the inserted row is updated. It keeps the SQL as
			// typed, not the rewritten exeSqlFinal that actually runs.
			AnalyticsResultInfo info = new AnalyticsResultInfo();
			info.setId(this.info.getId());
			info.setLog("正在执行...");
			info.setJobId(this.info.getJobId());
			info.setJobType(this.info.getJobType());
			info.setStatus(this.info.getStatus());
			info.setSql(this.info.getSql());
			
			long time = System.nanoTime();
			
			try {
				PhoenixUtil.getInstance().executeUpdate(exeSqlFinal);
				
				info.setExecTime(new DecimalFormat("0.00").format(( System.nanoTime() - time) / 1000 / 1000 / 1000.0));
				info.setStatus("success");
				info.setLog("执行成功！");
			} catch (Throwable e) {
				e.printStackTrace();
				
				info.setStatus("faild");
				info.setExecTime(new DecimalFormat("0.00").format(( System.nanoTime() - time) / 1000 / 1000 / 1000.0));
				info.setLog("执行失败！"+e.getMessage());
			}
			
			AnalyticsResultServices.update(info);
			return true;
		}
	}

	/**
	 * Runs one query with a row cap and stores its header, data and status in the statement's
	 * result row.
	 */
	private final class SelectCallable implements Callable<Boolean> {
		private final AnalyticsResultInfo info;
		private final String exeSqlFinal;
		private SelectCallable(AnalyticsResultInfo info,
				String exeSqlFinal) {
			this.info = info;
			this.exeSqlFinal = exeSqlFinal;
		}
		@Override
		public Boolean call() throws Exception {
			logger.info("call.exeSql = "+exeSqlFinal);
			
			String exeSql0 = exeSqlFinal;
			
			// Appends " limit 100" when the text contains limit nowhere, compared
			// case-insensitively. For example, "select * from t" runs as "select * from t limit
			// 100".
			if(!exeSql0.toLowerCase().contains("limit")){
				exeSql0+=" limit 100";
			}
			
			logger.info("call.exeSql0 = "+exeSql0);
			
			
			AnalyticsResultInfo info = new AnalyticsResultInfo();
			info.setId(this.info.getId());
			info.setLog("正在执行...");
			info.setJobId(this.info.getJobId());
			info.setJobType(this.info.getJobType());
			info.setStatus(this.info.getStatus());
			// Unlike execSql, the stored sql here is the executed text, including the rewrite and
			// the added limit.
			info.setSql(exeSql0);
			
			long time = System.nanoTime();
			// execPhoenixSelect handles its own exceptions and sets status, log, header and result
			// on info. The update below therefore always runs.
			execPhoenixSelect(info, info.getSql());
			
			
			// The elapsed time covers both the query and the building of the result text.
			info.setExecTime(new DecimalFormat("0.00").format(( System.nanoTime() - time) / 1000 / 1000 / 1000.0));
			
			logger.debug("==eee=="+time+"=="+"heheh=="+System.nanoTime()+"=="+"hahaha=="+String.valueOf((System.nanoTime() - time) / 1000 / 1000));
			
			AnalyticsResultServices.update(info);
			return true;
		}
	}
	
	/**
	 * 执行select语句
	 * 
	 * @param info
	 * @param exeSql
	 * @throws SQLException
	 */
	private void execPhoenixSelect(AnalyticsResultInfo info, String exeSql) throws SQLException {
		// Builds the text format that queryHive and the exports parse. The first map contributes
		// only its keys, as a comma-terminated header. Each later map contributes only its values,
		// as a tab-terminated line. For example, [{A:1,B:2},{A:3,B:4}] stores header "A,B," and
		// data "3\t4\t\n", assuming the maps keep their keys in the same order.
		try {
			List<Map<String, String>> result = PhoenixUtil.getInstance().executeQuery(exeSql);
			
			StringBuilder metaBuff=new StringBuilder();
			StringBuilder dataBuff=new StringBuilder();
			
			for (int j = 0; j < result.size(); j++) {
				if(j == 0){
					Map<String, String> rowMap = result.get(j);
					Iterator<String> it = rowMap.keySet().iterator();
					while (it.hasNext()) {
						metaBuff.append(it.next()).append(",");
					}
				}else if(j > 0){
					Map<String, String> rowMap = result.get(j);
					Iterator<String> it = rowMap.values().iterator();
					while (it.hasNext()) {
						dataBuff.append(it.next()).append("\t");
					}
					dataBuff.append("\n");
				}
			}
			info.setResultFmt(metaBuff.toString());
			info.setResult(dataBuff.toString());
			info.setStatus("success");
			info.setLog("执行成功！");
		} catch (Throwable e) {
			e.printStackTrace();
			
			info.setResult("");
			info.setResultFmt("");
			info.setStatus("faild");
			info.setLog("执行失败！"+e.getMessage());
		}
	}
	//查询执行结果；isLog为true时返回该jobId下所有语句的执行日志
	private void queryHive(HttpServletRequest req,HttpServletResponse resp,String type) throws NumberFormatException, ServletException, IOException{
		
		// Waits one second on the request thread before reading the result row.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		String resultId = req.getParameter("resultId");
		String resultJobId = req.getParameter("resultJobId");
		
		String isLog = req.getParameter("isLog");
		
		// resultId is required and must be numeric; it is the statement's id within the job.
		if(StringUtils.isBlank(resultId)){
			throw new NullPointerException("resultId参数不能为空！");
		}
		
		
		logger.info("resultJobId = "+resultJobId);
		logger.info("resultId = "+resultId);
		
		AnalyticsResultInfo info = AnalyticsResultServices.selectAllLogByJobid2(resultJobId,Integer.valueOf(resultId));
		
		logger.info(info);
		
		// Unless isLog is true, a missing row answers status no and a row still running answers
		// its status. Both answers carry success false.
		if(!Boolean.valueOf(isLog) && (info == null || info.getStatus().equals("running"))){
			
			Map<String,Object> rr = new HashMap<String, Object>();
			if(info == null){
				rr.put("success", false);
				rr.put("status", "no");
			}else{
				rr.put("success", false);
				rr.put("status", info.getStatus());
			}
			
			NodeServlet.write(resp, JSON.toJSONString(rr));
			return;
		}
		
		// Log mode returns one map per statement of the job with sql, log, status and a time
		// column ending in s. success stays false while any statement is still running.
		if(Boolean.valueOf(isLog)){
			
			List<AnalyticsResultInfo> logs = AnalyticsResultServices.selectAllLogByJobid(resultJobId);
			
			List<Map<String,Object>> data = new LinkedList<Map<String,Object>>();
			
			boolean allComplete = true;
			for (int i = 0; i < logs.size();i++) {
				Map<String,Object> map1 = new HashMap<String, Object>();
				
				AnalyticsResultInfo item = logs.get(i);
				
				
				
				map1.put("sql",item.getSql());
				map1.put("log", item.getLog());
				map1.put("status", item.getStatus());

				if(item.getStatus().equals("running")){
					allComplete = false;
				}
				
				String time = "";
				
				if(StringUtils.isNotBlank(item.getExecTime())){
					time = item.getExecTime()+"s";
				}
				
				map1.put("耗时", time);
				
				data.add(map1);
			}
			
			List<String> dynamic_columns0 = new LinkedList<String>();
			
			if(!data.isEmpty()){
				// The column list comes from the first map's keys, in HashMap order, so column
				// order is not fixed.
				dynamic_columns0.addAll(data.get(0).keySet());
			}
			
			// When the job has no statements, log mode writes nothing at all.
			if(!data.isEmpty()){
				
				if(!allComplete){
					info.setStatus("running");
				}
				
				NodeServlet.write(resp, createTestData(data, allComplete,info.getStatus(),dynamic_columns0));
			}
			
			return;
		}
		
		
		List<Map<String, Object>> data = new LinkedList<Map<String, Object>>();
		
		// A row without a header is treated as finished when its status is success or faild, and
		// answers success true with that status. Any other status answers no. A failed query lands
		// here because execPhoenixSelect cleared its header.
		if(StringUtils.isBlank(info.getResultFmt())){
			
			Map<String,Object> rr = new HashMap<String, Object>();
			rr.put("success", false);
			
			if(StringUtils.isNotBlank(info.getStatus()) && (info.getStatus().equals("success") || info.getStatus().equals("faild"))){
				rr.put("status", info.getStatus());
				rr.put("success", true);
			}else{
				rr.put("status", "no");
			}
			
			NodeServlet.write(resp, JSON.toJSONString(rr));
			return;
		}
		// Same parsing as the export: each header name is paired with the cell at the same index
		// in every line.
		String[] metadata = info.getResultFmt().split(",");
		List<String> dynamic_columns0 = new LinkedList<String>();
		
		for (int j = 0; j < metadata.length; j++) {
			dynamic_columns0.add(metadata[j]);
		}
		
		if(StringUtils.isNotBlank(info.getResult())){
			String[] rows = info.getResult().split("\n");
			for (int i = 0; i < rows.length; i++) {
				String[] rowArray = rows[i].split("\t", -1);
				Map<String, Object> map1 = new HashMap<String, Object>();
				for (int j = 0; j < metadata.length; j++) {
					map1.put(metadata[j], rowArray[j]);
				}
				data.add(map1);
			}
		}
		
		// A finished query always answers success true, with totalRows equal to the number of
		// parsed lines.
		NodeServlet.write(resp, createTestData(data,true,info.getStatus(),dynamic_columns0));
	}
	
	/**
	 * Submits the chart's SQL as a runJob analysis with the fixed id 10000 on the shared pool,
	 * then polls for that job's first result row once a second. The request waits at most 40
	 * seconds and writes the raw result text. It writes error on timeout, on failure, or when no
	 * job was started.
	 */
	private void spline(HttpServletRequest req, HttpServletResponse resp, final ChartInfo chart) throws IOException {
		logger.info("实时图..");
			
		final UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		
		Future<AnalyticsResultInfo> futureTask = pool.submit(new Callable<AnalyticsResultInfo>() {
			@Override
			public AnalyticsResultInfo call() throws Exception {
				
				logger.info("call............");
				
				AnalyticsInfo anaInfo=new AnalyticsInfo();
				anaInfo.setId(Integer.valueOf(10000));
				
				anaInfo.setSql(chart.getSql());
				anaInfo.setInte_type("runJob");
				anaInfo.setUid(user.getId());
				anaInfo.setUsername(user.getUsername());
				
				
				try {
					boolean flag = TaskServices.analysisRunning(anaInfo);
					
					if(flag){
						logger.info("anaInfo.getJobId()====="+anaInfo.getJobId());
						
						
						// The loop ends only when a row appears or when an exception is thrown.
						// When the wait times out, cancel(true) interrupts the sleep, the catch
						// below handles it, and null is returned.
						while(true){
							List<AnalyticsResultInfo> result = AnalyticsResultServices.selectByJobid(anaInfo.getJobId());
							
							if(result == null || result.size() == 0){
								Thread.sleep(1000);
							}else{
								return result.get(0);
							}
						}
						
					}
						
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				return null;
			}
		});
		
		AnalyticsResultInfo result = null;
		try {
			result = futureTask.get(40, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			futureTask.cancel(true);
			result = new AnalyticsResultInfo();
			result.setResult("error");
		}
		
		if(result == null){
			result = new AnalyticsResultInfo();
			result.setResult("error");
		}
		
		logger.info("result.getResult()==="+result.getResult());
		
		resp.getWriter().write(result.getResult());
		
		logger.info(">>>>>>runningOnChart.end!");
	}
	/**
	 * Wraps rows in one JSON object: success, totalRows as the row count, curPage fixed at 1,
	 * status, the column names under userdata.dynamic_columns, and data.
	 */
	private String createTestData(List<Map<String, Object>> data,boolean allComplete,String status,List<String> dynamic_columns0) {
		
		Map<String,Object> result = new HashMap<String, Object>();
		result.put("success", allComplete);
		result.put("totalRows", data.size());
		result.put("curPage", 1);
		result.put("status", status);
		
		Map<String,Object> dynamic_columns = new HashMap<String, Object>();
		
		dynamic_columns.put("dynamic_columns", dynamic_columns0);
		
		result.put("userdata", dynamic_columns);
		result.put("data", data);
		
		return JSON.toJSONString(result);
	}

	public static  List<AnaTree> anaTables() throws ServletException{
		// Passes no keyword, so the tree query receives null.
		return TableServices.selectTablesTree(null);
	}
	public static List<ColumnInfo> anaColumns(String tableName) throws ServletException{
		
		// A blank table name is rejected with NullPointerException before the column lookup.
		if(StringUtils.isBlank(tableName)){
			throw new NullPointerException("tableName is null !");
		}
		return TableServices.columns(tableName);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}
	
	public static void exportExcel(HttpServletRequest request,HttpServletResponse response,JSONArray data,String... sheetNames) throws IOException{
		
		logger.info("exportExcel...");
		logger.info("data..."+data);
		
		// data must contain at least one row. The column titles are the first row's keys, and
		// every other row is read by those same keys.
		Set<String> fileds = data.getJSONObject(0).keySet();
		
		String filename =System.currentTimeMillis() + ".xls";
		
		logger.info("filename="+filename);
		logger.info("fileds="+fileds);
		
		CellData cellDatas=new CellData();
		List<String> titles = new ArrayList<String>();
		titles.addAll(fileds);
		Map<String, List<String>> excelMapData=new LinkedHashMap<String, List<String>>();
		// The row cap comes from system properties, and a missing or non-numeric value throws. The
		// counter is checked before each row is decremented, so a cap of 2 exports rows 1 and 2
		// and stops at the third.
		int exportExcel_max_row_size = Integer.valueOf(SystemProperties.getInstance().get("exportExcel_max_row_size"));
		
		logger.info("exportExcel_max_row_size="+exportExcel_max_row_size);
		int rowNum = 0;
		for (Iterator<Object> it = data.iterator();it.hasNext();) {
			
			@SuppressWarnings("unchecked")
			Map<String, Object> row = (Map<String, Object>) it.next();
			
			if(exportExcel_max_row_size-- <= 0){
				break;
			}
			
			List<String> vals = new ArrayList<String>();
			
			for (int i = 0; i < titles.size(); i++) {
				
				String r = row.get(titles.get(i)) == null ? "" : row.get(titles.get(i)).toString();
				
				// Every cell is split on tabs and each piece becomes its own value. A cell holding
				// "a\tb" therefore adds two values, and that row becomes longer than the titles.
				String[] arr = r.split("\t");
				
				for (int j = 0; j < arr.length; j++) {
					vals.add(arr[j]);
				}
			}
			
			rowNum++;
			// Rows are keyed 1 to n as strings. The LinkedHashMap keeps them in the order of the
			// input.
			excelMapData.put(String.valueOf(rowNum), vals);
		}
		
		
		logger.error("excelMapData="+excelMapData);
		logger.error("excelMapData.size="+excelMapData.size());
		
		cellDatas.setTitlesList(titles);
		cellDatas.setMap(excelMapData);
		
		String path = ExcelClient.getExportExcelPath()+filename;
		logger.info("path="+path);
		// The file is written first; it is then streamed back from disk below.
		new ExcelClient().createExcel(path,cellDatas,null,sheetNames);
		
		String urlPart = "/attached/exportExcel/"+filename;
		logger.info("filename="+filename);
		logger.info("urlPart="+urlPart);
		logger.error("结束complete!!!");
		
		// Streams the file in 8 KB chunks, with Content-Length taken from its size on disk. The
		// input stream is closed even when a write fails.
		OutputStream outputStream=response.getOutputStream();
		
		
		byte[] b=new byte[8192];  
		
		File fileload=new File(path);
		response.setHeader("Content-disposition","attachment;filename="+filename);//指定下载文件名称(Excel)
        response.setContentType("application/x-xls");  
        long fileLength=fileload.length();  
        String length=String.valueOf(fileLength);  
        response.setHeader("Content-Length",length);  
        FileInputStream inputStream = new FileInputStream(fileload);  
        try {
            int n = 0;  
            while((n = inputStream.read(b))!=-1){  
                outputStream.write(b, 0, n);  
            }  
        } finally {
            inputStream.close();  
        }
        outputStream.close();  
        
        logger.info("文件下载完毕！");
	}
	/*
	 * 导出PDF响应流处理
	 */
	public static void exportPdf(HttpServletRequest request,HttpServletResponse response,JSONArray data,boolean flag,String... sheetNames) throws IOException{
		
		// Lays out a one-page-style table in a PDF file under the web root's attached/exportPdf
		// folder, then streams that file back as the download.
		logger.info("exportPdf...");
		logger.debug("data..."+data);
		
		Set<String> fileds = data.getJSONObject(0).keySet();
		
		String filename =System.currentTimeMillis() + ".pdf";
		
		logger.info("filename="+filename);
		logger.info("fileds="+fileds);
		logger.info("sheetNames = "+sheetNames);
		
		getExportPdfPath();
		
		String path = getExportPdfPath()+filename;
		// Creates the export folder and any missing parents before the file stream opens.
		new File(path).getParentFile().mkdirs();
		
		
		 // A4 pages with 10-point margins on every side.
		 Document document=new Document(PageSize.A4, 10f, 10f, 10f, 10f); 


		try {
			PdfWriter.getInstance(document, new FileOutputStream(path));
			 document.open(); 
			
			 // Uses iText's built-in CJK font so that Chinese text in cells renders.
			 BaseFont baseFontChinese = BaseFont.createFont("STSong-Light","UniGB-UCS2-H",false);
			 
			 Font fontChinese = new Font(baseFontChinese, 12, Font.NORMAL);
			
			
			List<String> titles = new ArrayList<String>();
			titles.addAll(fileds);
			JSONArray datas = new JSONArray();
			for (Iterator<Object> it = data.iterator();it.hasNext();) {
				
				@SuppressWarnings("unchecked")
				Map<String, Object> row = (Map<String, Object>) it.next();
				
				List<String> vals = new ArrayList<String>();
				
				for (int i = 0; i < titles.size(); i++) {
					vals.add(row.get(titles.get(i)) == null ? "" : row.get(titles.get(i)).toString());
					
				}
				datas.add(vals);
				
				
			}
			
			logger.info("titles="+titles);
			logger.debug("excelMapData="+datas);
			
			// The table has one column per title, so rows are expected to hold one value per
			// title. The title row is written only when flag is true.
			Table table = new Table(fileds.size());
			table.setPadding(1);  
			table.setBorderWidth(1);

			if(flag){
				//写标题
				for(String s:titles){
					table.addCell(s);
				}
			}
			
			// datas.get(0) relies on data being non-empty, which the read of the first row above
			// already requires.
			List<String> vals0 = (List<String>) datas.get(0);
			List<String> vals1 = datas.size() > 1 ? (List<String>) datas.get(1) : null;
			logger.info("11111111111=="+vals0);
			logger.info("22222222222=="+vals1);
			
			for (int i = 0; i < datas.size(); i++) {
				List<String> vals = (List<String>)datas.get(i);
				for(String s:vals){
					// Non-blank values are trimmed before the cell is added. Blank values are kept
					// as they are.
					if(StringUtils.isNotBlank(s)){
						s = s.trim();
					}
					Paragraph paragraph = new Paragraph(s,fontChinese);
					paragraph.setAlignment(Paragraph.ALIGN_CENTER);
					table.addCell(paragraph);
					
				}
			}
			document.add(table);
			
			
		} catch (Exception e) {
			
			e.printStackTrace();
			// Any failure while building the table is rethrown as IOException, and the download
			// does not start.
			throw new IOException(e.getMessage(), e);
		}
		 
		 // Closing the document finishes writing the PDF. It must happen before the file is
		 // measured and read back.
		 document.close();  
		
		logger.info("path="+path);
		logger.info("filename="+filename);
		logger.error("结束complete!!!");
		
		OutputStream outputStream=response.getOutputStream();
		byte[] b=new byte[8192];  
		File fileload=new File(path);
		response.setHeader("Content-disposition","attachment;filename="+filename);//指定下载文件名称(pdf)
		response.setContentType("application/pdf");  
        long fileLength=fileload.length();  
        String length=String.valueOf(fileLength);  
        response.setHeader("Content-Length",length);  
        FileInputStream inputStream = new FileInputStream(fileload);  
        try {
            int n = 0;  
            while((n = inputStream.read(b))!=-1){  
                outputStream.write(b, 0, n);  
            }  
        } finally {
            inputStream.close();  
        }
        outputStream.close();  
        logger.info("文件下载完毕！");
	}
	/**
	 * Streams a file that already exists under attached/exportFile with the given name, after a
	 * fixed two-second pause. data is only logged.
	 */
	public static void exportOrigFile(HttpServletRequest request,HttpServletResponse response,JSONArray data,String filename) throws IOException{
		
		logger.info("exportOrigFile...");
		logger.debug("data..."+data);
		
		logger.info("filename="+filename);
		String path = getExportOrigFilePath()+filename;
		
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		 
		logger.info("path="+path);
		logger.info("filename="+filename);
		logger.error("结束complete!!!");
		
		OutputStream outputStream=response.getOutputStream();
		byte[] b=new byte[8192];  
		File fileload=new File(path);
		// The name is encoded as GB2312 bytes and read back as ISO-8859-1. Each byte of a Chinese
		// name then passes through the header unchanged.
		response.setHeader("Content-Disposition", "attachment; filename="+new String(filename.getBytes("gb2312"), "ISO8859-1"));
		response.setContentType("text/plain");  
        long fileLength=fileload.length();  
        String length=String.valueOf(fileLength);  
        response.setHeader("Content-Length",length);  
        FileInputStream inputStream = new FileInputStream(fileload);  
        try {
            int n = 0;  
            while((n = inputStream.read(b))!=-1){  
                outputStream.write(b, 0, n);  
            }  
        } finally {
            inputStream.close();  
        }
        outputStream.close();  
        logger.info("文件下载完毕！");
	}

	public static void main(String[] args) {
		// Prints 2, because split takes a regex and the dot must be escaped to match a literal
		// dot.
		System.out.println("aa.aa".split("\\.").length);
	}
	
	
	public Set<String> getTables(String sql) {
		// Parses table names with the parser's generic dialect.
		return new getStmtTables().getTables(sql,EDbVendor.dbvgeneric);
	}
	
	
	public Set<String> getTables_dbvmysql(String sql) {
		// Same as getTables but parses with the MySQL dialect.
		return new getStmtTables().getTables(sql,EDbVendor.dbvmysql);
	}
	
	
	/**
	 * Derives the web root from the classpath root by cutting the path at /WEB-INF/. For example,
	 * /srv/app/WEB-INF/classes gives /srv/app/attached/exportPdf/. A path without /WEB-INF/ makes
	 * indexOf return -1, and substring throws.
	 */
	public static String getExportPdfPath(){
		
		
		int startIndex = 0;
		String file = FileUtils.toFile(ExcelClient.class.getResource("/")).getPath();
		int endIndex = file.indexOf("/WEB-INF/");
		
		return file.substring(startIndex,endIndex) + "/attached/exportPdf/";
	}
	
	
	/**
	 * Same derivation as getExportPdfPath, ending in attached/exportFile/ instead.
	 */
	public static String getExportOrigFilePath(){
		int startIndex = 0;
		String file = FileUtils.toFile(ExcelClient.class.getResource("/")).getPath();
		int endIndex = file.indexOf("/WEB-INF/");
		return file.substring(startIndex,endIndex) + "/attached/exportFile/";
	}
}
