/*
 * Serves the connection-configuration pages, routing each GET or POST by the method parameter
 * after a session login check and a privilege check. Depending on that parameter it lists the
 * user's saved connections page by page, saves or deletes one, checks whether a name is already
 * used, or tests a connection described by a JSON config. Saved configs are stored as a JSON
 * string built from the form fields, with the password encrypted first. Edits and deletes look up
 * the record with its id and the current user id, and nothing is changed when that lookup returns
 * null. Connection tests on JDBC URLs run on a shared thread pool with a time limit.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.ConnConfServices;
import com.belratix.realTime.services.db.bean.ConnConfInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.util.SftpConnector;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.DesUtil;
import com.belratix.realTime.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConnConfServlet extends BaseServlet implements Container {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(ConnConfServlet.class);
	/**
	 * Method names handled here in addition to the shared ones in Container; exist and testLink
	 * are checked against the select privilege below.
	 */
	final static String showConnFunc = "showConnFunc",exist="exist",testLink="testLink";
	/**
	 * One cached pool is shared by every request. It creates threads on demand and reuses idle
	 * ones, and testConnect submits each JDBC test to it.
	 */
	static ExecutorService service = Executors.newCachedThreadPool();
	LogInfo logInfo = new LogInfo();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LogInfo logInfo = new LogInfo();
		BaseServlet.logMark(req,logInfo);
		String method = req.getParameter("method");
		logger.info("method=" + method);
		// The logged-in user is read from the session_userInfo attribute; its id scopes listing,
		// saving, deleting and name checks.
		UserInfo user =  (UserInfo) req.getSession().getAttribute(session_userInfo);
		
		/*session为空，则跳到登录页面*/
		if(user == null){
			resp.sendRedirect("/login.jsp");
			return;
		}
		
		String parMethod = method;
		
		/*
		 * 验证名称与测试连接：select，与查询权限是一样的
		 */
		if(exist.equals(method) || testLink.equals(method)){
			parMethod = select;
		}
		
		/*检查功能权限，parMethod参数一方面起了转换用途*/
		if(super.privilegeCheck(req, resp, parMethod)){
			return;
		}
		
		// A blank or missing method falls through with an empty response, while an unknown
		// non-blank one reaches the final else and raises servlet_method_not_found.
		if (!StringUtils.isBlank(method)) {

			if (method.equals(index)) {
				String type = req.getParameter("type");
				// Offset parsing: blank gives 0, "-5" is clamped to 0 and "20" stays 20; a
				// non-numeric value makes Integer.valueOf throw NumberFormatException.
				String offset = req.getParameter("pager.offset");
				int offsetValue = 0;
				if(StringUtils.isNotBlank(offset)){
					offsetValue = Integer.valueOf(offset); 
					if(offsetValue<=0){
						offsetValue = 0;
					}
				}
				// The query template filters by creator id and the optional type. The pager params
				// carry method and type back to the JSP so its paging links keep the same filter.
				ConnConfInfo ds = new ConnConfInfo();
				if (user != null) {
					ds.setCreateUid(String.valueOf(user.getId()));
				}
				ds.setType(type);
				PagerModel pm = new PagerModel();
				pm.setOffset(offsetValue);
				pm = ConnConfServices.selectPagerList(ds, pm);
				pm.setParams(new HashMap<String, String>());
				pm.getParams().put("method", method);
				pm.getParams().put("type", type);
				req.setAttribute("pager", pm);
				req.getRequestDispatcher("/user/connConf/index.jsp").forward(req, resp);

			}else if (method.equals(edit)) {
				req.getRequestDispatcher("/user/connConf/edit.jsp").forward(req, resp);
				
			}else if (method.equals(save)) {
				String compType = req.getParameter("compType");
				String compId = req.getParameter("compId");
				String id = req.getParameter("id");
				String type = req.getParameter("type");
				// trim() is called on name, host, port, username and password, so each must be
				// present in the request or a NullPointerException is thrown; database, mode and
				// platform are taken as sent.
				String name = req.getParameter("name").trim();
				String host = req.getParameter("host").trim();
				String port = req.getParameter("port").trim();
				String  username= req.getParameter("username").trim();
				String database = req.getParameter("database");
				String password = req.getParameter("password").trim();
				String mode = req.getParameter("mode");
				String platform = req.getParameter("platform");
			
				try {
					// The password is encrypted with the des_key system property before it enters
					// the conf map. Any failure aborts the save with a ServletException before
					// anything is stored.
					password = DesUtil.encrypt(password,SystemProperties.getInstance().get("des_key"));
					
				} catch (Exception e) {
					e.printStackTrace();
					throw new ServletException(e);
				}
				String ajax = req.getParameter("ajax");
				
				ConnConfInfo cInfo = new ConnConfInfo();
				cInfo.setName(name);
				cInfo.setType(type);
				cInfo.setCreateUid(String.valueOf(user.getId()));
				cInfo.setCreateUsername(user.getUsername());
				// Every field, including the encrypted password, goes into a map that fastjson
				// serializes into the conf string. The mode key is stored only for the one type
				// whose test branch reads mode.
				cInfo.setConfMap(new HashMap<String, Object>());
				cInfo.getConfMap().put("name", name);
				cInfo.getConfMap().put("host", host);
				cInfo.getConfMap().put("port", port);
				cInfo.getConfMap().put("username", username);
				cInfo.getConfMap().put("password", password);
				cInfo.getConfMap().put("database", database);
				cInfo.getConfMap().put("platform", platform);
				if ("Oracle".equals(type)) {
					cInfo.getConfMap().put("mode", mode);
				}
				cInfo.setConf(JSON.toJSONString(cInfo.getConfMap()));
				String pageType = null;
				
				// pageType picks the list page to return to. For example, type "scp" maps to
				// "ftp", giving connConf?method=index&type=ftp. A blank or unlisted type leaves
				// pageType null, and concatenation then puts the text "null" into the URL.
				if(StringUtils.isNotBlank(type)){
					if("PassiveFtp".equals(type) || "ActiveFtp".equals(type) || "scp".equals(type)){
						pageType = "ftp";
					}else if("MySql".equals(type) || "Oracle".equals(type) || "SqlServer".equals(type) || "db2".equals(type)){
						pageType = "database";
					}else if("hbase".equals(type)){
						pageType = "hbase";
					}
				}
				// A blank id inserts a new record. Otherwise the record must first be found for
				// this user id; when it is not, the update is skipped silently and the redirect
				// still happens.
				if(StringUtils.isBlank(id)){//新建
					ConnConfServices.insert(cInfo,logInfo);
				}else{//编辑
					cInfo.setId(Integer.valueOf(id));
					ConnConfInfo  info = ConnConfServices.selectById0(Integer.valueOf(id), user.getId());
					if(info!=null){
						ConnConfServices.update(cInfo,logInfo);
					}
				}
				logger.info("ajax="+ajax);
				// Boolean.valueOf accepts "true" in any letter case, so ajax=TRUE also gets the
				// bare "0" reply instead of a redirect. compId, when present, is carried back
				// together with compType.
				if(StringUtils.isNotBlank(ajax) && Boolean.valueOf(ajax)){
					resp.getWriter().write("0");
				}else{
					if(StringUtils.isNotBlank(compId)){
						resp.sendRedirect("connConf?method=index&type="+pageType+"&compType="+compType+"&compId="+compId);
					}else{
						resp.sendRedirect("connConf?method=index&type="+pageType);
					}
				}
			}
			else if (method.equals(deleteById)) {
				// A missing id makes toString throw NullPointerException, and a non-numeric one
				// throws NumberFormatException. A record not found for the current user redirects
				// to the 403 page without deleting.
				int id  = Integer.valueOf(req.getParameter("id").toString());
				String type = req.getParameter("type");
				ConnConfInfo  info = ConnConfServices.selectById0(Integer.valueOf(id), user.getId());
				if(info!=null){
					boolean  re=ConnConfServices.deleteById(id,logInfo);
					// The delete result becomes the log status and is written through LogUtils
					// before redirecting to the list of the same type.
					logInfo.setStatus(re);
					LogUtils.write(logInfo);
					resp.sendRedirect("connConf?method=index&type="+type);
				}else{
					resp.sendRedirect(ERROR_PAGE_403);
				}
				
			}
			else if (method.equals(showConnFunc)) {
				String sourceType = req.getParameter("sourceType");
				logger.error("sourceType="+sourceType);
				if(StringUtils.isNotBlank(sourceType)){
				}else{
					throw new ServletException("sourceType缺少！");
				}
				
				
			}else if (method.equals(exist)) {//名称验证
				String name = req.getParameter("name");
				String id = req.getParameter("id");
				String checkType = req.getParameter("checkType");
				ConnConfInfo connInfo = new ConnConfInfo();
				logger.info("name="+name+",id="+id+",checkType="+checkType);
				
				/*创建实体对象*/
				connInfo.setName(name);
				
				// With both id and name this is an edit, and the name counts as taken only when a
				// match exists with a different id; for example, id "7" finding record 7 answers
				// ok. With only a name, any match is a conflict. With no name, nothing is written.
				if(StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name)){
					logger.info("修改连接查询名称是否存在");
					int createUid=user.getId();
					connInfo = ConnConfServices.selectExistByName(name,createUid,checkType);
					resp.getWriter().write((connInfo!=null && connInfo.getId() != Integer.parseInt(id)) ? "{\"error\":\"名称已存在!\"}" : "{\"ok\":\"名称可用!\"}");
				}else if (StringUtils.isNotBlank(name)){
					logger.info("新增连接查询名称是否存在");
					int createUid=user.getId();
					connInfo = ConnConfServices.selectExistByName(name,createUid,checkType);
					resp.getWriter().write((connInfo==null ? "{\"ok\":\"名称可用!\"}" : "{\"error\":\"名称已存在!\"}"));
				}
				
			}else if (method.equals(testLink)) {//连接测试
				String type = req.getParameter("type");
				String linkConf = req.getParameter("linkConf");
				logger.info("type==="+type);
				// 只记录主机，连接配置中含有密码
				logger.info("host==="+(linkConf == null ? null : JSON.parseObject(linkConf).getString("host")));
				boolean status = false;
				// linkConf is a JSON object holding username, password, host, port, database and
				// optionally mode. If username, password, host or port is blank, no test runs and
				// status stays false.
				JSONObject linkConfJson = JSON.parseObject(linkConf);
				String userName = linkConfJson.getString("username");
				String password = linkConfJson.getString("password");
				String host = linkConfJson.getString("host");
				String port = linkConfJson.getString("port");
				String database = linkConfJson.getString("database");
				if(StringUtils.isBlank(userName) || StringUtils.isBlank(password) || StringUtils.isBlank(host) || StringUtils.isBlank(port)){
				}else{
					try {
						if ("Oracle".equals(type)) {
							String driverClass = "oracle.jdbc.driver.OracleDriver";
							String dbUrl = "jdbc:oracle:thin:@";
							String mode = linkConfJson.getString("mode");
							String linkMode = "";
							String linksign = ":";
							// Mode "sid" gives jdbc:oracle:thin:@h:1521:d for host h, port 1521
							// and database d; any other mode gives jdbc:oracle:thin:@//h:1521/d.
							if(!( "sid".equals(mode))){
								linkMode = "//";
								linksign = "/";
							}
							dbUrl +=  linkMode + host + ":" + port + linksign +database;
							logger.info("dbUrl===="+dbUrl);
							status = testConnect(driverClass, dbUrl, userName,password);
						} else if ("MySql".equals(type)) {
							status = ConnConfServices.checkMysqlLink(linkConfJson);
						}else if ("scp".equals(type)) {
							SftpConnector connector = new SftpConnector(linkConfJson, logger);
							status = connector.sFtpLogin();
						}else if ("SqlServer".equals(type)) {
							String driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
							linkConfJson.put("driverClass", driverClass);
							String url = "jdbc:sqlserver://" + host+":"+port+";databaseName="+database;
							status = testConnect(driverClass, url, userName,password);
						}else if ("db2".equals(type)) {
							status = ConnConfServices.checkDb2Link(linkConfJson);
						}else {
							status = ConnConfServices.checkFtpLink(linkConfJson);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				logger.info("testLink status==="+status);
				String mesString = "";
				// On success the reply is "0_" followed by the empty message, otherwise "1",
				// written through NodeServlet.write.
				NodeServlet.write(resp, status?"0_"+mesString:"1");
			}else {
				throw new ServletException(servlet_method_not_found);
			}

		}
		
	}


	/**
	 * Runs checkOracleLink with the given driver class and URL on the shared pool and waits at
	 * most 50 seconds. A timeout, interruption or thrown error cancels the task with interruption
	 * and returns false. Both JDBC branches of testLink use it.
	 */
	private boolean testConnect(final String driverClass,final String url,final String username,final String password) {
		boolean status = false;
		Future<Boolean> f = service.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return ConnConfServices.checkOracleLink(driverClass, url, username,password);
			}
		});

		try {
			status = f.get(50, TimeUnit.SECONDS);
			if (status) {
				System.out.println("Successful");
			} else {
				logger.info("失败！");
			}
		} catch (Exception e) {
			f.cancel(true);
			e.printStackTrace();
		}
		return status;
	}

	 
	/**
	 * POST is handled exactly as GET, so every method value works with either verb.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

}
