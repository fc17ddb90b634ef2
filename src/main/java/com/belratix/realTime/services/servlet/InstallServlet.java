/*
 * Runs an installation wizard and a small admin page for server records over HTTP. doGet and
 * doPost both hand off to do0, which picks a branch by the "method" request parameter: it lists,
 * edits, saves or deletes server rows, or it probes MySQL, HDFS, Spark, Phoenix and a CDH/YARN
 * resource endpoint. A probe that succeeds stores its result in public static fields, which every
 * request shares. The static save and update helpers later copy those fields into
 * system.properties. The checkDb step rewrites c3p0.properties twice, restarting the pool after
 * each write. It then puts the connection details in the session, marks system.properties as
 * installed and deletes the install pages.
 */
package com.belratix.realTime.services.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.darwin.apiservice.api.WebAPI;
import com.belratix.realTime.services.core.PagerModel;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.DruidSingle;
import com.belratix.realTime.services.db.InstallServices;
import com.belratix.realTime.services.db.ServerServices;
import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.db.bean.ServerInfo;
import com.belratix.realTime.services.listener.StartListener;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.LogUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class InstallServlet extends BaseServlet implements Container {
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(InstallServlet.class);
	
	/**
	 * Values that do0 compares with equals against the "method" parameter, so the match is exact
	 * and case-sensitive.
	 */
	static final String checkDb = "checkDb";
	static final String checkHdfs = "checkHdfs";
	static final String checkSpark = "checkSpark";
	static final String checkPhoenix = "checkPhoenix";
	static final String checkCdh = "checkCdh";
	/**
	 * 调用添加darwin节点接口，然后添加这server节点
	 * 不使用了
	 */
	@Deprecated
	static final String addDarwinNode = "addDarwinNode";
	@Deprecated
	static final String deleteDarwinNode = "deleteDarwinNode";
	
	/**
	 * 存放hdfs的根地址，如：hdfs://namenode.example:9000/
	 */
	public static String hdfs_root;
	/**
	 * 存放spark的master地址，不包含协议，如：spark-master.example:7077
	 */
	public static String spark_master;
	/**
	 * es的集群名称
	 */
	public static String es_clusterName;
	/**
	 * yarn的ip
	 */
	public static String cdh_ip;
	/**
	 * yarn的端口
	 */
	public static String cdh_port;
	
	/**
	 * 判断cdh是aquila还是yarn
	 */
	public static boolean cdh_isYarn;
	
	/**
	 * do0 declares a local LogInfo with the same name, so the save and delete branches pass that
	 * per-request object rather than this field.
	 */
	LogInfo logInfo = new LogInfo();
	/**
	 * Any Throwable, Errors included, is wrapped in a ServletException, so the container sees a
	 * single exception type; doPost does the same, so both verbs behave alike.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try{
			do0(req, resp);
		}catch(Throwable e){
			throw new ServletException(e);
		}
	}
	
	private void do0(HttpServletRequest req, HttpServletResponse resp) throws Exception{
		//声明此次操作需要记录日志
		LogInfo logInfo = new LogInfo();
		// Marks this request's LogInfo; the save and delete branches later pass it to the service
		// call and then to LogUtils.write.
		BaseServlet.logMark(req, logInfo);
		//获取方法
		String method = req.getParameter("method");
		logger.info("method=" + method);
		// A null, empty or whitespace-only method sends the browser back to the first install
		// page.
		if (StringUtils.isBlank(method)){
			resp.sendRedirect("/install/index.jsp");
			return;
		}
		// For these four admin methods, privilegeCheck returning true means the check failed and
		// the response has already been handled, so do0 only returns; "index" is checked once more
		// inside its own branch.
		if ((method.equals("index"
			) || method.equals("edit"
			) || method.equals("save"
			) || method.equals("deleteById"))
			&& super.privilegeCheck(req, resp, method)){
			//权限检查不通过
			return;
		}
		if (StringUtils.isBlank(method)){
			resp.sendRedirect("/install/index.jsp");
			return;
		}else if (method.equals("index")){
			if (super.privilegeCheck(req, resp, method)){
				//权限检查不通过
				return;
			}
			// A blank offset means 0 and a negative one is raised to 0, so "-20" gives 0 and "40"
			// gives 40; a non-numeric value throws NumberFormatException, which ends up as a
			// ServletException.
			String offset = req.getParameter("pager.offset");
			int offsetValue = 0;
			if (StringUtils.isNotBlank(offset)){
				offsetValue = Integer.valueOf(offset);
				if (offsetValue <= 0)
					offsetValue = 0;
			}
			PagerModel pm = new PagerModel();
			pm.setOffset(offsetValue);
			ServerInfo info = new ServerInfo();
			// The pager returned by selectPagerList replaces the one built above, so the offset
			// must be set before this call.
			pm = ServerServices.selectPagerList(info, pm);
			
			//为了使用%%的时候，不做url编码，将method保存起来
			//然后在jsp中针对method进行url编码，这样，就不需要单独的写到每个jsp中了！
			pm.setParams(new HashMap<String, Object>());
			pm.getParams().put("method", method);
			
			req.setAttribute("pager", pm);
			logger.info("pm=" + pm);
			req.getRequestDispatcher("server/index.jsp").forward(req, resp);
			return;
		}else if (method.equals("edit")){
			//供添加和修改使用
			req.getRequestDispatcher("server/edit.jsp").forward(req, resp);
			return;
		}else if (method.equals("save")){
			// communicatePort must be a valid integer; a missing or non-numeric value throws, and
			// the catch below rethrows it as a ServletException without saving. A positive id
			// updates that row, while a blank, zero or negative id inserts a new row with
			// status_add.
			try{
				String id = req.getParameter("id");
				ServerInfo info = new ServerInfo();
				info.setName(req.getParameter("name"));
				info.setHost(req.getParameter("host"));
				info.setRootPwd(req.getParameter("rootPwd"));
				info.setSshdPort(req.getParameter("sshdPort"));
				info.setCommunicatePort(Integer.valueOf(req.getParameter("communicatePort")));
				
				if (StringUtils.isNotBlank(id)
					&& Integer.valueOf(id) > 0){
					//表示是更新数据
					info.setId(Integer.valueOf(id));
					//数据库操作外，别忘记 记录操作日志！
					ServerServices.update(info, logInfo);
				}else{
					//表示是添加数据
					info.setStatus(ServerInfo.status_add);
					//数据库操作外，别忘记 记录操作日志！
					ServerServices.insert(info, logInfo);
				}
				// The log is written only after the service call returns; if the call throws,
				// neither the log nor the redirect happens.
				LogUtils.write(logInfo);
				resp.sendRedirect("server?method=index");
				return;
			}catch(Throwable e){
				e.printStackTrace();
				logger.error("save Throwable...12");
				throw new ServletException(e);
			}
		}else if (method.equals("deleteById")){
			//根据主键删除数据
			String id = req.getParameter("id");
			// A blank id throws here, and doGet/doPost turn it into a ServletException.
			if (StringUtils.isBlank(id)){
				//这个就是后台代码bug了
				throw new NullPointerException("id is null");
			}
			//数据库操作外，别忘记 记录操作日志！
			ServerServices.deleteById(Integer.valueOf(id), logInfo);
			LogUtils.write(logInfo);
			resp.sendRedirect("server?method=index");
			return;
		}else if (method.equals(checkPhoenix)){
			String phoenixUrl = req.getParameter("phoenix");
			// The Phoenix URL goes straight to DruidSingle, and the string it returns becomes the
			// response body unchanged.
			String json = DruidSingle.getInstance().checkPhoenix(phoenixUrl);
			NodeServlet.write(resp, json.toString());
		}else if (method.equals(checkDb)){
			JSONObject json = new JSONObject();
			//接收参数
			String dbName = req.getParameter("dbName");
			String hostname = req.getParameter("hostname");
			// NumberUtils.toInt gives 0 for a missing or non-numeric port, so the port <= 0 test
			// below rejects both.
			int port = NumberUtils.toInt(req.getParameter("port"), 0);
			String username = req.getParameter("username");
			String passowrd = req.getParameter("passowrd");
			String hdfsPath = req.getParameter("hdfsPath");
			String hdfsUserName = req.getParameter("hdfsUserName");
			String sparkUrl = req.getParameter("sparkUrl");
			// All eight parameters must be non-blank, even though hdfsPath, hdfsUserName and
			// sparkUrl are only checked here and not used later in this branch.
			if (StringUtils.isBlank(dbName)
				|| StringUtils.isBlank(hostname)
				|| port <= 0
				|| StringUtils.isBlank(username)
				|| StringUtils.isBlank(passowrd)
				|| StringUtils.isBlank(hdfsPath)
				|| StringUtils.isBlank(hdfsUserName)
				|| StringUtils.isBlank(sparkUrl)){
				json.put("status", false);
				json.put("msg", "输入的参数不正确！");
				NodeServlet.write(resp, json.toJSONString());
				return;
			}
			boolean b = false;
			try{
				// url has no database name because the database may not exist yet; url2 names it.
				// The order is: write url, start the pool, create the schema through initDB, close
				// the pool, write url2, start the pool again. Each saveDb is followed by init, so
				// the pool restarts after every change to the file.
				String url = "jdbc:mysql://" + hostname 
						+ ":" 
						+ port 
						+ "/?useUnicode=true&characterEncoding=UTF8&zeroDateTimeBehavior=convertToNull";
				String url2 = "jdbc:mysql://" + hostname 
						+ ":" 
						+ port 
						+ "/"
						+ dbName 
						+ "?useUnicode=true&characterEncoding=UTF8&zeroDateTimeBehavior=convertToNull";
				//将数据库信息保存到配置文件
				saveDb(url, username, passowrd);
				DruidSingle.getInstance().init();
				//调用数据库脚本初始化数据库
				InstallServices.initDB(dbName);
				//及时关闭连接池
				DruidSingle.getInstance().closeAll();
				//将数据库链接url改成有dbName的数据库，因为数据库已经创建好了
				saveDb(url2, username, passowrd);
				//重新连接连接池
				DruidSingle.getInstance().init();
				
				//addDarwinNode从session中读取db参数
				JSONObject installInfo = new JSONObject();
				// These keys, including the spelling "passowrd", must match what addDarwinNode
				// reads from the session.
				installInfo.put("url", url2);
				installInfo.put("username", username);
				installInfo.put("passowrd", passowrd);
				req.getSession().setAttribute(session_installInfo, installInfo);
				//重新刷新系统
				StartListener.loadBiz();
				
				//修改system配置文件，表示已安装成功
				updatePropertiesToInstalled();
				//删除安装目录
				delInstall();
				logger.error("install success!");
				b = true;
			}catch(Throwable e){
				e.printStackTrace();
				b = false;
				json.put("msg", e.getMessage());
			}
			// The response is {"status": bool, "msg": text}; msg is set only on failure.
			json.put("status", b);
			NodeServlet.write(resp, json.toJSONString());
		}else if (method.equals(checkHdfs)){
			String hdfsPath = req.getParameter("hdfsPath");
			if(StringUtils.isBlank(hdfsPath)){
				// Only the path is required here; no user parameter is read in this branch.
				NodeServlet.write(resp, "{\"error\":\"HDFS配置错误！路径和用户不能为空！\"}");
			}else{
				try{
					ConfigureServlet.checkHdfsStatus(hdfsPath);//调用组件，测试hdfs能不能连接通
					// hdfs_root changes only after the connection test passes;
					// saveHdfsAndSparkConfig and updatePropertiesToEsClusterName read it later.
					hdfs_root = hdfsPath;//将路径保存起来
					NodeServlet.write(resp, "{\"ok\":\"HDFS配置正确\"}");
				}catch(ConnectException e){
					e.printStackTrace();
					NodeServlet.write(resp,  "{\"error\":\"HDFS连接失败！\"}");
				}catch (Throwable e) {
					e.printStackTrace();
					NodeServlet.write(resp, "{\"error\":\"HDFS配置错误" + e.getMessage() + "\"}");
				}
			}
		}else if (method.equals(checkSpark)){
			String sparkUrl = req.getParameter("sparkUrl");
			String s = sparkUrl;
			if(StringUtils.isBlank(sparkUrl)){
				NodeServlet.write(resp, "{\"error\":\"spark集群地址不能为空！\"}");
			}else if ("yarn-client".equals(sparkUrl)
					|| "yarn-cluster".equals(sparkUrl)
					|| "local".equals(sparkUrl)){
				spark_master = s;//将url保存起来
				NodeServlet.write(resp, "{\"ok\":\"配置正确\"}");
			}else{
				try{
					if (s.indexOf("//") >= 0)
						s = s.substring(s.indexOf("//") + 2);//截取掉前面的spark://
					String[] arr = s.split(":");
					// checkSparkConnect returns true or throws, so a connection that fails is
					// reported by the catch block.
					if(checkSparkConnect(arr[0], Integer.valueOf(arr[1]))){
						spark_master = s;//将url保存起来
						NodeServlet.write(resp, "{\"ok\":\"配置正确\"}");
					}else
						NodeServlet.write(resp, "{\"err\":\"配置错误\"}");
				}catch(Throwable e){
					e.printStackTrace();
					NodeServlet.write(resp, "{\"error\":\"配置错误!" + e.getMessage() + "\"}");
				}
			};
			
		}else if (method.equals(checkCdh)){
			String cdhIp = req.getParameter("cdhIp");
			String isYarnString = req.getParameter("isYarn");
			String s = cdhIp;
			boolean isYarn = true;
			// isYarn defaults to true and is false only for the exact string "false"; cdh_isYarn
			// is set before validation, so even a rejected request changes it.
			if("false".equals(isYarnString)){
				isYarn = false;
			}
			cdh_isYarn = isYarn;
			if(StringUtils.isBlank(cdhIp)){
				NodeServlet.write(resp, "{\"error\":\"不能为空！\"}");
			}else if(!cdhIp .contains(":")){
				NodeServlet.write(resp, "{\"error\":\"格式错误！\"}");
			}else{
				try{
					// Exactly one colon is allowed, so "a:b:c" splits into three parts and gets
					// the format error; a non-numeric port throws NumberFormatException, which the
					// catch reports.
					String[] arr = s.split(":");
					if(arr.length!= 2){
						NodeServlet.write(resp,  "{\"error\":\"格式错误！\"}");
					}else{
						// cdh_ip and cdh_port are replaced only when checkCdh confirms the
						// endpoint reports both CPU and memory totals.
						if(checkCdh(arr[0], Integer.valueOf(arr[1]), isYarn)){
							cdh_ip = arr[0];
							cdh_port = arr[1];
							NodeServlet.write(resp, "{\"ok\":\"配置正确\"}");
						}else
							NodeServlet.write(resp, "{\"error\":\"配置错误\"}");
					}
				}catch(Throwable e){
					e.printStackTrace();
					NodeServlet.write(resp, "{\"error\":\"配置错误!" + e.getMessage() + "\"}");
				}
			}
		}else if (method.equals(addDarwinNode)){
			// serverList is a JSON array of server objects; each one is handled on its own, and
			// its result, keyed by its "ID", goes into serverResult.
			String serverList = req.getParameter("serverList");
			//serverList中含有root密码，日志中只记录长度
			logger.error("serverList length = " + StringUtils.length(serverList));
			JSONArray jsonArr = JSONObject.parseArray(serverList);
			//在这里最终结果
			JSONObject response = new JSONObject();
			JSONArray serverResult = new JSONArray();
			response.put("serverResult", serverResult);
			
			boolean allSuccess = true;
			List<NodeInfo> nodeList = new LinkedList<>();
			for(int i = 0; i < jsonArr.size(); i++){
				JSONObject item = jsonArr.getJSONObject(i);
				JSONObject rr = new JSONObject();//用于接收结果
				int ID = item.getIntValue("ID");
				rr.put("ID", ID);
				//不是id，就是序号
				//目前前端是不用id，用的是序号，所以在这里使用i作为序号
				int nodeId = i;
				
				String darwinNode = item.getString("darwinNode");
				String elasticsearch = item.getString("elasticsearch");
				String hostname = item.getString("hostname");
				String host = item.getString("host");
				int communicatePort = item.getIntValue("communicatePort");
				String rootPwd = item.getString("rootPwd");
				int sshdPort = item.getIntValue("sshdPort");
				
				boolean b = false;
				try{
					// An exception makes its message the item's msg; a plain false return leaves
					// msg unset, and success sets msg to "".
					b = WebAPI.addDarwinNode(host, communicatePort, rootPwd, sshdPort);
				}catch(Exception e){
					e.printStackTrace();
					b = false;
					rr.put("msg", e.getMessage());
				};
				//根据b更新状态
				if (!b){
					//如果有一个没有成功，则返回失败
					allSuccess = false;
					rr.put("status", b);
				}else{
					//status为true时，msg是空字符串
					rr.put("status", b);
					rr.put("msg", "");
				}
				serverResult.add(rr);
				
				//将选中的服务器放到节点列表中
				if (Boolean.parseBoolean(darwinNode)){
					NodeInfo n = new NodeInfo();
					n.setType("node");
					n.setName(hostname);
					n.setIp(host);
					n.setPort(18099);
					n.setStatus("failure");
					n.setCreateAccount("admin");
					n.setSshPort(sshdPort);
					nodeList.add(n);
				}
				if (Boolean.parseBoolean(elasticsearch)){
					NodeInfo n = new NodeInfo();
					n.setType("elasticsearch");
					n.setName(hostname);
					n.setIp(host);
					n.setPort(18099);
					n.setStatus("failure");
					n.setCreateAccount("admin");
					n.setSshPort(sshdPort);
					nodeList.add(n);
				}
			}
			//最后，将节点列表保存到db
			//在session中获取db参数。前面步骤应该保存了
			JSONObject dbJson = (JSONObject) req.getSession().getAttribute("session_installInfo");
			if (dbJson == null || dbJson.isEmpty()){
				response.put("saveDbStatus", false);
				response.put("saveDbStatusMsg", "请返回上一页，先配置DB！");
			}else{
				String url = dbJson.getString("url");
				String username = dbJson.getString("username");
				String passowrd = dbJson.getString("passowrd");
				// saveInstallNode returns error text, and a blank result means the rows were
				// saved.
				String error = DruidSingle.saveInstallNode(url, username, passowrd, nodeList);
				//如果error不为空，就表示上一步骤，添加到db节点中的时候有报错
				if (StringUtils.isNotBlank(error)){
					allSuccess = false;
					response.put("saveDbStatus", false);
					response.put("saveDbStatusMsg", error.toString());
				}else{
					response.put("saveDbStatus", true);
				}
				
				// The install pages are deleted only when every server call and the node save all
				// succeeded.
				if (allSuccess){
					//本来到添加db的时候，就可以删除这个的
					//但是，这时候，还有其它的工作要做。等全部做完了，再删除。
					//所以这里只是一个不得已的选择
					delInstall();
				}
			}
			
			NodeServlet.write(resp, response.toJSONString());
			return;
		}else if (method.equals(deleteDarwinNode)){
			//根据主键删除数据
			String id = req.getParameter("id");
			// Same handling as deleteById, but this method is not in the privilege-check list
			// above.
			if (StringUtils.isBlank(id)){
				//这个就是后台代码bug了
				throw new NullPointerException("id is null");
			}
			//数据库操作外，别忘记 记录操作日志！
			ServerServices.deleteById(Integer.valueOf(id), logInfo);
			LogUtils.write(logInfo);
			resp.sendRedirect("server?method=index");
			return;
		}
	}

	/**修改c3p0配置文件中的数据库连接信息
	 * @throws Exception
	 */
	private void saveDb(String url, String username, String passowrd) throws Exception {
		// Reads the whole c3p0.properties from the class path root, changes three keys and writes
		// it back. Loading first keeps the other keys, but Properties.store writes its own header
		// and entry order, so the file's original comments are lost. FileUtils.toFile gives null
		// unless that root is a file: URL, which means an unpacked directory.
		logger.error("saveDb..." + InstallServlet.class.getResource("/").getFile() );
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/c3p0.properties";
		Properties prop = new Properties();
		FileReader reader = new FileReader(file);
		//需要先载入文件中的配置~
		prop.load(reader);
		reader.close();
		prop.setProperty("druid.mysql.jdbcUrl", url);
		prop.setProperty("druid.mysql.user", username);
		prop.setProperty("druid.mysql.password", passowrd);
		
		
		FileWriter write = new FileWriter(file);
		prop.store(write, "Copyright (c) Acme Labs");
		write.flush();
		write.close();
	}
	
	/**保存phoenix地址到c3p0配置文件
	 * @param url
	 * @throws Exception
	 */
	public static void saveDbPhoenix(String url) throws Exception {
		// Same read-modify-write of c3p0.properties as saveDb, changing only
		// druid.phoenix.jdbcUrl.
		logger.error("saveDb..." + InstallServlet.class.getResource("/").getFile() );
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/c3p0.properties";
		Properties prop = new Properties();
		FileReader reader = new FileReader(file);
		//需要先载入文件中的配置~
		prop.load(reader);
		reader.close();
		prop.setProperty("druid.phoenix.jdbcUrl", url);
		
		
		FileWriter write = new FileWriter(file);
		prop.store(write, "Copyright (c) Acme Labs");
		write.flush();
		write.close();
	}
	
	
	/**修改spark,hdfs地址到system文件
	 * @throws Exception
	 */
	public static void saveHdfsAndSparkConfig() throws Exception {
		// Writes only non-blank static values, so an HDFS or Spark step that never succeeded
		// leaves the existing key in system.properties untouched.
		logger.error("saveHdfsAndSparkConfig..." + InstallServlet.class.getResource("/").getFile() );
		logger.info("hdfs_root=" + hdfs_root + ",spark_master=" + spark_master);
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/system.properties";
		Properties prop = new Properties();
		FileReader reader = new FileReader(file);
		//需要先载入文件中的配置~
		prop.load(reader);
		reader.close();
		if (StringUtils.isNotBlank(hdfs_root)){
			prop.put("darwin_common_hdfsRoot", hdfs_root);
		}
		if (StringUtils.isNotBlank(spark_master)){
			prop.put("darwin_common_sparkMaster", spark_master);
		}
		
		FileWriter write = new FileWriter(file);
		prop.store(write, "Copyright (c) Acme Labs");
		write.flush();
		write.close();
	}
	
	/**修改es的集群名称
	 * @throws Exception
	 */
	public static void updatePropertiesToEsClusterName() throws Exception {
		logger.error(InstallServlet.class.getResource("/").getFile() );
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/system.properties";
		Properties prop = new Properties();
		FileReader reader = new FileReader(file);
		//需要先载入文件中的配置~
		prop.load(reader);
		reader.close();
		es_clusterName = prop.getProperty("es_clusterName");
		if (StringUtils.isNotBlank(hdfs_root)){
			//截取字符串，如：hdfs://namenode.example:9000/
			//截取之后，获取到namenode.example
			es_clusterName += "_" + StringUtils.substringBefore(StringUtils.substringBefore(String.valueOf(hdfs_root).substring("hdfs://".length()), "/"), ":");
		}
		logger.info("es_clusterName = " + es_clusterName);
		prop.setProperty("es_clusterName", es_clusterName);
		
		FileWriter write = new FileWriter(file);
		prop.store(write, "Copyright (c) Acme Labs");
		write.flush();
		write.close();
	}
	
	/**修改system配置文件，标记为已安装
	 * @throws Exception
	 */
	private void updatePropertiesToInstalled() throws Exception {
		// Sets installed=true in system.properties and keeps the other keys.
		logger.error(InstallServlet.class.getResource("/").getFile());
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/system.properties";
		Properties prop = new Properties();
		FileReader reader = new FileReader(file);
		prop.load(reader);
		reader.close();
		prop.setProperty("installed", "true");
		
		
		FileWriter write = new FileWriter(file);
		prop.store(write, "Copyright (c) Acme Labs");
		write.flush();
		write.close();
	}

	/**删除安装目录
	 */
	private  void delInstall() {
		// getWebBasePath ends in a separator, so the concatenation gives <web root>install/<page>.
		// deleteQuietly never throws; its boolean result is only logged.
		String index = getWebBasePath() + "install" + File.separator + "index.jsp";
		String p2 = getWebBasePath() + "install" + File.separator + "p2.jsp";
		String p3 = getWebBasePath() + "install" + File.separator + "p3.jsp";
		//删除第1页是ok。但是，不排除用户手动去访问其它两个页面，而引发异常
		//所以也要尝试将其它两个页面一同删除
		if (new File(index).exists()){
			logger.error("delInstall " + FileUtils.deleteQuietly(new File(index)));
		}
		if (new File(p2).exists()){
			logger.error("delInstall " + FileUtils.deleteQuietly(new File(p2)));
		}
		if (new File(p3).exists()){
			logger.error("delInstall " + FileUtils.deleteQuietly(new File(p3)));
		}
	}

		/**
		 * 返回web根目录的路径，即classes路径中WEB-INF之前的部分
		 * @return return
		 */
		private static String getWebBasePath(){
			// Keeps the part of the classes path before "WEB-INF", separator included; for
			// example, /app/WEB-INF/classes gives /app/. A path without "WEB-INF" makes indexOf
			// return -1, and substring then throws.
			String path = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath();
			System.out.println(path);
			path = path.substring(0, path.indexOf("WEB-INF"));
			System.out.println(path);
			return path;
		}
		
		
		public static void main(String[] args) {
			// Runs the same scheme stripping and colon split that the checkSpark branch uses on a
			// sample value.
			String s = "spark://spark-master.example:7077";
			s = s.substring(s.indexOf("//") + 2);
			System.out.println(s);
			String[] arr = s.split(":");
			System.out.println(arr[0]);
			System.out.println(arr[1]);
		}
		
		private void testRead() throws Exception{
			Properties prop = new Properties();
			// Loads c3p0_2.properties from the class path root and logs only its MySQL JDBC URL.
			FileInputStream fis = new FileInputStream(FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/c3p0_2.properties");
			prop.load(fis);
			fis.close();
			String url = prop.getProperty("druid.mysql.jdbcUrl");
			logger.error("url = " + url);
		}

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {
			try{
				do0(req, resp);
			}catch(Throwable e){
				throw new ServletException(e);
			}
		}
		
		/**尝试连接参数中的ip:port，看是否能正常连接
		 * @param ip
		 * @param port
		 * @return  如果抛出异常，就表示地址不通
		 * @throws Throwable
		 */
		public static boolean checkSparkConnect(String ip, int port) throws Throwable{
			// Ports from 1 to 65534 are accepted. A one-thread Netty client opens a TCP
			// connection; syncUninterruptibly rethrows any connect failure, so the method either
			// returns true or throws. No data is sent, so the pipeline handlers never decode
			// anything. Shutting the group down in finally also releases its channel.
			if (StringUtils.isBlank(ip)
					|| port <= 0 || port >= 65535){
				throw new IllegalArgumentException("参数非法：ip" + ip + ",port=" + port);
			}
			
			NioEventLoopGroup group = new NioEventLoopGroup(1);
			try {
				Bootstrap b = new Bootstrap();

				b.group(group).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true).option(ChannelOption.SO_KEEPALIVE, true)
						.handler(new ChannelInitializer<SocketChannel>() {
							@Override
							public void initChannel(SocketChannel ch) throws Exception {
								ChannelPipeline p = ch.pipeline();
								p.addLast(
										//用于输出控制台日志
										new LoggingHandler(LogLevel.INFO), 
										new DelimiterBasedFrameDecoder(Integer.MAX_VALUE, Delimiters.lineDelimiter()), 
										  new StringEncoder(CharsetUtil.UTF_8), new StringDecoder(CharsetUtil.UTF_8));
							}
						});

				Channel channel = b.connect(ip, port).syncUninterruptibly().channel();
				//为了调试，查看一下
				System.out.println(channel);
				System.out.println(channel .remoteAddress());
				System.out.println(channel.isOpen());
			} catch (Throwable e) {
				e.printStackTrace();
				throw e;
			} finally {
				group.shutdownGracefully();
			}
			return true;
		}
		
		/**保存cdh_ip、cdh_port、cdh_isYarn到system.properties
		 * @throws Exception 
		 */
		public static void updateProperties() throws Exception{
			// The three entries are built only when both cdh_ip and cdh_port are non-blank;
			// otherwise updateFile receives an empty array.
			JSONArray arrays = new JSONArray();
			if (StringUtils.isNotBlank(cdh_ip)
					&& StringUtils.isNotBlank(cdh_port)){
				JSONObject obj0 = new JSONObject();
				obj0.put("key", "cdh_httpResources_ip");
				obj0.put("value", cdh_ip);
				arrays.add(obj0);
				JSONObject obj1 = new JSONObject();
				obj1.put("key", "cdh_httpResources_Port");
				obj1.put("value", cdh_port);
				arrays.add(obj1);
				
				JSONObject obj2 = new JSONObject();
				obj2.put("key", "cdh_isYarn");
				obj2.put("value", cdh_isYarn);
				arrays.add(obj2);
			}
			SystemProperties.getInstance().updateFile(arrays);
		}
		
		/**根据ip，port，判断是否能正常的访问到内存和cpu
		 * @param ip
		 * @param port
		 * @return return true表示成功, false表示失败
		 * @throws Throwable
		 */
		public static boolean checkCdh(String ip, int port, boolean isYarn) throws Throwable{
			// An ip or port outside the range throws, but every failure while querying is caught
			// and gives false. Success needs both totalVCores and totalMB to be non-blank in the
			// JSON that getClusterRes returns.
			if (StringUtils.isBlank(ip)
					|| port <= 0 || port >= 65535){
				throw new IllegalArgumentException("参数非法：ip" + ip + ",port=" + port);
			}
			
			try{
				String r = WebAPI.getClusterRes(ip, port, isYarn);
				JSONObject rr = JSON.parseObject(r);
				logger.error("安装 检查cdh WebAPI.getClusterRes rr = " + rr);
				String totalVCores = rr.getString("totalVCores");//总共的cpu
				String totalMB = rr.getString("totalMB");//总共的内存
				if (StringUtils.isBlank(totalVCores)
						|| StringUtils.isBlank(totalMB)){
					return false;
				}else
					return true;
			}catch(Exception e){
				e.printStackTrace();
				logger.error("Exception = ", e);
				return false;
			}
		}
}
