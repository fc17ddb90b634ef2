/*
 * Drives a self-upgrade of this deployment from zip packages in a version folder, one request step
 * at a time, chosen by the "method" parameter. The steps run in this order: check (unpack the
 * newest package and record it), backupAll (dump the database and zip the app and web trees),
 * upGradeAll (copy files, apply config, update other nodes, upgrade the database, roll back on
 * failure), then restart. The showlog and showRemark steps report progress and release notes. The
 * steps share static paths and database settings that doget0 recomputes on every request. They
 * also share a t_version row, keyed by version and local IP, whose status moves through "upload",
 * "baking", "bakstatus_success" or "bakfailed", "upgradeing", and "upsuccess" or "upfailed".
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.darwin.apiservice.api.WebAPI;
import com.darwin.util.def.Const;
import com.darwin.util.jvm.JVMUtil;
import com.belratix.realTime.services.core.DataCache;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.InstallServices;
import com.belratix.realTime.services.db.ServerServices;
import com.belratix.realTime.services.db.VersionServices;
import com.belratix.realTime.services.db.bean.ServerInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.db.bean.VersionInfo;
import com.belratix.realTime.services.listener.impl.ApiServerBiz;
import com.belratix.realTime.services.util.C3p0Properties;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.services.util.excel.ExcelClient;
import com.belratix.realTime.upgrade.BackupMysql;
import com.belratix.realTime.utils.DesUtil;
import com.belratix.realTime.utils.HttpRequestor;
import com.belratix.realTime.utils.LogUtils;
import com.belratix.realTime.utils.PathUtil;
import com.belratix.realTime.utils.UpLogUtils;
import com.belratix.realTime.utils.ZipFileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * servlet前端升级模块
 * 
 */

