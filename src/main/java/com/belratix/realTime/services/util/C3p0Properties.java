/*
 * Loads key-value settings from c3p0.properties in the classpath root directory into one static
 * Properties object, serves lookups from it, writes single changes back to the file, and splits
 * the stored MySQL JDBC URL into host, port and database name. The singleton and any other
 * instance share that static data. load must run before get, getInt or getMysqlInfo can return
 * values.
 */
package com.belratix.realTime.services.util;

import org.apache.commons.io.FileUtils;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.servlet.InstallServlet;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.elasticsearch.common.lang3.StringUtils;

public class C3p0Properties {
	static Logger logger=Logger.getLogger(C3p0Properties.class);
	static C3p0Properties instance = new C3p0Properties();
	
	private static Properties prop = new Properties();
	public static String dataPath;
	public static C3p0Properties getInstance() {
		return instance;
	}
	
	public void load() throws IOException {
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/c3p0.properties";
	    // Clearing first keeps keys that were deleted from the file from surviving a reload.
	    prop.clear(); 
	    FileReader reader = null; 
	    try { 
	      reader = new FileReader(file); 
	      prop.load(reader); 
	    } catch (IOException e) { 
	      e.printStackTrace(); 
	      throw new IOException("c3p0.propertiess配置初始化失败!");
	    } finally { 
	      if (reader != null) 
	        reader.close(); 
	    }
	    
	}
	
	public String get(String key) { 
	    return prop.getProperty(key);
	}
	
	public int getInt(String key) { 
	    // A missing key passes null to Integer.valueOf, which throws NumberFormatException, as
	    // does a non-numeric value.
	    return Integer.valueOf(prop.getProperty(key));
	}
	
	public void writeProperties(String key, String value) throws IOException { 
	    prop.setProperty(key, value); 
	    // The whole in-memory set, not only the changed key, is written over the file.
	    FileOutputStream fos = new FileOutputStream(FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/c3p0.properties");
	    prop.store(fos, "Copyright (c) Sample Works"); 
	    fos.close(); 
	}	
	public static JSONObject getMysqlInfo(){
		JSONObject in = new JSONObject();
		String url = prop.getProperty("druid.mysql.jdbcUrl");
		logger.info("url="+url);
		if(StringUtils.isNoneBlank(url)){
			String start = url.substring(0, url.indexOf("//"));
			// a jdbc url without query parameters has no '?'
			int end = url.indexOf("?");
			if (end < 0) {
				end = url.length();
			}
			String mysqlUrl = url.substring(0,end).replace(start+"//", "");
			String[] pathParts = mysqlUrl.split("/");
			String[] hosts = pathParts[0].split(",");
			String[] hostAndPort = hosts[0].split(":");
			in.put("ip", hostAndPort[0]);
			// If the host has no explicit port, the MySQL default 3306 is filled in.
			in.put("port", hostAndPort.length > 1 ? hostAndPort[1] : "3306");
			in.put("dbname", pathParts[1]);
		}
		logger.info("mysql in="+in);
		return in;
	}
}
