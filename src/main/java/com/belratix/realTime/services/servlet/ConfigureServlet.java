/*
 * Manages configuration files for the cluster: it lists the configuration tree, reads local
 * property files, saves edits from the properties page and pushes values to agent nodes. Each push
 * builds an update_config message, calls WebAPI.updateServiceConfig locally, writes the message to
 * every reachable Node2 found through Bootstrap2, and counts the replies that succeed. The
 * database rows are written once, right after the first successful reply. Results reach
 * /user/properties/edit.jsp through the session attributes session_configure_fileName,
 * session_configure_updateCount and session_configure_errorMessage. Every request needs a UserInfo
 * in the session.
 */
package com.belratix.realTime.services.servlet;

import org.apache.commons.io.FileUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.darwin.apiservice.api.WebAPI;
import com.darwin.util.def.Const;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.ConfigureServices;
import com.belratix.realTime.services.db.DruidSingle;
import com.belratix.realTime.services.db.NodeServices;
import com.belratix.realTime.services.db.ServerServices;
import com.belratix.realTime.services.db.bean.ConfigureInfo;
import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.db.bean.ServerInfo;
import com.belratix.realTime.services.db.bean.UserInfo;
import com.belratix.realTime.services.listener.impl.ApiServerBiz;
import com.belratix.realTime.services.socket.ClientHandler;
import com.belratix.realTime.services.socket.NodeResponse;
import com.belratix.realTime.services.socket.node2.Bootstrap2;
import com.belratix.realTime.services.socket.node2.Callback2;
import com.belratix.realTime.services.socket.node2.Node2;
import com.belratix.realTime.services.util.C3p0Properties;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.HdfsUtil;
import com.belratix.realTime.utils.HttpRequestor;
import com.belratix.realTime.utils.LogUtils;
import com.belratix.realTime.utils.UpLogUtils;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfigureServlet extends BaseServlet implements Container{

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(ConfigureServlet.class);

	/**
	 * doGet marks this field on every request and createConfigs writes it, so requests handled by
	 * the same servlet instance share it. save0 and sendConfigs declare their own local LogInfo,
	 * which hides this field inside those methods.
	 */
	LogInfo logInfo = new LogInfo();
	
	final static String configMenusAll = "configMenusAll";//获取服务，文件树
	final static String sendConfig = "sendConfig";//手动配置
	final static String reboot = "reboot";//恢复出厂设置
	/**
	 * A request with this method passes the login check and then returns without writing anything
	 * to the response.
	 */
	final static String starApi = "starApi";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The request is marked before the session check, so a request that is later redirected to
		// login is marked as well.
		BaseServlet.logMark(req,logInfo);
		String method = req.getParameter("method");

		logger.info("method=" + method);

		UserInfo user = (UserInfo) req.getSession().getAttribute("session_userInfo");
		if(user == null){
			resp.sendRedirect("/login.jsp");
			return;
		}
		// A blank method writes nothing and raises no error; any unknown non-blank method ends in
		// the ServletException at the end of this chain.
		if(!StringUtils.isBlank(method)){
			if(method.equals(starApi)){
			}else if(method.equals(configMenusAll)){
				// Serializes the whole service and file tree from ConfigureServices into one JSON
				// response.
				String json = JSON.toJSONString(ConfigureServices.configTreeAll());
				NodeServlet.write(resp,json);
			}else if(method.equals(reboot) || method.equals(sendConfig)){
				//手动配置，恢复出厂设置
				String fileName = req.getParameter("fileName");
				//重启后台更新配置 传参处理
				if(StringUtils.isBlank(fileName)){
					resp.getWriter().write("参数为空！");
					return;
				}
				logger.info("fileName = " + fileName);

				// These two files are local to the web side, so they can only be changed through
				// save, never pushed or reset here.
				if("system.properties".equals(fileName) || "c3p0.properties".equals(fileName)){
					resp.getWriter().write("前端配置只能手动修改。");
					return;
				}

				//发送pojo里面的值
				req.getSession().setAttribute("session_configure_updateCount","-1");
				// The update count is set to the string "-1" before the push, while save0 stores
				// an integer count in the same attribute.
				req.getSession().setAttribute("session_configure_fileName",fileName);
				// sendConfigs returns how many nodes answered with success, so any value above
				// zero means at least one host applied the file.
				int sendCount = sendConfigs(fileName,req,method);
				if(sendCount>0){
					if(method.equals(reboot)){
						String mes = "该配置文件已恢复出厂设置！";
						req.getSession().setAttribute("session_configure_errorMessage",mes);
						resp.getWriter().write(mes);
					}else{
						req.getSession().setAttribute("session_configure_errorMessage","同步成功！");
						resp.getWriter().write("同步成功！");
					}
				}else{
					// On failure only the session message is set and the response body stays
					// empty.
					req.getSession().setAttribute("session_configure_errorMessage","操作失败！");
				}
			}else if(method.equals("save")){
				try {
					// save0 ends with its own redirect, so the 500 status is sent only if an
					// exception happens before the response is committed.
					save0(req,resp);
				} catch (Exception e) {
					e.printStackTrace();
					if(!resp.isCommitted()){
						resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}
			}else if(method.equals("selectById")){
				String nodeId = req.getParameter("nodeId");
				String fileName = req.getParameter("fileName");
				// A missing nodeId is answered with the plain body "1" instead of JSON.
				if(StringUtils.isBlank(nodeId)){
					resp.getWriter().write("1");
					return;
				}
				logger.info("nodeId = " + nodeId);
				logger.info("fileName = " + fileName);
				if("system.properties".equals(fileName) || "c3p0.properties".equals(fileName)){
					//读取路径文件信息
					String file = "";
					if("system.properties".equals(fileName)){
						// Both files are read from the classpath root directory, the folder that
						// holds InstallServlet's classes.
						file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath()+"/system.properties";
					}else{
						file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath()+"/c3p0.properties";
					}
					Properties prop = new Properties();
					try {
						FileReader reader = new FileReader(file);
						prop.load(reader);
						reader.close();
						//把数据读取到页面

						//字典排序
						Map<String, String> map = new TreeMap<String, String>();
						// The entries are copied into a TreeMap so the page lists the keys in
						// string order, for example "druid.mysql.user" before "es_clusterName".
						for (Iterator<Map.Entry<Object, Object>> it = prop.entrySet().iterator(); it.hasNext();) {
							Map.Entry<Object, Object> entry = it.next();
							map.put(entry.getKey().toString(), entry.getValue().toString());
						}

						List<ConfigureInfo> infoList = new LinkedList<ConfigureInfo>();
						for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();) {
							Map.Entry<String, String> entry = it.next();
							String key = entry.getKey();
							String property = prop.getProperty(key);

							ConfigureInfo configureInfo = new ConfigureInfo();

							// These four keys are always left out of the list, so the page can
							// never show or edit them from here.
							if(!"darwin_common_hdfsRoot".equals(key) && !"darwin_common_sparkMaster".equals(key)
									&& !"es_clusterName".equals(key) && !"darwin_version".equals(key)) {

								configureInfo.setKey(key);
								configureInfo.setValue(property);
								configureInfo.setStatus("");
								configureInfo.setUpdateFlag("");
								configureInfo.setUpdateOk(0);
								configureInfo.setUpdateCount(0);

								// Only the first matching substring sets the remark; a key
								// containing both "mysql" and "phoenix" is labelled as mysql.
								if (key.contains("mysql")) {
									configureInfo.setRemark("mysql配置");
								} else if (key.contains("darwin_common_hdfsRoot")) {//包含就行，有多个hdfs
									configureInfo.setRemark("同步后台配置，hdfs文件系统设置，HA可用nameservice名称或者多个逗号隔开。");
								} else if (key.contains("darwin_common_sparkMaster")) {//包含就行，有多个spark
									configureInfo.setRemark("同步后台配置，spark master。");
								} else if (key.contains("phoenix")) {
									configureInfo.setRemark("phoenix hbase配置");
								} else if (key.contains("es_clusterName")) {
									configureInfo.setRemark("elasticsearch 集群名称【全局唯一】");
								} else {
									configureInfo.setRemark("");
								}

								infoList.add(configureInfo);
							}
						}

						String json = JSON.toJSONString(infoList);
						logger.debug("json infoList = " + json);
						resp.getWriter().println(json);
						return;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						logger.error(e);
					}
				}else{
					// The system properties are reloaded so that the default-value sync below sees
					// the current file contents. The sync runs for every database-backed file, not
					// only the file it targets.
					SystemProperties.getInstance().load();
					String hdfsRoot = SystemProperties.getInstance().get("darwin_common_hdfsRoot");
					String sparkMaster = SystemProperties.getInstance().get("darwin_common_sparkMaster");
					String esClusterName = SystemProperties.getInstance().get("es_clusterName");
					// HDFS and Spark defaults are synced only when both values are present; if
					// either one is blank, neither is checked.
					if(StringUtils.isNotBlank(hdfsRoot) && StringUtils.isNotBlank(sparkMaster)){
						ConfigureInfo info = new ConfigureInfo();
						info.setFileName("HDFS_BIZ.properties");
						info.setKey("hdfs.root");
						info.setValue(hdfsRoot);

						if(!hdfsRoot.equals(ConfigureServices.selectDefValues(info)) && "hdfs://node-a.example:8020,hdfs://node-b.example:8020".equals(ConfigureServices.selectDefValues(info))){
							ConfigureServices.updateDef(info);
							ConfigureServices.updateHdfsAndSpark(info);
						}

						info = new ConfigureInfo();
						info.setFileName("SPARK_BIZ.properties");
						info.setKey("spark.master");
						info.setValue(sparkMaster);
						if(!sparkMaster.equals(ConfigureServices.selectDefValues(info)) && "spark://node-b.example:7077".equals(ConfigureServices.selectDefValues(info))){
							ConfigureServices.updateDef(info);
							ConfigureServices.updateHdfsAndSpark(info);
						}
					}

					if(StringUtils.isNotBlank(esClusterName)){
						ConfigureInfo info = new ConfigureInfo();
						info.setFileName("elasticsearch.yml");
						info.setKey("cluster.name");
						info.setValue(esClusterName);

						// The same replace-once rule applies to the Elasticsearch cluster name in
						// elasticsearch.yml.
						if(!esClusterName.equals(ConfigureServices.selectDefValues(info)) && "elasticsearch_darwin".equals(ConfigureServices.selectDefValues(info))){
							ConfigureServices.updateDef(info);
							ConfigureServices.updateHdfsAndSpark(info);
						}
					}

					//-----jdbc-------
					if("jdbc.properties".equals(fileName)) {
						//用c3p0配置更新DB中的默认值
						C3p0Properties.getInstance().load();
						// The database connection settings are read from the c3p0 file and used to
						// seed the defaults of jdbc.properties under different key names.
						String dburl = C3p0Properties.getInstance().get("druid.mysql.jdbcUrl");
						String dbuser = C3p0Properties.getInstance().get("druid.mysql.user");
						String dbpassword = C3p0Properties.getInstance().get("druid.mysql.password");

						logger.info("dburl="+dburl+",dbuser="+dbuser+",dbpassword=******");

						ConfigureInfo info = new ConfigureInfo();
						info.setFileName(fileName);
						info.setKey("jdbc.darwin.url");
						info.setValue(dburl);
						String nowUrl = ConfigureServices.selectDefValues(info);

						logger.info("nowUrl="+nowUrl);

						// URL, user and password each follow the same rule: the value must be
						// non-blank, differ from the stored default, and the default must still
						// equal its fixed literal.
						if(StringUtils.isNotBlank(dburl) && !dburl.equals(nowUrl) && "jdbc:mysql://192.168.2.50:20001/realTimeDB?characterEncoding=utf8".equals(nowUrl)){
							logger.info("更新 jdbc.darwin.url");

							ConfigureServices.updateDef(info);
							ConfigureServices.updateHdfsAndSpark(info);
						}
						info = new ConfigureInfo();
						info.setFileName(fileName);
						info.setKey("jdbc.darwin.username");
						info.setValue(dbuser);
						String nowUser = ConfigureServices.selectDefValues(info);

						logger.info("nowUser="+nowUser);

						if(StringUtils.isNotBlank(dbuser) && !dbuser.equals(nowUser) && "mmaster_db_user".equals(nowUser)){
							logger.info("更新 jdbc.darwin.username");

							ConfigureServices.updateDef(info);
							ConfigureServices.updateHdfsAndSpark(info);
						}
						info = new ConfigureInfo();
						info.setFileName(fileName);
						info.setKey("jdbc.darwin.password");
						info.setValue(dbpassword);
						String nowPass = ConfigureServices.selectDefValues(info);

						logger.info("nowPass=******");

						if(StringUtils.isNotBlank(dbpassword) && !dbpassword.equals(nowPass) && "<DB_DEFAULT_PASSWORD>".equals(nowPass)){
							logger.info("更新 jdbc.darwin.password");

							ConfigureServices.updateDef(info);
							ConfigureServices.updateHdfsAndSpark(info);
						}
					}

					if("ALERT_BIZ.properties".equals(fileName)) {
						String hostIp = SystemProperties.getHostIp();
						ConfigureInfo info = new ConfigureInfo();
						info.setFileName(fileName);
						info.setKey("yialert.weburl.host");
						info.setValue(hostIp);
						String nowHostIp = ConfigureServices.selectDefValues(info);

						// Unlike the other syncs, there is no check against the current value; the
						// host IP replaces the default whenever the stored default equals the
						// literal and the IP is non-blank.
						if(StringUtils.isNotBlank(hostIp) && "192.168.2.50".equals(nowHostIp)){
							logger.info("更新 yialert.weburl.host");

							ConfigureServices.updateDef(info);
							ConfigureServices.updateHdfsAndSpark(info);
						}
					}
					ConfigureInfo info = new ConfigureInfo();
					// A nodeId that is not numeric throws NumberFormatException here, and it
					// propagates out of doGet.
					info.setNodeId(Integer.valueOf(nodeId));
					info.setFileName(fileName);
					List<ConfigureInfo> infoList = ConfigureServices.selectById(info);
					String json = JSON.toJSONString(infoList);
					logger.debug("json=" + json);
					resp.getWriter().println(json);
				}
			}else {
				// Any non-blank method not matched above is reported to the container as an
				// exception.
				throw new ServletException("servlet_method_not_found");
			}
		}
	}
	
	/**
	 * Reads the edited key and value arrays from the form, keeps only the changed entries, and
	 * applies them in one of three ways by file name. system.properties is written locally and
	 * forwarded to the other web servers. c3p0.properties is rewritten locally. Any other file is
	 * pushed to all hosts. The method always ends with a redirect to the edit page.
	 */
	private void save0(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		LogInfo logInfo = new LogInfo();
		BaseServlet.logMark(req,logInfo);
		String fileName = req.getParameter("fileName");

		if(StringUtils.isBlank(fileName)){
			NodeServlet.write(resp,"参数为空！");
			return;
		}
		logger.info("fileName = " + fileName);

		boolean errorFlg = false;//判断配置文件更新是否有错误
		String errorMessage = "";
		
		// The three arrays are parallel: index i of conKey, conValueOld and conValue describe the
		// same row, so they must arrive in the same order and with the same length.
		String[] keys = req.getParameterValues("conKey");
		String[] valueOlds = req.getParameterValues("conValueOld");
		String[] values = req.getParameterValues("conValue");

		JSONObject updateObject = new JSONObject();
		JSONObject configure = new JSONObject();
		JSONArray arrays = new JSONArray();

		boolean phoniexConfigChange = false;//判断是否phoenix配置修改，需重新构造DruidSingle
		boolean isToDoTrust = false;
		boolean isRestartApi = false;//是否重启apiServer
		List<String> toDoTrust = new LinkedList<String>();

		for(int i=0;i<keys.length;i++){
			JSONObject obj = new JSONObject();
			String key = keys[i];
			String value = values[i];
			String valueOld = valueOlds[i];
			
			logger.info("key="+key+",valueOld="+valueOld+",value="+value);

			// An entry counts as changed only when both the old and new values are non-blank and
			// differ. For example, old "a" and new "" is ignored, so a value cannot be cleared
			// through this form.
			if( StringUtils.isNotBlank(valueOld) && StringUtils.isNotBlank(value) && !valueOld.equals(value) ){
				obj.put("key", key);
				obj.put("value", value);
				arrays.add(obj);

				//----------------自动添加信任-----------------
				if("bus_services".equals(key)){
					// bus_services is read as comma-separated "host:port" items. Each host whose
					// text does not appear in the old value is collected so that trust can be set
					// up for it.
					String[] busServicesNews = value.split(",");

					for(int s=0;s<busServicesNews.length;s++){
						String[] newbus = busServicesNews[s].split(":");

						if(newbus.length>=0 && !valueOld.contains(newbus[0])){
							logger.info("新增web端ip="+newbus[0]);

							isToDoTrust = true;
							toDoTrust.add(newbus[0]);
						}
					}
				}

				//如果#开头的话,就置为空字符串
				if(StringUtils.isNotBlank(value) && value.startsWith("#")){
					// updateObject receives the empty string, but arrays already holds the
					// original "#…" value, so the later database update still sees the "#" and
					// marks the row off.
					value = "";
				}
				//-----------------------自动添加支持spark on hive
				if("darwin-env.sh".equals(fileName)){
					//判断HADOOP_SPARK_CLASSPATH/HADOOP_CONF_DIR是否变动
					if ("HADOOP_SPARK_CLASSPATH".equals(key)) {
						// A change to either of these two keys in darwin-env.sh forces an API
						// server restart after a successful push, even when the service type is
						// not "api".
						isRestartApi = true;
					}
					if ("HADOOP_CONF_DIR".equals(key)) {
						isRestartApi = true;
					}
				}

				updateObject.put(key, value);

				// A change to any key with this prefix rebuilds the Phoenix pool, but only in the
				// c3p0 branch below.
				if(key.startsWith("druid.phoenix.")){
					phoniexConfigChange = true;
				}
			}
		}

		// upCount is the number of distinct changed keys. The branches other than
		// system.properties and c3p0.properties act only when it is positive.
		int upCount = updateObject.size();
		logger.info("updateObject.size()==" + upCount);

		if("system.properties".equals(fileName)){
			// The local file is updated first. The same change list is then forwarded to the other
			// web servers, and errors from that forward are printed and ignored.
			SystemProperties.getInstance().updateFile(arrays);
			
			//同步到其他web服务
        	Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("fileName", fileName);
            dataMap.put("arrays", arrays.toString());
            try {
                HttpRequestor.httpRequestorDoPost("/properties?method=save", dataMap);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            //本机代码上面已经更新了文件，就不用调用了,只修复其他web服务器
            if(isToDoTrust){
            	// The trust request goes only to the newly added hosts and is not inside a try
            	// block, so a failure here propagates up to doGet's 500 handler.
            	HttpRequestor.httpRequestorDoPost2(toDoTrust, "/properties?method=makeTrustToAllHost", null);
            }

			logInfo.setStatus(true);
			LogUtils.write(logInfo);
		}else if("c3p0.properties".equals(fileName)){
			// The c3p0 file is rewritten from the changed entries, and the Phoenix pool singleton
			// is rebuilt only if a druid.phoenix key changed.
			updateC3p0(arrays);

			//重新构造，单例
			if(phoniexConfigChange){
				DruidSingle.getInstance().initPhoenix();
			}

			logInfo.setStatus(true);
			LogUtils.write(logInfo);
		}else if(upCount>0){
			//先获取服务类型，然后调用接口
			ConfigureInfo info = new ConfigureInfo();
			info.setFileName(fileName);
			String serviceType = ConfigureServices.getServiceType(info);

			// The configure payload is keyed by the short file label. For example,
			// "HDFS_BIZ.properties" becomes "HDFS_BIZ" and "elasticsearch.yml" becomes "conf".
			configure.put(getFileNameForUpdate(fileName), updateObject);

			List<ServerInfo> hostList = ServerServices.selectList(null);
			// updateCount counts every registered server, including the ones skipped below as
			// missing or offline.
			int updateCount = hostList.size();//总更新个数
			int updateOk = 0;//成功更新个数
			for (int i = 0; i < hostList.size(); i++) {
				ServerInfo serverInfo = hostList.get(i);
				Node2 node = Bootstrap2.getNode("server",serverInfo.getId());
				// A host with no connected node, or whose node status is not "success", is
				// recorded in errorMessage and skipped without being sent anything.
				if(node==null){
					errorFlg = true;
					errorMessage += "没有此主机【"+serverInfo.getHost()+"】,更新失败！";
					logger.error("没有此主机，"+serverInfo.getHost());
					continue;
				}else if(!node.getNodeInfo().getStatus().equals("success")){
					errorFlg = true;
					errorMessage += "主机失联【"+serverInfo.getHost()+"】,更新失败！";
					logger.error("已与主机失联，"+serverInfo.getHost());
					continue;
				}
				// Message ids come from the shared counter in ClientHandler, so each message gets
				// a new id across all pushes.
				String msgId = String.valueOf(ClientHandler.uuid.incrementAndGet());
				JSONObject msg = new JSONObject();
				JSONObject params = new JSONObject();
				msg.put("service", "agent");
				msg.put("api","update_config");
				msg.put("from_node", 0);
				msg.put("to_node", node.getNodeInfo().getId());
				msg.put("msg_id", msgId);
				msg.put("params", params);
				params.put("type",serviceType);
				params.put("is_update","1");
				params.put("configure", configure);
				
				//更新java、hdfs等
				try {
					// This local service call sits inside the host loop, so it runs once for each
					// reachable host. Its failures are printed and do not stop the node write.
					WebAPI.updateServiceConfig(params.toJSONString(),false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				//common类型再更新一次
				if("common".equals(serviceType)) {
					try {
						WebAPI.updateServiceConfig(params.toJSONString(), true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				logger.error("发送更新服务配置 = " + msg.toJSONString());
				// The write returns the node's reply directly and the callback does nothing, so
				// success is judged only from the returned NodeResponse.
				NodeResponse nodeResp = node.write(msg.toJSONString(),msgId,null,new Callback2() {
					@Override
					public void onSuccess(Node2 node, String receiveMsg) {
					}
				});

				logInfo.setStatus(nodeResp.runningSuccess());
				logInfo.setSocket_json(msg.toJSONString());
				logInfo.setSocket_message(nodeResp.toString());
				LogUtils.write(logInfo);
				
				logger.info("返回信息 = " + nodeResp);
				
				if(nodeResp.runningSuccess()){
					updateOk++;
					//api 需要重启
					if("api".equals(serviceType) || isRestartApi){
						ApiServerBiz.restartApiServer(false);//不验证直接重启
						try {
				    		HttpRequestor.httpRequestorDoPost("/properties?method=restartApi",null);
				        } catch (Throwable e) {
				            e.printStackTrace();
				        }
					}
				}else{
					errorMessage += "服务:【"+serverInfo.getHost()+"】更新配置文件失败，后台返回值为1！  ";
					errorFlg = true;
				}
				
				// Database rows are written only at the moment the success count first reaches 1.
				// For example, with three hosts where the first fails and the second succeeds, the
				// rows are written once with updateOk 1 and updateCount 3, and later successes do
				// not rewrite them.
				if(updateOk==1){
					logger.info("有一个节点更新成功，就更新DB = =" + arrays);
					for(int j=0;j<arrays.size();j++){
						JSONObject obj = arrays.getJSONObject(j);
						String value = obj.getString("value");
						
						// The same ConfigureInfo is reused for each key with node id 0. Its status
						// is "off" when the original value starts with "#" and "on" otherwise.
						info.setNodeId(0);
						info.setKey(obj.getString("key"));
						info.setValue(value);
						if(StringUtils.isNotBlank(value) && value.startsWith("#")){
							info.setStatus("off");
						}else{
							info.setStatus("on");
						}
						info.setFileName(fileName);
						info.setUpdateCount(updateCount);
						info.setUpdateOk(updateOk);
						boolean flag = ConfigureServices.update(info);
						if(!flag){
							logger.info("更新配置文件失败！");
							// The first failed row update stops the remaining keys from being
							// written.
							break;
						}
					}
					//集群认证名称cluster.name 如果是更新了，就把集群名称更新，同步es集群客户端，system.properties es_clusterName
					for(int j=0;j<arrays.size();j++) {
						JSONObject obj = arrays.getJSONObject(j);
						String key = obj.getString("key");
						// A changed cluster.name is mirrored into the es_clusterName key of
						// system.properties.
						if("cluster.name".equals(key)){
							JSONArray array = new JSONArray();
							JSONObject objWeb = new JSONObject();
							objWeb.put("key", "es_clusterName");
							objWeb.put("value", obj.getString("value"));
							array.add(objWeb);

							SystemProperties.getInstance().updateFile(array);
						}
					}
				}
				try {
					// A 100 ms pause separates the hosts.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Both outcomes store the file name and change count and redirect to the same page; they
		// differ only in the message left in the session.
		if(errorFlg){
			req.getSession().setAttribute("session_configure_fileName",fileName);
			req.getSession().setAttribute("session_configure_updateCount",upCount);
			req.getSession().setAttribute("session_configure_errorMessage",errorMessage);

			resp.sendRedirect("/user/properties/edit.jsp");
		}else{
			req.getSession().setAttribute("session_configure_fileName",fileName);
			req.getSession().setAttribute("session_configure_updateCount",upCount);
			req.getSession().setAttribute("session_configure_errorMessage","");

			resp.sendRedirect("/user/properties/edit.jsp");
		}
	}

	/**
	 * 更新配置文件到各主机
	 * @param fileName
	 * @param updateObject
	 * @param arrays
	 * @param logInfo
	 */
	public static void updateConfigSingle(String fileName,JSONObject updateObject,JSONArray arrays,LogInfo logInfo) throws Exception {
		// Runs the same per-host push as save0's generic branch for callers that already have the
		// change set. Failures are only logged and nothing is returned to the caller. The API
		// server restarts only for the "api" service type, and cluster.name is not mirrored into
		// system.properties.
		logger.info("fileName = " + fileName);

		JSONObject configure = new JSONObject();
		int upCount = updateObject.size();
		logger.info("updateObject.size()==" + upCount);

		// When there are no changes, nothing is sent and no rows are touched.
		if(upCount>0){
			//先获取服务类型，然后调用接口
			ConfigureInfo info = new ConfigureInfo();
			info.setFileName(fileName);
			String serviceType = ConfigureServices.getServiceType(info);

			configure.put(getFileNameForUpdate(fileName), updateObject);

			List<ServerInfo> hostList = ServerServices.selectList(null);
			int updateCount = hostList.size();//总更新个数
			int updateOk = 0;//成功更新个数
			for (int i = 0; i < hostList.size(); i++) {
				ServerInfo serverInfo = hostList.get(i);
				Node2 node = Bootstrap2.getNode("server",serverInfo.getId());
				// Missing and offline nodes are skipped with a log line and no error is reported.
				if(node==null){
					logger.error("没有此主机，serverID = " + serverInfo.getHost());
					continue;
				}
				if(!node.getNodeInfo().getStatus().equals("success")){
					logger.error("已与主机失联，serverID = " + serverInfo.getHost());
					continue;
				}
				String msgId = String.valueOf(ClientHandler.uuid.incrementAndGet());
				JSONObject msg = new JSONObject();
				JSONObject params = new JSONObject();
				msg.put("service", "agent");
				msg.put("api","update_config");
				msg.put("from_node", 0);
				msg.put("to_node", node.getNodeInfo().getId());
				msg.put("msg_id", msgId);
				msg.put("params", params);
				params.put("type",serviceType);
				params.put("is_update","1");
				params.put("configure", configure);

				//更新java、hdfs等
				try {
					WebAPI.updateServiceConfig(params.toJSONString(),false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				//common类型再更新一次
				if("common".equals(serviceType)) {
					try {
						WebAPI.updateServiceConfig(params.toJSONString(), true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				logger.error("发送更新服务配置 = " + msg.toJSONString());
				NodeResponse nodeResp = node.write(msg.toJSONString(),msgId,null,new Callback2() {
					@Override
					public void onSuccess(Node2 node, String receiveMsg) {
					}
				});

				logInfo.setStatus(nodeResp.runningSuccess());
				logInfo.setSocket_json(msg.toJSONString());
				logInfo.setSocket_message(nodeResp.toString());
				LogUtils.write(logInfo);

				logger.info("返回信息 = " + nodeResp);

				if(nodeResp.runningSuccess()){
					updateOk++;
					//api 需要重启
					if("api".equals(serviceType)) {
						ApiServerBiz.restartApiServer(false);//不验证直接重启
						try {
							HttpRequestor.httpRequestorDoPost("/properties?method=restartApi",null);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}else{
					logger.info("服务:【"+serverInfo.getHost()+"】更新配置文件失败，后台返回值为1！  ");
				}

				// As in save0, the database rows are written once, right after the first
				// successful host.
				if(updateOk==1){
					logger.info("有一个节点更新成功，就更新DB = =" + arrays);
					for(int j=0;j<arrays.size();j++){
						JSONObject obj = arrays.getJSONObject(j);
						String value = obj.getString("value");

						info.setNodeId(0);
						info.setKey(obj.getString("key"));
						info.setValue(value);
						if(StringUtils.isNotBlank(value) && value.startsWith("#")){
							info.setStatus("off");
						}else{
							info.setStatus("on");
						}
						info.setFileName(fileName);
						info.setUpdateCount(updateCount);
						info.setUpdateOk(updateOk);
						boolean flag = ConfigureServices.update(info);
						if(!flag){
							logger.info("更新配置文件失败！");
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Maps a configuration file name to the label used as the key of the configure payload.
	 */
	private static String getFileNameForUpdate(String fileName) {
		String attr = fileName;

		//elasticsearch.yml ==>   conf
		if("elasticsearch.yml".equals(fileName)){
			attr = "conf";
		}else if("elasticsearch".equals(fileName)){
			attr = "env";
		}else{
			//取文件名的第一个.之前的部分
			int dotIndex = fileName.indexOf(".");
			// Only a dot after the first character cuts the name. "darwin-env.sh" becomes
			// "darwin-env", while ".x" or a name without a dot is returned unchanged.
			if(dotIndex>0){
				attr = fileName.substring(0,fileName.indexOf("."));
			}
		}

		return attr;
	}

	/**
	 * 检查hdfs根路径状态
	 * @param hdfsRoot
	 */
	public static void checkHdfsStatus(String hdfsRoot) throws IOException, InterruptedException{
		// The HDFS user comes from the shared constant, and the path check is passed on to
		// HdfsUtil.
		String username = Const.hdfsUser;

		HdfsUtil.checkHdfsStatus(hdfsRoot, username);
	}

	/**
	 * 获取默认配置
	 * 如果出现异常，就返回空字符串
	 * @return
	 */
	public static String getHdfsRoot(){
		String hdfsRoot = "";

		// Any Throwable from the WebAPI lookup is printed, and the method then returns the empty
		// string it started with.
		try {
			hdfsRoot = WebAPI.getDefaultHdfsRoot();
		}catch (Throwable e){
			e.printStackTrace();
		}

		logger.error("默认Hdfs配置,hdfsRoot = " + hdfsRoot);
		return hdfsRoot;
	}

	/**
	 * Loads the c3p0 file from the classpath root, overlays each key/value entry of the array, and
	 * stores the whole file back. Properties.store writes a header comment and a timestamp, and
	 * does not keep the file's earlier comments or key order.
	 */
	public static void updateC3p0(JSONArray array) throws Exception{
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath()+"/c3p0.properties";

		//读取路径文件信息
		Properties prop = new Properties();
		FileReader reader;

		reader = new FileReader(file);

		prop.load(reader);
		reader.close();

		for(int i=0;i<array.size();i++){
			JSONObject object = array.getJSONObject(i);

			prop.setProperty(object.getString("key"), object.getString("value"));

		}
		//把prop更新到文件中
		FileWriter write = new FileWriter(file);
		prop.store(write, "Copyright (c) Example Works");

		//清空，关闭输出流
		write.flush();
		write.close();
		// SystemProperties is reloaded after the write.
		SystemProperties.getInstance().load();
	}

	/**
	 * 根据配置文件传值
	 * @param fileName
	 * @param req
	 * @param method
	 * @return
	 */
	private int sendConfigs(String fileName,HttpServletRequest req,String method) throws ServletException, IOException {
		// Sends every stored row of a file to each connected host. For reboot it sends the default
		// values, otherwise the current values. It updates the rows after the first success and
		// returns the number of hosts that succeeded. doGet treats a return value of 0 as failure.
		LogInfo logInfo = new LogInfo();
		BaseServlet.logMark(req,logInfo);
		ConfigureInfo info = new ConfigureInfo();
		info.setNodeId(0);
		info.setFileName(fileName);
		// Rows with node id 0 are the ones read and written by every push in this servlet.
		List<ConfigureInfo> list = ConfigureServices.selectById(info);

		JSONObject updateObject = new JSONObject();
		JSONObject configure = new JSONObject();
		JSONArray arrays = new JSONArray();

		boolean isRestartApi = false;//是否重启apiServer

		for(int i=0;i<list.size();i++){
			ConfigureInfo infoUpdate = list.get(i);
			String key = infoUpdate.getKey();
			String value = "";
			if(method.equals(reboot)){
				value = infoUpdate.getValueDef();
			}else{
				value = infoUpdate.getValue();
			}

			//-----------------------自动添加支持spark on hive
			if("darwin-env.sh".equals(fileName)){
				//判断HADOOP_SPARK_CLASSPATH/HADOOP_CONF_DIR是否变动
				if ("HADOOP_SPARK_CLASSPATH".equals(key) ) {
					isRestartApi = true;
				}
				if ("HADOOP_CONF_DIR".equals(key) ) {
					isRestartApi = true;
				}
			}
			// Unlike save0, every row of the file is sent, whether or not it changed.
			updateObject.put(key, value);
			JSONObject obj = new JSONObject();
			obj.put("key", key);
			obj.put("value", value);
			arrays.add(obj);
		}

		// The count is taken before any per-node resource keys are added, so it reflects only the
		// database rows.
		int upCount = updateObject.size();
		String serviceType = ConfigureServices.getServiceType(info);

		configure.put(getFileNameForUpdate(fileName), updateObject);

		logger.info("updateObject.size()==" + updateObject.size());
		int updateOk = 0;
		if(upCount>0){
			List<ServerInfo> hostList = ServerServices.selectList(null);
			int updateCount = hostList.size();//总更新个数
			for(int i=0;i<hostList.size();i++){
				ServerInfo serverInfo = hostList.get( i );
				Node2 node = Bootstrap2.getNode("server",serverInfo.getId());
				// Only a missing node is skipped here; a node that is present but not in status
				// "success" is still sent the message.
				if(node==null){
					logger.error("没有此主机，"+serverInfo.getHost());
					continue;
				}
				String msgId = String.valueOf(ClientHandler.uuid.incrementAndGet());
				
				//按节点资源设置executor内存、cpu数
				if ( "spark.conf".equals(fileName) || "darwin-env.sh".equals(fileName)) {
					try {
						NodeInfo nodeInfo = NodeServices.selectByServerId(serverInfo.getId(),"node");
						if(nodeInfo!=null) {
							if ("spark.conf".equals(fileName)) {
								updateObject.put("spark.executor.memory", nodeInfo.getMemoryResources());
								updateObject.put("spark.cores.max", nodeInfo.getCpuResources());
							} else if ("darwin-env.sh".equals(fileName)) {
								updateObject.put("SPARK_EXECUTOR_INSTANCES", nodeInfo.getCpuResources());
							}
						}
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}

				JSONObject msg = new JSONObject();
				JSONObject params = new JSONObject();
				msg.put("service", "agent");
				msg.put("api","update_config");
				msg.put("from_node", 0);
				msg.put("to_node", node.getNodeInfo().getId());
				msg.put("msg_id", msgId);
				msg.put("params", params);
				params.put("type",serviceType);
				// "0" marks this as a full send of values, while the save paths send "1".
				params.put("is_update","0");
				params.put("configure", configure);

				//更新java、hdfs等
				try {
					WebAPI.updateServiceConfig(params.toJSONString(),false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				//common类型再更新一次
				if("common".equals(serviceType)) {
					try {
						WebAPI.updateServiceConfig(params.toJSONString(), true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				logger.error("更新服务配置="+msg.toJSONString());
				NodeResponse nodeResp = node.write(msg.toJSONString(),msgId,null,new Callback2() {
					@Override
					public void onSuccess(Node2 node, String receiveMsg) {
					}
				});

				logInfo.setStatus(nodeResp.runningSuccess());
				logInfo.setSocket_json(msg.toJSONString());
				logInfo.setSocket_message(nodeResp.toString());
				LogUtils.write(logInfo);

				logger.info("返回信息 = ="+nodeResp);
				
				if(nodeResp.runningSuccess()){
					updateOk++;
					//api 需要重启
					if("api".equals(serviceType) || isRestartApi){
						ApiServerBiz.restartApiServer(false);//不验证直接重启
						try {
				    		HttpRequestor.httpRequestorDoPost("/properties?method=restartApi",null);
				        } catch (Throwable e) {
				            e.printStackTrace();
				        }
					}
				}

				// The rows written are taken from arrays, which was built before the per-node
				// additions, so the resource keys set per host are never stored.
				if(updateOk==1){
					logger.info("返回成功，更新DB = =" + arrays);
						for(int j=0;j<arrays.size();j++){
							JSONObject obj = arrays.getJSONObject(j);

							info.setNodeId(0);
							info.setKey(obj.getString("key"));
							info.setValue(obj.getString("value"));
							info.setFileName(fileName);
							info.setUpdateCount(updateCount);
							info.setUpdateOk(updateOk);
							boolean flag = ConfigureServices.update(info);
							if(!flag){
								logger.info("更新配置文件失败！");
								break;
							}
						}
				}
				try {
					// A 1 s pause separates the hosts here, compared with 100 ms in save0.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}else{
			// With no rows, the loop below has nothing to write and the method returns 0.
			logger.info("返回成功，更新DB = =" + arrays);
			for(int j=0;j<arrays.size();j++){
				JSONObject obj = arrays.getJSONObject(j);

				info.setNodeId(0);
				info.setKey(obj.getString("key"));
				info.setValue(obj.getString("value"));
				info.setFileName(fileName);
				info.setUpdateCount(0);
				info.setUpdateOk(0);
				boolean flag = ConfigureServices.update(info);
				if(!flag){
					logger.info("更新配置文件失败！");
					break;
				}
			}
		}
		
		// The session attribute is named after the file itself and holds the number of rows that
		// were sent.
		req.getSession().setAttribute(fileName, upCount);
		req.setAttribute("fileName", fileName);

		return updateOk;
	}

	/**
	 * 升级时更新后台配置，api类型时重启
	 * @param fileName
	 * @param updateObject
	 * @param arrays
	 * @param logInfo
	 * @throws Exception
	 */
	public static boolean updateConfigWhenUpgrade(String fileName,JSONObject updateObject,JSONArray arrays,LogInfo logInfo) throws Exception {
		// Applies an upgrade change set only through the local WebAPI, with no node writes. It
		// returns true when the call does not report 0, and exceptions from the first WebAPI call
		// propagate to the caller.
		logger.info("fileName = " + fileName);

		boolean errorFlg = false;//判断配置文件更新是否有错误
		String errorMessage = "";

		JSONObject configure = new JSONObject();

		int upCount = updateObject.size();
		logger.info("updateObject.size()==" + upCount);

		if(upCount>0){
			//先获取服务类型，然后调用接口
			ConfigureInfo info = new ConfigureInfo();
			info.setFileName(fileName);
			String serviceType = ConfigureServices.getServiceType(info);

			configure.put(getFileNameForUpdate(fileName), updateObject);

			JSONObject params = new JSONObject();
			params.put("type",serviceType);
			params.put("is_update","1");
			params.put("configure", configure);

			logger.info("params.toJSONString() = " + params.toJSONString());

			//更新java、hdfs等
			int re = WebAPI.updateServiceConfig(params.toJSONString(),false);

			logInfo.setStatus(re == 0);
			logInfo.setSocket_json("WebAPI.updateServiceConfig(params,false)");
			LogUtils.write(logInfo);

			//common类型再更新一次
			if("common".equals(serviceType)) {
				WebAPI.updateServiceConfig(params.toJSONString(), true);
			}

			// A return value of 0 from updateServiceConfig is taken as success; any other value
			// marks the run as failed.
			if(re==0){
				//api 需要重启
				if("api".equals(serviceType)){
					ApiServerBiz.restartApiServer(false);//不验证直接重启
				}

				logger.info("有一个节点更新成功，就更新DB = =" + arrays);
				for(int j=0;j<arrays.size();j++){
					JSONObject obj = arrays.getJSONObject(j);
					String value = obj.getString("value");
					String key = obj.getString("key");

					//遇到#开头的值就停止更新
					if(StringUtils.isNotBlank(value) && value.startsWith("#")){
						break;
					}

					info.setNodeId(0);
					info.setKey(key);
					info.setValue(value);
					info.setStatus("on");
					info.setFileName(fileName);
					info.setUpdateOk(1);

					boolean flag = false;
					//已存在则更新，否则插入
					if(ConfigureServices.checkExist(info)!=null){
						flag = ConfigureServices.update(info);
					}else{
						info.setType(serviceType);
						flag = ConfigureServices.insert(info, logInfo);
					}

					if(!flag){
						logger.info("更新配置文件失败！");
						break;
					}
				}

				//集群认证名称cluster.name 如果是更新了，就把集群名称更新，同步es集群客户端，system.properties es_clusterName
				for(int j=0;j<arrays.size();j++) {
					JSONObject obj = arrays.getJSONObject(j);
					String key = obj.getString("key");
					// As in save0, a changed cluster.name is copied into es_clusterName in
					// system.properties.
					if("cluster.name".equals(key)){
						JSONArray array = new JSONArray();
						JSONObject objWeb = new JSONObject();
						objWeb.put("key", "es_clusterName");
						objWeb.put("value", obj.getString("value"));
						array.add(objWeb);

						SystemProperties.getInstance().updateFile(array);
					}
				}

				errorMessage += "WebAPI.updateServiceConfig接口修改web本地后台服务,更新配置文件【"+fileName+"】成功！  ";
			}else{
				errorMessage += "WebAPI.updateServiceConfig接口修改web本地后台服务更新配置文件失败，后台返回值为1！  ";
				errorFlg = true;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}else{
			// When the change set is empty, only this message is logged and false is returned.
			errorMessage = "后台配置有0个更新！  ";
		}

		// Every outcome is appended to the upgrade log through UpLogUtils.
		UpLogUtils.write(errorMessage);

		return errorFlg;
	}

	/**
	 * 创建配置信息
	 */
	public void createConfigs() throws ServletException {
		// For each known file, sends the stored default values to the local service with is_update
		// "0". It contacts no nodes and changes no rows, and writes the shared logInfo field.
		logger.error("createConfigs....");

		List<String> fileList = ConfigureServices.getFileList();
		for(int k=0;k<fileList.size();k++){
			String fileName = fileList.get(k);

			JSONObject updateObject = new JSONObject();
			JSONObject configure = new JSONObject();

			ConfigureInfo info = new ConfigureInfo();
			info.setNodeId(0);
			info.setFileName(fileName);
			List<ConfigureInfo> list = ConfigureServices.selectById(info);

			for(int i=0;i<list.size();i++){
				ConfigureInfo infoUpdate = list.get(i);
				String key = infoUpdate.getKey();
				String value = infoUpdate.getValueDef();
				updateObject.put(key, value);
			}

			String serviceType = ConfigureServices.getServiceType(info);

			configure.put(getFileNameForUpdate(fileName), updateObject);

			logger.info("updateObject.size()==" + updateObject.size());

			JSONObject params = new JSONObject();
			params.put("type",serviceType);
			params.put("is_update","0");
			params.put("configure", configure);
			
			try {
				// A failure for one file is printed and the loop continues with the next file.
				int re = WebAPI.updateServiceConfig(params.toJSONString(),false);

				logInfo.setStatus(re == 0);
				logInfo.setSocket_json("WebAPI.updateServiceConfig(params,false)");
				LogUtils.write(logInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST requests are handled exactly like GET requests, including the session check.
		doGet(req, resp);
	}
}