public class UpgradeServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger
			.getLogger(com.belratix.realTime.services.servlet.UpgradeServlet.class);
	/**
	 * One LogInfo per servlet instance, reused and mutated by every request and helper here,
	 * including the error path in doGet.
	 */
	LogInfo logInfo = new LogInfo();
	
	/**
	 * Cached pool shared by all requests; backupAll hands its four backup tasks to it so they run
	 * in parallel.
	 */
	final static ExecutorService pool = Executors.newCachedThreadPool();

	static final String check ="check";
	static final String backupAll="backupAll";
	static final String upGradeAll="upGradeAll";
	static final String restart ="restart";
	static final String rollbackSql = "rollbackSql";
	
	static final String showlog ="showlog";
	static final String showRemark ="showRemark";
	
	/**
	 * These statics are reassigned by every doget0 call and read by the helpers below, so each
	 * helper relies on doget0 having filled them in first.
	 */
	static String localIp ="";
	static String dbname ="";
	
	static String webPath ="";
	static String bakPath ="";
	static String tmpPath ="";
	static String versionPath ="";
	/**
	 * Backend install root, fixed once from Const and used for app backup, copy, rollback and
	 * list-based deletes.
	 */
	static final String appPath = Const.darwinHomePath+File.separator;
	
	/**
	 * Wraps doget0 so any Throwable is written with its stack trace to the upgrade log, recorded
	 * as a failed LogInfo, and rethrown as a ServletException.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		try {
			doget0(req,resp);
		} catch (Throwable e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();  
			PrintWriter pw = new PrintWriter(sw);  
			e.printStackTrace(pw);  
			UpLogUtils.write(sw.toString());
			
			logInfo.setStatus(false);
			logInfo.setError(e);
			LogUtils.write(logInfo);
			
			throw new ServletException(e);
		}
	
	}

	private void doget0(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		// Stamps logInfo with this request before anything else, so later LogUtils writes carry
		// it.
		BaseServlet.logMark(req, logInfo);
		
		String method = req.getParameter("method");
		logger.debug("method="+method);

		// Without a logged-in session user the request is redirected to the login page and nothing
		// else runs.
		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		if(user==null){
			resp.sendRedirect("/login.jsp");
			return;
		}

		// Paths are derived from where the class root resolves. For
		// ".../app/web/WEB-INF/classes/", endIndex points at "/WEB-INF/", so webPath is
		// ".../app/web/". endIndex-3 cuts three more characters, giving ".../app/" as the base for
		// upgrade/bak and upgrade/tmp.
		String file = ExcelClient.class.getResource(File.separator).getFile();
		int endIndex = file.indexOf("/WEB-INF/");
		
		webPath = file.substring(0,endIndex)+File.separator;
		bakPath = file.substring(0,endIndex-3)+File.separator+"upgrade"+File.separator+"bak"+File.separator;
		tmpPath = file.substring(0,endIndex-3)+File.separator+"upgrade"+File.separator+"tmp"+File.separator;
		versionPath =  file.substring(0,endIndex)+File.separator+"attached"+File.separator+"upgrade"+ File.separator+"version"+ File.separator;
		
		// Reloads the connection properties each request, so database host, port, name and
		// credentials always reflect the current file.
		C3p0Properties.getInstance().load();
		JSONObject mysqlurl = C3p0Properties.getMysqlInfo();
		String ip = mysqlurl.getString("ip");
		String port = mysqlurl.getString("port");
		dbname = mysqlurl.getString("dbname");
		String username = C3p0Properties.getInstance().get("druid.mysql.user");
		String password= C3p0Properties.getInstance().get("druid.mysql.password");
		
		localIp =  SystemProperties.getHostIp();
		
		// A blank method writes no response at all.
		if (!StringUtils.isBlank(method)) {
			if(method.equals(check)){
				logger.info("检查更新.....");
				
				try {
					// 清空临时盘
					JVMUtil.execServiceProcessAsDarwin("rm -rf "+tmpPath+"*");
					String dir = PathUtil.getClassRootPath()+"upLogs"+File.separator+"showlogs.log";
					File f5 = new File(dir);
					FileWriter fw5 = new FileWriter(f5);
					
					BufferedWriter bw1 = new BufferedWriter(fw5);
					bw1.write("");
					bw1.close();
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				logger.info("versionPath = "+versionPath);
				// getListFiles returns only packages newer than the running version, sorted
				// ascending, so the last entry is the newest candidate.
				List<String> fileList = getListFiles(versionPath, ".zip");
				String fileListToString ="";
				
				if(fileList.size()>0){
					String version = fileList.get(fileList.size()-1);
					// The response is "V" plus the version when a package exists, otherwise an
					// empty string.
					fileListToString = "V"+version;
					ZipFileUtils.unZip(versionPath+version+".zip", tmpPath+version);
					
					Map<String, Object> dataMap = new HashMap<String, Object>();
					// Tells the other service, through HttpRequestor, where to download the same
					// zip from this host's web port; failures here are only printed and do not
					// stop the check.
					dataMap.put("url", "http://"+localIp+":"+SystemProperties.getInstance().get("startService_web_url_port")+"/attached/upgrade/version/"+version+".zip");
					dataMap.put("fileName", version+".zip");
					
					try {
						HttpRequestor.httpRequestorDoPost("/upgradeApi?method=downLoadFile", dataMap);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
					List<String> list;
					// The package must contain readme.txt at its root; its lines become the stored
					// remark that showRemark later returns.
					try (FileReader readmeReader = new FileReader(new File(tmpPath+version+"/readme.txt"))) {
						list = IOUtils.readLines(readmeReader);
					}
					StringBuffer buff = new StringBuffer();
					for(int i=0;i<list.size();i++){
						buff.append(list.get(i)).append("\n");
					}
					
					// Inserts a new row with status "upload", or keeps the existing row's status
					// and only refreshes its remark.
					VersionInfo info = VersionServices.selectById(version,localIp);
					if(info ==null){
						info = new VersionInfo();
						info.setVersion(version);
						info.setUrl(localIp);
						info.setStatus("upload");
						info.setRemark(buff.toString());
						
						VersionServices.insert(info,logInfo);
					}else{
						logger.info("update t_version remark="+buff.toString());
						info.setRemark(buff.toString());
						VersionServices.updateStatusAndLogs(info,logInfo);
					}
				}
				
				NodeServlet.write(resp, fileListToString);
			}
			else if(method.equals(backupAll)){
				
				//判断是否已经备份了。
				boolean isbak = false;
				
				// With no eligible package, version stays empty, no row is touched, and the backup
				// tasks still run.
				List<String> fileList = getListFiles(versionPath, ".zip");
				String version ="";
				
				if(fileList.size()>0){
					version = fileList.get(fileList.size()-1);
					
					UpLogUtils.write(DataCache.version+"开始备份...");
					VersionInfo info = VersionServices.selectById(version,localIp);
					if(info ==null){
						info = new VersionInfo();
						info.setVersion(version);
						info.setUrl(localIp);
						info.setStatus("baking");
						info.setLogs("日志：<br>开始备份...<br>");
						
						VersionServices.insert(info,logInfo);
					}else{
						String bakStatus = info.getStatus();
						
						// Any non-blank status other than "upload", "bakstatus_faild" and
						// "bakfailed" counts as already backed up. That includes "baking",
						// "bakstatus_success" and the upgrade statuses, so only a fresh or failed
						// backup is redone.
						if(StringUtils.isNotBlank(bakStatus) && !"upload".equals(bakStatus)){
							if(!"bakstatus_faild".equals(bakStatus) && !"bakfailed".equals(bakStatus)){
								isbak = true;
							}
						}
						info.setLogs("日志：<br>开始备份...<br>");
						VersionServices.updateStatusAndLogs(info,logInfo);
					}
				}
				
				if(isbak){
					UpLogUtils.write("已经全部备份成功!");
					// Skipping the work still answers as a success, with "0".
					doBakAfter(true,resp);
				}else{
					// Computed once and shared by both zip tasks, so app and web archives use the
					// same index.
					final int renameIndex = ZipFileUtils.zipCheckIndex(bakPath+DataCache.version);
					
					List<Callable<Boolean>> tasks = new LinkedList<Callable<Boolean>>();
					// 备份数据库
					tasks.add(new Callable<Boolean>() {
	
						@Override
						public Boolean call() throws Exception {
							
							// 备份数据库
							UpLogUtils.write("数据库备份...");
							// Backups land under bakPath plus the running version
							// (DataCache.version), not the target version; rollbackSql,
							// rollbackWeb and rollbackApp read from that same folder.
							boolean re = BackupMysql.exportDatabaseTool(ip, port, username, password, bakPath+DataCache.version+"/", "bak_sql.sql", dbname);

							UpLogUtils.write(re?"数据库备份成功...":"数据库备份失败...");
							
							return re;
						}
						
					});
					// 后台备份
					tasks.add(new Callable<Boolean>() {

						@Override
						public Boolean call() throws Exception {
							
							int appFileCount = ZipFileUtils.getFileAndDirectoryCount(appPath);
							
							UpLogUtils.write("后台备份...文件个数="+appFileCount);
							String re = ZipFileUtils.zip(appPath, bakPath+DataCache.version+File.separator+"bak_app.zip",renameIndex,false);
							
							if(StringUtils.isBlank(re)){
								UpLogUtils.write("后台备份完成!");
							}else{
								UpLogUtils.write("后台备份失败!");
							}
							
							// zip returns an empty string on success, so this yields true only
							// when re is blank.
							return !StringUtils.isNotBlank(re);
						}
						
					});
						
					// 备份web
					tasks.add(new Callable<Boolean>() {

						@Override
						public Boolean call() throws Exception {
							int webFileCount = ZipFileUtils.getFileAndDirectoryCount(webPath);
							UpLogUtils.write("开始前端备份...文件个数="+webFileCount);
							String re = ZipFileUtils.zipToWeb(webPath, bakPath+DataCache.version+File.separator+"bak_web.zip",renameIndex,false);
							
							if(StringUtils.isBlank(re)){
								UpLogUtils.write("前端备份完成!");
							}else{
								UpLogUtils.write("前端备份失败!");
							}
							
							return !StringUtils.isNotBlank(re);
						}
						
					});	
					// 备份web2
					tasks.add(new Callable<Boolean>() {

						@Override
						public Boolean call() throws Exception {
							UpLogUtils.write("备份web2前端...");
							try {
								HttpRequestor.httpRequestorDoPost("/upgradeApi?method=backup", null);
							} catch (Throwable e) {
								e.printStackTrace();
							}
							
							// Always reports success, so a failed remote backup never marks the
							// whole backup as failed.
							return true;
						}
						
					});	
					
					boolean allSuccess = true;
					try {
						// Waits up to 2*60*60 = 7200 seconds for all four tasks. A task still
						// running then is cancelled, its get() throws, and the catch below marks
						// the backup "bakfailed".
						List<Future<Boolean>> result = pool.invokeAll(tasks, 2 * 60 *60, TimeUnit.SECONDS);
						Iterator<Future<Boolean>> iterator = result.iterator();
						
						while (iterator.hasNext()) {
							Future<Boolean> item = iterator.next();
							if(!item.get()){
								allSuccess = false;
							}
						}
						
						// Any single false result turns allSuccess false and sets status
						// "bakstatus_faild"; success sets "bakstatus_success", which later makes
						// backupAll skip.
						if(allSuccess){
							VersionInfo info = VersionServices.selectById(version,localIp);
							if(info !=null){
								info.setVersion(version);
								info.setStatus("bakstatus_success");
								info.setLogs(info.getLogs()+"完成备份...<br>");
								VersionServices.updateStatusAndLogs(info,logInfo);
								
							}
							
							UpLogUtils.write("所有备份完成！");
							doBakAfter(allSuccess,resp);
						}else{
							// 备份失败  修改 t_version
							VersionInfo info = VersionServices.selectById(version,localIp);
							if(info !=null){
								info.setVersion(version);
								info.setStatus("bakstatus_faild");
								info.setLogs(info.getLogs()+"备份失败了...<br>");
								VersionServices.updateStatusAndLogs(info,logInfo);
							}
							
							UpLogUtils.write("备份失败！");
							doBakAfter(allSuccess,resp);
						}
						
					} catch (Throwable e) {
						e.printStackTrace();
						
						StringWriter sw = new StringWriter();  
						PrintWriter pw = new PrintWriter(sw);  
						e.printStackTrace(pw);  
						UpLogUtils.write(sw.toString());
						
						// 备份失败  修改 t_version
						VersionInfo info = VersionServices.selectById(version,localIp);
						if(info !=null){
							info.setVersion(version);
							info.setStatus("bakfailed");
							info.setLogs(info.getLogs()+"备份失败了...<br>");
							VersionServices.updateStatusAndLogs(info,logInfo);
						}
						
						allSuccess = false;
						doBakAfter(allSuccess,resp);
					}
				}
			}
			// 升级
			else if(method.equals(upGradeAll)){
				// Upgrade order matters: web files, remote web2, app files, deletions, configs,
				// other nodes, database, then version number. Each stage runs only if the earlier
				// ones succeeded, and failures trigger rollbacks of what was already changed.
				UpLogUtils.write("开始升级...");
				boolean status =true;
				
				List<String> fileList = getListFiles(versionPath, ".zip");
			
				UpLogUtils.write("升级补丁包个数="+fileList.size());
				
				if(fileList.size()>0){
					String version = fileList.get(fileList.size()-1);
					UpLogUtils.write("升级版本="+version);
					// 更新版本状态
					VersionInfo info = VersionServices.selectById(version,localIp);
					info.setStatus("upgradeing");
					info.setLogs(info.getLogs()+"开始升级...<br>");
					VersionServices.updateStatusAndLogs(info,logInfo);
					
					// 升级WEB
					status = upgradeWeb(version,info);
					if(status){
						// 升级web2前端
						try {
							HttpRequestor.httpRequestorDoPost("/upgradeApi?method=passive", null);
						} catch (Throwable e1) {
							e1.printStackTrace();
						}
						
						// 升级app
						status = upgradeApp(version,info);
						if(status){
							// 删除文件
							deleteFiles(tmpPath+version+"/file/deletelist.txt");
							
							//升级配置
							// 修改web配置文件
							boolean reweb = upgradeWebConfig(tmpPath+version+"/config/web",logInfo);
							// 修改darwinapp配置
							boolean reapp = upgradeAppConfig(tmpPath+version+"/config/app",logInfo);
							// Both config stages must succeed. Otherwise web and app are restored
							// from backup; the database and other nodes are not yet touched at
							// this point.
							if(reapp && reweb){
								status = true;
								UpLogUtils.write("升级配置成功...");
								
								// 批量升级后台节点
								UpLogUtils.write("批量升级后台节点start...");
								// On failure this method itself rolls back web, app and the nodes,
								// so only status needs checking here.
								status = webApiToUpgradeAndRollback(true,info);
								UpLogUtils.write("批量升级后台节点end...");
								if(status){
									// 升级数据库
									try {
										// The database is upgraded last among the file and node
										// stages. A thrown error rolls back the database from
										// bak_sql.sql, then web, app and nodes, in that order.
										status = InstallServices.upgradeDB(tmpPath+version, dbname,info,logInfo);
										
									} catch (Throwable e) {
										e.printStackTrace();
										
										StringWriter sw = new StringWriter();   
										PrintWriter pw = new PrintWriter(sw);  
										e.printStackTrace(pw);  
										UpLogUtils.write(sw.toString());
										
										UpLogUtils.write("升级数据库失败！");
										info.setLogs(info.getLogs()+"升级数据库失败！！...<br>退出升级");
										info.setStatus("upfailed");
										VersionServices.updateStatusAndLogs(info,logInfo);
										
										rollbackSql();//数据库回滚
										
										// 预防升级错误 ，删除 web 新文件
										rollbackWeb(version);
										// 预防升级错误 ， app 新版本
										rollbackApp();
										
										webApiToUpgradeAndRollback(false,info);
										
										status = false;
									}
								}
							}else{
								status = false;
								info.setLogs(info.getLogs()+"升级配置失败！！...<br>退出");
								info.setStatus("upfailed");
								VersionServices.updateStatusAndLogs(info,logInfo);
								UpLogUtils.write("升级配置失败！！");
								// 预防升级错误 ，删除 web app新文件
								rollbackWeb(version);
								rollbackApp();
							}
						}
					}
					
					if(status ){
						// Writes the new darwin_version into system properties and reloads
						// DataCache.version from it. Only after this point do later rollbacks
						// treat the new version as current.
						if(StringUtils.isNotBlank(version)){
							// 修改版本号
							JSONArray arrays = new JSONArray();
							JSONObject obj = new JSONObject();
							obj.put("key", "darwin_version");
							obj.put("value", version);
							arrays.add(obj);
							
							try {
								SystemProperties.getInstance().updateFile(arrays);
								
								DataCache.version = SystemProperties.getInstance().get("darwin_version");
								
								UpLogUtils.write("升级成功，并修改配置文件版本号。");
								
								info.setLogs(info.getLogs()+"版本V"+version+"升级成功!OK<br>");
								
								info.setStatus("upsuccess");
								VersionServices.updateStatusAndLogs(info,logInfo);
								
							} catch (Exception e) {
								e.printStackTrace();
								status = false;
							}

							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							NodeServlet.write(resp, status ? "升级成功，请点击重启服务。" : "升级失败！请检查升级包。");
						}else{
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							NodeServlet.write(resp, "升级失败！请检查升级包。");
						}
					}else{
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						NodeServlet.write(resp, "升级失败！请检查升级包。");
					}
				}else{
					logger.error("升级版本=null");
					NodeServlet.write(resp, "升级失败！没有找到升级包，version is null!");
				}
					
			}
			else if(method.equals(restart)){
				UpLogUtils.write("重启服务...");
				logger.info("restartTomcat 重启服务...");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					try {
						// Asks the other service to restart first; its failure is only printed.
						// Then the API server and the servlet container are restarted, replying
						// "1", or "0" if interrupted.
						HttpRequestor.httpRequestorDoPost("/properties?method=restartTomcat", null);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
					// 重启api服务与tomcat
					ApiServerBiz.restartApiServer(false);
					JVMUtil.execServiceProcessAsDarwin("cd /home/appuser/lamp/tomcat/bin;sh restart.sh");
					
					
					NodeServlet.write(resp, "1");
				} catch (InterruptedException e) {
					e.printStackTrace();
					
					NodeServlet.write(resp, "0");
				}
			}else if(method.equals(showlog)){
				// The version value only gates reading the log; the same showlogs.log is read
				// whatever version is passed.
				String version = req.getParameter("version");
				String logs = "";
				
				if(StringUtils.isNotBlank(version)){
						
					String dir = PathUtil.getClassRootPath()+"upLogs/showlogs.log";
					List<String> list;
					try (FileReader logReader = new FileReader(new File(dir))) {
						list = IOUtils.readLines(logReader);
					}
					
					StringBuffer buff = new StringBuffer();
					
					for(int i=0;i<list.size();i++){
						buff.append(list.get(i)).append("<br>");

					}
					
					logs = buff.toString();

				}
				JSONObject logObj = new JSONObject();
				// Checks run in order and later matches overwrite earlier ones, so the furthest
				// stage reached wins. For example, a log holding "所有备份完成" and "拷贝前端end" gives 60.
				// Any "失败" or "Exception" forces 100 with status false.
				String _progressBar = "10";
				boolean status = true;
				
				if(StringUtils.isNotBlank(logs)){
					if(logs.contains("数据库备份成功")||logs.contains("后台备份完成")){
						_progressBar = "30";
					}
					if(logs.contains("前端备份完成")){
						_progressBar = "40";
					}
					if(logs.contains("所有备份完成")){
						_progressBar = "50";
					}
					if(logs.contains("拷贝前端end")){
						_progressBar = "60";
					}
					if(logs.contains("升级配置成功")){
						_progressBar = "70";
					}
					if(logs.contains("批量升级后台节点end")){
						_progressBar = "80";
					}
					if(logs.contains("升级数据库成功")){
						_progressBar = "90";
					}
					if(logs.contains("升级成功")){
						_progressBar = "100";
					}
					if(logs.contains("失败") ||logs.contains("Exception")){
						_progressBar = "100";
						status = false;
					}
					
				}
				logObj.put("_progressBar", _progressBar);
				logObj.put("status",status);
				logObj.put("logs",logs);
				
				NodeServlet.write(resp, logObj.toJSONString());
			}
			else if(method.equals(showRemark)){
				// Returns the readme text stored by check for this version on this host, or an
				// empty string when the version or row is missing.
				String version = req.getParameter("version");
				
				String remarks ="";
				if(StringUtils.isNotBlank(version)){
					VersionInfo info = VersionServices.selectById(version, localIp);
					if(info!=null){
						remarks = info.getRemark();
					}
				}
				NodeServlet.write(resp, remarks);
			}
			else if(method.equals(rollbackSql)){
				try {
					InstallServices.rollbackDB("D:"+File.separator+"tfp_workspace"+File.separator+"realTimeWeb"+File.separator+"src","darwin1215");
				} catch (Exception e) {
					e.printStackTrace();
				}
				NodeServlet.write(resp, "ok");
			}else {
				// Unknown methods end up in doGet's catch, which logs them and rethrows.
				throw new ServletException("servlet_method_not_found");
			}
		}
	
	}


	/**
	 * The reply is inverted relative to the flag: "0" means the backup succeeded and "1" means it
	 * failed. A write error is only logged.
	 */
	private void doBakAfter(boolean allSuccess,HttpServletResponse resp) {
		try {
			NodeServlet.write(resp, allSuccess?"0":"1");
		} catch (IOException e) {
			e.printStackTrace();
			
			StringWriter sw = new StringWriter();   
			PrintWriter pw = new PrintWriter(sw);  
			e.printStackTrace(pw);  
			UpLogUtils.write(sw.toString());
		}
	}

	/**
	 * FileUtils.copyDirectory overlays the package's web folder onto webPath, overwriting
	 * same-named files and leaving others in place. Files added by the package are removed only on
	 * rollback, through addlist.txt.
	 */
	private boolean upgradeWeb(String version,VersionInfo info) {
		File srcWebDir = new File(tmpPath+version+"/darwinWeb");
		File destWebDir = new File(webPath);
		
		boolean status = true;
		try {
			UpLogUtils.write("拷贝前端start...");
			FileUtils.copyDirectory(srcWebDir, destWebDir);
			UpLogUtils.write("拷贝前端end...");

		} catch (IOException e) {
			status = false;
			e.printStackTrace();
			
			StringWriter sw = new StringWriter();   
			PrintWriter pw = new PrintWriter(sw);  
			e.printStackTrace(pw);  
			UpLogUtils.write(sw.toString());
			
			info.setLogs(info.getLogs()+"升级前端失败！！...<br>退出升级");
			try {
				VersionServices.updateStatusAndLogs(info,logInfo);
			} catch (ServletException e1) {
				e1.printStackTrace();
			}
			UpLogUtils.write("升级前端失败！！");
			
			rollbackWeb(version);
		}
		
		return status;
	}
	
	/**
	 * Same overlay as upgradeWeb, but for the backend tree. After the copy it records the new
	 * version with WebAPI. On failure it restores both web and app, since web was already upgraded
	 * by then.
	 */
	private boolean upgradeApp(String version,VersionInfo info) {
		File srcAppDir = new File(tmpPath+version+"/darwinApp");
		File destAppDir = new File(appPath);
		
		boolean status = true;
		try {
			UpLogUtils.write("拷贝后台start...");
			FileUtils.copyDirectory(srcAppDir, destAppDir);
			UpLogUtils.write("拷贝后台end...");
			
			WebAPI.setLocalDarwinVersion(version);
		} catch (IOException e) {
			status = false;
			e.printStackTrace();
			
			StringWriter sw = new StringWriter();   
			PrintWriter pw = new PrintWriter(sw);  
			e.printStackTrace(pw);  
			UpLogUtils.write(sw.toString());
			
			info.setLogs(info.getLogs()+"升级后台失败！！...<br>退出升级");
			try {
				VersionServices.updateStatusAndLogs(info,logInfo);
			} catch (ServletException e1) {
				e1.printStackTrace();
			}
			UpLogUtils.write("升级后台失败！！");
			// 删除 新文件 ， web 新版本
			rollbackWeb(version);
			
			// 删除 新文件 ，  app 新版本
			rollbackApp();
		}
		
		return status;
	}

	/**
	 * Reads every file under path recursively as properties and turns each into a [{key,value}]
	 * array. It applies only system.properties, which also goes to the other service through
	 * HttpRequestor, and c3p0.properties; other names are read and skipped. The first failure
	 * returns false and leaves later files unprocessed. An absent folder is created and yields
	 * true.
	 */
	private static boolean upgradeWebConfig(String path,LogInfo logInfo){
		logger.info("upgradeWebConfig..........");
		
		List<String> webConfigList = getconfigFiles(path, "");
		for(int k=0;k<webConfigList.size();k++){
			String configfile = webConfigList.get(k);
			// The name is taken after the last "/", so "a/b/system.properties" gives
			// "system.properties".
			String [] paths = configfile.split("/");
			String configfileName = paths[paths.length-1];

			logger.info("配置文件路径="+configfile);
			logger.info("配置文件名称="+configfileName);
		
			Properties prop = new Properties();
			
			try {
				try (FileReader reader = new FileReader(configfile)) {
					prop.load(reader);
				}
				
				JSONArray arrays = new JSONArray();
				
				Iterator<Map.Entry<Object,Object>> it =   prop.entrySet().iterator();   
				while(it.hasNext()){  
					Map.Entry<Object,Object> entry=it.next();  
					String key = entry.getKey().toString();
					String  property = entry.getValue().toString();
					
					JSONObject obj = new JSONObject();
					obj.put("key", key);
					obj.put("value", property);
					arrays.add(obj);
				}  
				
				try {
					if("system.properties".equals(configfileName)){
						SystemProperties.getInstance().updateFile(arrays);
						logInfo.setStatus(true);
						LogUtils.write(logInfo);
						// 修改web2的webProperites配置文件
						Map<String, Object> dataMap = new HashMap<String, Object>();
						dataMap.put("fileName", "system.properties");
						dataMap.put("arrays", arrays.toString());
						
						HttpRequestor.httpRequestorDoPost("/properties?method=save", dataMap);
					}else if("c3p0.properties".equals(configfileName)){
						ConfigureServlet.updateC3p0(arrays);
						logInfo.setStatus(true);
						LogUtils.write(logInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

			} catch (Throwable e) {
				e.printStackTrace();
				logger.error(e);
				StringWriter sw = new StringWriter();  
				PrintWriter pw = new PrintWriter(sw);  
				e.printStackTrace(pw);  
				UpLogUtils.write(sw.toString());
				return false;
			} 
		}
		return true;
	}
	
	/**
	 * Like upgradeWebConfig, but every file found is handed to
	 * ConfigureServlet.updateConfigWhenUpgrade with both a key-to-value object and the same pairs
	 * as a [{key,value}] array. The first failure returns false.
	 */
	private static boolean upgradeAppConfig(String path,LogInfo logInfo){
		logger.info("upgradeAppConfig..........");
		
		List<String> configList = getconfigFiles(path, "");

		for(int k=0;k<configList.size();k++){
			String configfile = configList.get(k);
			String [] paths = configfile.split("/");
			String configfileName = paths[paths.length-1];

			logger.info("配置文件路径="+configfile);
			logger.info("配置文件名称="+configfileName);

			Properties prop = new Properties();
			
			try {
				try (FileReader reader = new FileReader(configfile)) {
					prop.load(reader);
				}
				
				JSONObject updateObject = new JSONObject();
				JSONArray arrays = new JSONArray();
				
				Iterator<Map.Entry<Object,Object>> it =   prop.entrySet().iterator();   
				while(it.hasNext()){  
					Map.Entry<Object,Object> entry=it.next();  
					String key = entry.getKey().toString();
					String  property = entry.getValue().toString();
					
					updateObject.put(key, property);
					
					JSONObject obj = new JSONObject();
					obj.put("key", key);
					obj.put("value", property);
					arrays.add(obj);
				}  
				
				try {
					ConfigureServlet.updateConfigWhenUpgrade(configfileName, updateObject, arrays,logInfo);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				logger.error(e);
				StringWriter sw = new StringWriter();  
				PrintWriter pw = new PrintWriter(sw);  
				e.printStackTrace(pw);  
				UpLogUtils.write(sw.toString());
				return false;
			}
		}
		return true;
	}

	/**
	 * Restores the database from the dump backupAll wrote under bakPath plus DataCache.version.
	 * Errors are only written to the upgrade log, so callers carry on with the other rollbacks.
	 */
	private void rollbackSql() {
		// 数据库回滚
		try {
			UpLogUtils.write("回滚数据库...");
			InstallServices.rollbackDB(bakPath+DataCache.version,dbname);
		} catch (Exception e) {
			e.printStackTrace();
			
			StringWriter sw = new StringWriter();  
			PrintWriter pw = new PrintWriter(sw);  
			e.printStackTrace(pw);  
			UpLogUtils.write(sw.toString());
		}
	}
	/**
	 * DataCache.version still names the pre-upgrade version until the upgrade succeeds, so this
	 * unzips that version's bak_web.zip into temp. It then deletes files listed in the new
	 * package's addlist.txt and copies the backup back over webPath.
	 */
	private void rollbackWeb(String upVersion) {
		//从备份中还原
		UpLogUtils.write("回滚Web...");
		String nowVersion = DataCache.version;
		
		ZipFileUtils.unZip(bakPath+nowVersion+File.separator+"bak_web.zip", tmpPath+nowVersion+File.separator+"darwinWeb");
		
		File srcWebDir = new File(tmpPath+nowVersion+File.separator+"darwinWeb");
		File destWebDir = new File(webPath);
		
		try {
			// 删除新增文件
			deleteFiles(tmpPath+upVersion+"/file/addlist.txt");
			UpLogUtils.write("回滚-拷贝前端start...");
			FileUtils.copyDirectory(srcWebDir, destWebDir);
			UpLogUtils.write("回滚-拷贝前端end...");

		} catch (IOException e) {
			e.printStackTrace();
			
			StringWriter sw = new StringWriter();  
			PrintWriter pw = new PrintWriter(sw);  
			e.printStackTrace(pw);  
			UpLogUtils.write(sw.toString());
		}
	}
	/**
	 * Same restore for the backend from bak_app.zip, then resets the WebAPI local version to the
	 * version in DataCache.
	 */
	private void rollbackApp() {
		//从备份中还原
		UpLogUtils.write("回滚后台...");
		String nowVersion = DataCache.version;
		
		UpLogUtils.write("解压文件:bak_app.zip");
		ZipFileUtils.unZip(bakPath+nowVersion+File.separator+"bak_app.zip", tmpPath+nowVersion+File.separator+"darwinApp");
		UpLogUtils.write("解压完成！");
		
		File srcAppDir = new File(tmpPath+nowVersion+"/darwinApp");
		File destAppDir = new File(appPath);
		
		try {
			UpLogUtils.write("回滚-拷贝后台start...");
			FileUtils.copyDirectory(srcAppDir, destAppDir);
			UpLogUtils.write("回滚-拷贝后台end...");
			
			WebAPI.setLocalDarwinVersion(nowVersion);
		} catch (IOException e) {
			e.printStackTrace();
			
			StringWriter sw = new StringWriter();  
			PrintWriter pw = new PrintWriter(sw);  
			e.printStackTrace(pw);  
			UpLogUtils.write(sw.toString());
		}
	}

	/**
	 * Builds parallel arrays (host, decrypted root password, agent port, ssh port) from every
	 * "node" server and passes them to WebAPI to upgrade or roll back from DataCache.version to
	 * info's version. The index of this host is passed too. info must be non-null, since its
	 * version is read.
	 */
	private boolean webApiToUpgradeAndRollback(boolean isUpgrade,VersionInfo info) {
		boolean status = true;
		try {
			String localhostIp = SystemProperties.getHostIp();
			logger.error("webApiToUpgradeAndRollback ... localhostIp = "+localhostIp);
			// node
			int selfIdx = 0;
			List<ServerInfo> serverList = ServerServices.selectList("node");
			
			int length = serverList.size();
			
			String[] hostList = new String[length];
			String[] rootPassWd = new String[length];
			String[] agentPort = new String[length];
			String[] sshPorts = new String[length];
			
			for (int j=0;j<serverList.size();j++) {
				ServerInfo serverInfo = serverList.get(j);
				String host = serverInfo.getHost();
				if(StringUtils.isNotBlank(host)){
					if(host.equals(localhostIp)){
						selfIdx = j;
					}
				}
				hostList[j] = host;
				
				// Root passwords are stored encrypted and decrypted here with the des_key system
				// property.
				rootPassWd[j] = DesUtil.decrypt(serverInfo.getRootPwd(),SystemProperties.getInstance().get("des_key"));
				
				agentPort[j] = String.valueOf(serverInfo.getCommunicatePort());
				sshPorts[j] = serverInfo.getSshdPort();
				logger.info("host = "+host);
			}
			logger.info("selfIdx = "+selfIdx);
			
			if(info!=null){
				logger.info("new version = "+info.getVersion());
			}
			String oldVersion = DataCache.version;
			logger.info("oldVersion = "+oldVersion);
			
			if(isUpgrade){
				WebAPI.updateDarwinNode(hostList, rootPassWd, agentPort, sshPorts, selfIdx, oldVersion,info.getVersion());
			}else{
				// 回滚其他节点，回到上个版本
				WebAPI.rollbackDarwinNode(hostList, rootPassWd, agentPort, sshPorts, selfIdx, oldVersion,info.getVersion());
			}
		} catch (Throwable e) {
			status = false;
			e.printStackTrace();
			
			StringWriter sw = new StringWriter();  
			PrintWriter pw = new PrintWriter(sw);  
			e.printStackTrace(pw);  
			UpLogUtils.write(sw.toString());
			
			// A failed upgrade restores web and app and then calls this method again with
			// isUpgrade false. That call never recurses further, because a failed rollback only
			// logs.
			if(isUpgrade){
				info.setLogs(info.getLogs()+"批量升级后台节点失败！！...<br>退出");
				info.setStatus("upfailed");
				try {
					VersionServices.updateStatusAndLogs(info,logInfo);
				} catch (ServletException e1) {
					e1.printStackTrace();
				}

				UpLogUtils.write("批量升级后台节点失败！！...");
				// 回滚前端、后台及其他节点
				rollbackWeb(info.getVersion());
				rollbackApp();
				webApiToUpgradeAndRollback(false, info);
			}
		}
		return status;
	}
	
	
	
	/**
	 * Creates the folder if missing (single level, via mkdir) and returns matching file names
	 * without the suffix, in ascending version order.
	 */
	public static List<String> getListFiles(String path,String suffix ){
		  List<String> lstFileNames = new ArrayList<String>();
		  File file = new File(path);
		  if(!file.exists()){
			  file.mkdir();
		  }
		  return listFile(lstFileNames, file, suffix);  
	}
	
	/**
	 * Keeps only top-level files with the suffix whose dotted name has at least three numeric
	 * parts and is newer than DataCache.version. Each part goes through Integer.valueOf, so a
	 * non-numeric part throws NumberFormatException.
	 */
	private static List<String> listFile(List<String> lstFileNames, File f,String suffix) {  
        String nowVersion = DataCache.version;
        String [] vs = nowVersion.split("\\.");
        
        File [] tempList = f.listFiles();  
        if(tempList!=null){
        	for(int i=0;i<tempList.length;i++){
            	if(tempList[i].isFile()){
            		String path = tempList[i].toString();
            		if(path.endsWith(suffix)){
            			
            			String [] paths = path.split(File.separator);
            			String fileName = paths[paths.length-1].replace(suffix, "");
            			
		            	String [] fs = fileName.split("\\.");
		            	
		            	// Names such as "1.2" are ignored; every kept name has three or more
		            	// parts.
		            	if(fs.length<3){
		            		continue;
		            	}else{
		            		// When the file name has no more parts than the current version, parts
		            		// are compared left to right and the first difference decides. With
		            		// current "1.2.3", "1.2.4" is added and both "1.2.3" and "1.1.9" are
		            		// not.
		            		if(vs.length>=fs.length){
		            			for(int j=0;j<fs.length;j++){
		            				if(Integer.valueOf(fs[j])>Integer.valueOf(vs[j])){
		            					lstFileNames.add(fileName);
		            					break;
		            				}else if(Integer.valueOf(fs[j])<Integer.valueOf(vs[j])){
		            					break;
		            				}
		            			}
		            		}else{
		            			int k = 0;
		            			for(int j=0;j<vs.length;j++){
		            				if(Integer.valueOf(fs[j])>Integer.valueOf(vs[j])){
		            					lstFileNames.add(fileName);
		            					break;
		            				}else if(Integer.valueOf(fs[j]).equals(Integer.valueOf(vs[j]))){
		            					k++;
		            				}else if(Integer.valueOf(fs[j])<Integer.valueOf(vs[j])){
		            					break;
		            				}
		            			}
		            			if(k==3){
		            				lstFileNames.add(fileName);
		            			}
		            		}
		            	}
            		}
	            	if(tempList[i].isDirectory()){
	            		logger.info("文件夹："+tempList[i]);
	            	}
	            }
            }
        }
        
        // 排序
        Map<String, String> map = new TreeMap<String, String>(new Comparator<String>() {
        	@Override
        	public int compare(String a, String b) {
        		return compareVersion(a, b);
        	}
        });  
        for(String s:lstFileNames){
        	map.put(s, s); 
        }
 
        List<String> newlstFileNames = new LinkedList<String>();
        Iterator<Map.Entry<String,String>> it =   map.entrySet().iterator();   
		while(it.hasNext()){  
			Map.Entry<String,String> entry=it.next();  
			String key = entry.getKey();
			newlstFileNames.add(key);
		}  
		
        return newlstFileNames;  
    }  

	/**
	 * Compares dot-separated parts numerically when both are non-empty digit strings and as text
	 * otherwise. For example, "1.10.0" vs "1.9.0" gives 10 > 9, so it is positive. When all shared
	 * parts tie, the name with more parts is larger, then plain string order decides.
	 */
	static int compareVersion(String a, String b) {
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < Math.min(as.length, bs.length); i++) {
			boolean num = as[i].length() > 0 && bs[i].length() > 0 && StringUtils.isNumeric(as[i]) && StringUtils.isNumeric(bs[i]);
			int c = num ? Long.compare(Long.parseLong(as[i]), Long.parseLong(bs[i])) : as[i].compareTo(bs[i]);
			if (c != 0) {
				return c;
			}
		}
		int c = Integer.compare(as.length, bs.length);
		return c != 0 ? c : a.compareTo(b);
	}

	/**
	 * Creates the folder if missing and returns full paths of every file beneath it, recursing
	 * into subfolders; the suffix argument is passed along but never filters.
	 */
	public static List<String> getconfigFiles(String path,String suffix ){
		  List<String> lstFileNames = new ArrayList<String>();
		  File file = new File(path);
		  if(!file.exists()){
			  file.mkdir();
		  }
		  return configFile(lstFileNames, file, suffix);  
	}
	
	private static List<String> configFile(List<String> lstFileNames, File f,String suffix) {  
        File [] tempList = f.listFiles();  
        for(int i=0;i<tempList.length;i++){
        	if(tempList[i].isFile()){
        		String path = tempList[i].toString();
        		lstFileNames.add(path);
        	}
            if(tempList[i].isDirectory()){
            	logger.info("文件夹："+tempList[i]);
            	configFile(lstFileNames, tempList[i], suffix);
            	
            }
        }
        return lstFileNames;  
    }  
	
	/**
	 * Each line of the list file names one file. A line starting with "web" loses three characters
	 * and is resolved under webPath. Any other line loses nine, so "appfiles/lib/a.jar" becomes
	 * appPath plus "lib/a.jar". Paths outside their base are skipped. Any error stops the rest of
	 * the list and is only printed.
	 */
	private static void deleteFiles(String fileNames){
		try {
			List<String> list;
			try (FileReader listReader = new FileReader(new File(fileNames))) {
				list = IOUtils.readLines(listReader);
			}
			
			for(int i=0;i<list.size();i++){
				String filename = list.get(i);
				String basePath;
				
				if(filename.startsWith("web")){
					basePath = webPath;
					filename = webPath +  filename.substring(3) ;
				}else{
					basePath = appPath;
					filename = appPath+filename.substring(9) ;
				}
				
				File file = new File(filename);
				if(!isInsideBase(basePath, file)){
					UpLogUtils.write("删除文件路径无效="+filename);
					continue;
				}
				if(file.exists()){
					JVMUtil.execServiceProcessAsDarwin("rm "+shellQuote(filename));
					UpLogUtils.write("成功删除文件="+filename);
				}else{
					UpLogUtils.write("删除文件不存在="+filename);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Normalizes both paths and requires the target to sit strictly below the base, comparing
	 * whole path elements. So "/srv/web/../etc/x" and the base itself are rejected, and
	 * "/srv/web2/x" does not match base "/srv/web".
	 */
	private static boolean isInsideBase(String basePath, File file) {
		Path base = new File(basePath).toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return !target.equals(base) && target.startsWith(base);
	}
	
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each inner quote into '"'"' so the shell sees
		// one literal word; a'b becomes 'a'"'"'b'.
		return "'" + value.replace("'", "'\"'\"'") + "'";
	}
	
	// 删除之前上传的版本文件
	public static boolean deleteVersionFile(String versionPath) {
		// Removes everything matching versionPath followed by * through a shell command and
		// returns true unless that call throws.
		logger.info("删除上传前之前的版本。versionPath = "+versionPath);
		boolean re = false;
		try {
			JVMUtil.execServiceProcessAsDarwin("rm -rf "+versionPath+"*");
			re = true;
		} catch (Throwable e) {
			re = false;
			logger.error(e);
			e.printStackTrace();
		}
		return re;
	}
	
	/**
	 * POST requests are handled exactly like GET, including the login check and method dispatch.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req,resp);
	}


}
