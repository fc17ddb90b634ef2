/*
 * Pushes database, HDFS/Spark and Elasticsearch settings to the apiservice through WebAPI, then
 * keeps that service running. init first runs initApiServerJdbc, which reads c3p0.properties and
 * sends the merged configuration. It ends with a one-pass restartApiServer(false) that stops and
 * restarts the service. After a 60-second pause, init calls restartApiServer(true), which polls
 * checkService every 10 seconds and starts the service whenever the check does not return 0. Both
 * modes take the node id and peer list from getApiListAndSelfIdx. InstallServlet's static hdfs,
 * spark and cluster-name fields are read first and cleared at the end of initialization, so the
 * order of the config steps matters.
 */
package com.belratix.realTime.services.listener.impl;

import org.apache.commons.io.FileUtils;
import com.alibaba.fastjson.JSONObject;
import com.darwin.apiservice.api.WebAPI;
import com.belratix.realTime.services.db.ConfigureServices;
import com.belratix.realTime.services.db.bean.ConfigureInfo;
import com.belratix.realTime.services.servlet.InstallServlet;
import com.belratix.realTime.services.util.SystemProperties;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ApiServerBiz {
	static Logger logger = Logger.getLogger(ApiServerBiz.class);
	
	/**
	 * Errors from initialization are only printed, so the monitoring loop still starts; an
	 * interrupt during the 60-second wait returns without starting it.
	 */
	public static void init(){
		try {
			initApiServerJdbc();
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		try {
			TimeUnit.SECONDS.sleep(60);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		restartApiServer(true);
		
	}
	
	
	/**
	 * 重启 apiserver
	 * @param flg
	 */
	public static void restartApiServer(boolean flg){
		// Node id 1, an empty api_list and empty peer strings are used if the peer list cannot be
		// read.
		String  apiId = "1";
		String bus_services = "";//格式如   192.168.31.128:18001,192.168.31.134:18011
		String bus_services_Idlist = "";
		JSONObject api_list = new JSONObject();
		JSONObject rejson = null;
		// With flg false a failure reading the peer list is rethrown, aborting initialization;
		// with flg true it is logged and the defaults above are kept.
		try {
			rejson = getApiListAndSelfIdx();
		} catch (RuntimeException e) {
			if(!flg){
				throw e;
			}
			logger.error("Error When get Api List, Use Default! Detail:", e);
		}
		if(rejson != null){
			api_list = rejson.getJSONObject("api_list");
			apiId = rejson.getString("id");
			bus_services = rejson.getString("bus_services");
			bus_services_Idlist = rejson.getString("bus_services_Idlist");
		}
		// The loop body runs once when flg is false, and every 10 seconds otherwise until the
		// sleep is interrupted.
		while(true){
			int r = -1;
			String apiIpPort = null;
			try {
				apiIpPort = InetAddress.getLocalHost().getHostAddress()+":18011";
			} catch (UnknownHostException e) {
				e.printStackTrace();
				apiIpPort = "localhost:18011";
				logger.error("Error When get Local Host, Use Default:[localhost:18011]! Detail:", e);
			}
			
			// Monitor mode: r keeps -1 if checkService throws, which is treated like a missing
			// service and leads to a start attempt.
			if(flg){
				JSONObject p = new JSONObject();
				p.put("id", apiId);
				p.put("service_name", "apiservice");
				
				try {
					logger.error("WebAPI.checkService="+p.toJSONString());
					r = WebAPI.checkService(p.toJSONString());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}else{
				// Init mode: the peer list and its ids go out as NODE_BIZ settings, e.g.
				// hostA:18001,hostB:18011 with idlist 1,2. r stays -1 in this branch, so the
				// stop/start block below always runs in this mode.
				String jsonStr = "{\"type\":\"common\",\"is_update\":\"1\","
						+ "\"configure\":{\"NODE_BIZ\":{"
						+ "\"node.apiservice.ipportlist\":"
						+ "\""+bus_services+"\","//192.168.31.128:18001,192.168.31.134:18011
						+ "\"node.apiservice.idlist\":"
						+ "\""+bus_services_Idlist+"\""//1,2
						+ "}"
						+ "}"
						+ "}";
				
				logger.error("jsonStr = " +jsonStr+	"");
				try {
					WebAPI.updateServiceConfig(jsonStr, true);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Error When Init ApiService NODE_BIZ Config! Detail:", e);
				}
			}
			
			if(r != 0){//没有apiService时才能呼叫
				JSONObject json = new JSONObject();
				JSONObject web_url = new JSONObject();
				json.put("id", apiId);
				json.put("service_name", "apiservice");
				json.put("api_list", api_list);
				
				try {
					// web_url carries the local IP and the startService_web_url_port system
					// property, or 8000 when that property is blank.
					web_url.put("ip",InetAddress.getLocalHost().getHostAddress());
					SystemProperties.getInstance().load();
					String web_url_port = SystemProperties.getInstance().get("startService_web_url_port");
					if(StringUtils.isBlank(web_url_port)){
						web_url_port = "8000";
					}
					web_url.put("port",web_url_port);
					// Only in init mode is the service stopped first; a non-zero stop result is
					// logged and the start still proceeds.
					if(!flg){
						logger.error("WebAPI.stopService = " + json.toJSONString());
						int stopResult = WebAPI.stopService(json.toJSONString());//先停
						if(stopResult !=0){
							logger.error("darwinApiServer stop failed...");
						}
					}
					// web_url is added after the stop call, so stopService receives only id,
					// service_name and api_list.
					json.put("web_url", web_url);
					logger.error("WebAPI.startService="+json.toJSONString());
					int startResult = WebAPI.startService(json.toJSONString());
					logger.error("rr = "+startResult);
					if(startResult !=0){
						logger.error("darwinApiServer start failed .sleep 10s...");
					}
				} catch (Throwable e) {
					e.printStackTrace();
					logger.error("darwinApiServer start failed .sleep 10s...exception:"+e.getMessage());
				}
			}
			
			if(!flg){
				break; //初始化时只轮询一次.
			}
			try {
				TimeUnit.SECONDS.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				break;
			}
		}
	}
	
	/**
	 * 初始ApiService部分配置
	 * @throws Exception 
	 */
	private static void initApiServerJdbc() throws Exception {
		logger.info("initApiServerJdbc...");
		Properties prop = new Properties();
		// The properties file is read from the directory of InstallServlet's classpath root; a
		// read failure is rethrown, so no configuration is sent.
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath()+ "/c3p0.properties";
		FileReader reader = null;
		try {
			reader = new FileReader(file);
			prop.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}finally{
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The message is {type:api, is_update:0, configure:{jdbc:{...}}}; jdbc can be filled after
		// being attached because put stores the object reference.
		JSONObject json = new JSONObject();
		JSONObject jdbc = new JSONObject();
		JSONObject updateObject = new JSONObject();
		
		json.put("type", "api");
		//写入到本机
		json.put("is_update", "0");
		json.put("configure", jdbc);
		
		// Each key stored under jdbc.properties is sent. The eight MySQL and Phoenix connection
		// keys take the matching druid.* property from c3p0.properties, or null when it is absent;
		// any other key keeps its stored value.
		List<ConfigureInfo> list = ConfigureServices.getConfiguredefByName("jdbc.properties");
		for(int i=0;i<list.size();i++){
			ConfigureInfo info = list.get(i);
			String key = info.getKey();
			String value = info.getValue();
			
			if("jdbc.mysql.driverClassName".equals(key)){
				updateObject.put(key, prop.getProperty("druid.mysql.driverClass"));
			}else if("jdbc.darwin.url".equals(key)){
				updateObject.put(key, prop.getProperty("druid.mysql.jdbcUrl"));
			}else if("jdbc.darwin.username".equals(key)){
				updateObject.put(key, prop.getProperty("druid.mysql.user"));
			}else if("jdbc.darwin.password".equals(key)){
				updateObject.put(key, prop.getProperty("druid.mysql.password"));
			}else if("c3p0.phoenix.driverClass".equals(key)){
				updateObject.put(key, prop.getProperty("druid.phoenix.driverClass"));
			}else if("c3p0.phoenix.jdbcUrl".equals(key)){
				updateObject.put(key, prop.getProperty("druid.phoenix.jdbcUrl"));
			}else if("c3p0.phoenix.user".equals(key)){
				updateObject.put(key, prop.getProperty("druid.phoenix.user"));
			}else if("c3p0.phoenix.password".equals(key)){
				updateObject.put(key, prop.getProperty("druid.phoenix.password"));
			}else{
				updateObject.put(key, value);
			}
		}
		jdbc.put("jdbc", updateObject);
		
		
		// only the keys are logged, the values hold database credentials
		logger.error("initApiServerJdbc.json keys = "+updateObject.keySet());
		// The same payload is sent twice, first with the second argument true and then with false.
		WebAPI.updateServiceConfig(json.toJSONString(),true);

		//写入到接体
		WebAPI.updateServiceConfig(json.toJSONString(),false);
		
		// HDFS/Spark and Elasticsearch settings follow the database settings; their InstallServlet
		// values are cleared only after both have been sent.
		sendHdfsConfig();
		
		sendEsClusterNameConfig();
		
		InstallServlet.updateProperties();
		InstallServlet.hdfs_root = null;
		InstallServlet.spark_master = null;
		InstallServlet.es_clusterName = null;//用于集群还原
		
		
		// Ends initialization with a one-pass stop and start; an exception from reading the peer
		// list propagates from here up to init.
		restartApiServer(false);
	}
	
	/**
	 * Sends hdfs.root and spark.master as common HDFS_BIZ and SPARK_BIZ updates. The values are
	 * copied from InstallServlet's static fields before saveHdfsAndSparkConfig runs, so the
	 * payload reflects their state before that call.
	 */
	private static void sendHdfsConfig() throws Exception {
		JSONObject json = new JSONObject();
		JSONObject configure = new JSONObject();
		JSONObject hdfs = new JSONObject();
		JSONObject spark = new JSONObject();
		
		json.put("type", "common");
		json.put("is_update", "1");
		json.put("configure", configure);
		configure.put("HDFS_BIZ", hdfs);
		configure.put("SPARK_BIZ", spark);
		
		hdfs.put("hdfs.root", InstallServlet.hdfs_root);
		spark.put("spark.master", InstallServlet.spark_master);
		
		InstallServlet.saveHdfsAndSparkConfig();
		
		logger.error("sendHdfsConfig.json = "+json.toJSONString());
		WebAPI.updateServiceConfig(json.toJSONString(),true);
		//写入到接体
		WebAPI.updateServiceConfig(json.toJSONString(),false);
	}
	
	/**
	 * Reloads the cluster name into InstallServlet.es_clusterName and sends it as an elasticsearch
	 * conf update only when it is non-blank; otherwise nothing is sent.
	 */
	private static void sendEsClusterNameConfig() throws Exception {
		
		InstallServlet.updatePropertiesToEsClusterName();
		if(StringUtils.isNotBlank(InstallServlet.es_clusterName)){
		
			JSONObject json = new JSONObject();
			JSONObject configure = new JSONObject();
			JSONObject es = new JSONObject();
			json.put("type", "elasticsearch");
			json.put("is_update", "1");
			json.put("configure", configure);
			configure.put("conf", es);
			es.put("cluster.name", InstallServlet.es_clusterName);
		
			logger.error("sendEsClusterNameConfig.json = "+json.toJSONString());
			WebAPI.updateServiceConfig(json.toJSONString(),true);
			//写入到接体
			WebAPI.updateServiceConfig(json.toJSONString(),false);
		}
	}
	
	/**
	 * Splits bus_services on commas into host:port entries numbered from 1. The entry whose host
	 * equals getHostIp or the literal localhost sets this node's id; the last match wins, and 1
	 * remains if none matches. Example: hostA:18001,hostB:18011 with getHostIp returning hostB
	 * yields id 2, api_list {1:hostA:18001, 2:hostB:18011} and idlist 1,2. A blank property, or an
	 * entry without exactly one colon, throws NullPointerException.
	 */
	public static JSONObject getApiListAndSelfIdx(){
		JSONObject reJson = new JSONObject();
		String  apiId = "1";
		JSONObject api_list = new JSONObject();
		// A load failure is only printed and the method continues with the property lookups.
		try {
			SystemProperties.getInstance().load();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String localHost = SystemProperties.getHostIp();
		String bus_services = SystemProperties.getInstance().get("bus_services");
		if(StringUtils.isBlank(bus_services)){
			logger.error("bus_services is null");
			throw new NullPointerException("bus_services is null");
		}
		
		String[] busList = bus_services.split(",");
		String bus_services_Idlist = "";
		for(int i=0;i<busList.length;i++){
			if(busList[i].split(":").length!=2){
				throw new NullPointerException("bus error:"+busList[i]);
			}
			String[] ips = busList[i].split(":");
			if(localHost.equals(ips[0])|| "localhost".equals(ips[0])){
				 apiId = String.valueOf(i+1);
			}
			//格式如
//			"api_list": {
//				"1":"192.168.31.128:18001",
//				"2":"192.168.31.134:18011"
//		   }
			api_list.put((i+1)+"", busList[i]);
			
			// A comma is inserted before every id except the first.
			if(StringUtils.isNotBlank(bus_services_Idlist)){
				bus_services_Idlist += ",";
			}
			bus_services_Idlist += String.valueOf(i+1);
		}
		
		reJson.put("id", apiId);
		reJson.put("bus_services", bus_services);
		reJson.put("bus_services_Idlist", bus_services_Idlist);
		reJson.put("api_list", api_list);
		logger.error("getApiListAndSelfIdx = "+reJson);
		return reJson;
	}
	
}
