/*
 * Manages system.properties in the classpath root directory. load reads it into the singleton's
 * Properties and derives the static Elasticsearch settings esHost, esPort and esHttp; get and
 * getInt read single keys, and writeProperties stores one change. readProperties and updateFile
 * work on their own fresh copy of the file for listing and bulk editing, and updateFile reloads
 * the singleton afterwards so lookups and the static fields follow the edit. Static helpers report
 * the local host's address and name.
 */
package com.belratix.realTime.services.util;

import org.apache.commons.io.FileUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.servlet.InstallServlet;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.elasticsearch.common.lang3.StringUtils;

public class SystemProperties {
	static Logger logger=Logger.getLogger(SystemProperties.class);
	static SystemProperties instance = new SystemProperties();
	
	private Properties prop = new Properties();
	public static String esHost;
	public static int esPort;
	public static String esHttp;
	public static String dataPath;
	public static SystemProperties getInstance() {
		return instance;
	}
	
	public void load() throws IOException {		
		String file = FileUtils.toFile(SystemProperties.class.getResource("/")).getPath() + "/system.properties";
	    // Clearing first keeps keys that were deleted from the file from surviving a reload.
	    prop.clear(); 
	    FileReader reader = null; 
	    try { 
	      reader = new FileReader(file); 
	      prop.load(reader); 
	    } catch (IOException e) { 
	      e.printStackTrace(); 
	      throw new IOException("system.properties配置初始化失败!");
	    } finally { 
	      if (reader != null) 
	        reader.close(); 
	    }
	    esHost = prop.getProperty("es_host");
	    String pp = prop.getProperty("es_port");
	    // When es_port is blank, esPort keeps its previous value (0 before any successful load)
	    // and only an error is logged.
	    if(StringUtils.isNoneBlank(pp)){
	    	esPort = Integer.valueOf(pp);
	    }else{
	    	logger.error("配置文件es_port is null!!");
	    }
	    esHttp = "http://"+esHost+":"+esPort;
	}
	
	public String get(String key) { 
	    return prop.getProperty(key);
	}
	
	public int getInt(String key) { 
	    // A missing key or a non-numeric value makes Integer.valueOf throw NumberFormatException.
	    return Integer.valueOf(prop.getProperty(key));
	}
	
	public void writeProperties(String key, String value) throws IOException { 
	    prop.setProperty(key, value);
	    // Every key held in memory is written, replacing the whole file.
	    FileOutputStream fos = new FileOutputStream(FileUtils.toFile(SystemProperties.class.getResource("/")).getPath() + "/system.properties");
	    prop.store(fos, "Copyright (c) Sample Works"); 
	    fos.close(); 
	}
	/**
	 * 读取/system.properties的内容
	 * @return JSONArray
	 */
	public JSONArray readProperties(){
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/system.properties";		
		// A local Properties is read, so the listing shows the file on disk rather than the
		// singleton's in-memory state.
		Properties prop = new Properties();
		JSONArray arr = new JSONArray();
		try {
			FileReader reader = new FileReader(file);
			prop.load(reader);
			reader.close();
			// The TreeMap orders keys alphabetically, giving a stable order in the returned array.
			// Each element is {"key": name, "Property": value}.
			Map<String, String> map = new TreeMap<String, String>();

			Iterator<Map.Entry<Object, Object>> it = prop.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Object, Object> entry = it.next();
				map.put(entry.getKey().toString(), entry.getValue().toString());//取出默认配置文件中所有key-value对,放进map中
			}
			
			Iterator<Map.Entry<String, String>> it1 = map.entrySet().iterator();
			while (it1.hasNext()) {
				Map.Entry<String, String> entry = it1.next();
				String key = entry.getKey();
				JSONObject obj = new JSONObject();
				String Property = prop.getProperty(key);
				obj.put("key", key);
				obj.put("Property", Property);
				arr.add(obj);
			}
			return arr;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e);
			JSONObject obj = new JSONObject();
			obj.put("error", e);
			arr.add(obj);
		}
		return arr;
	}
	/**
	 * 修改/system.properties的内容
	 * @param array
	 * @throws Exception 
	 */
	public void updateFile(JSONArray array) throws Exception{
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath() + "/system.properties";
		Properties prop = new Properties();
		FileReader reader = new FileReader(file);
		prop.load(reader);
		reader.close();
		// Each element must carry "key" and "value", not the "Property" name that readProperties
		// emits. Listed keys are set or added, and all other keys in the file are kept.
		for(int i = 0;i< array.size(); i++) {
			JSONObject object = array.getJSONObject(i);
			prop.setProperty(object.getString("key"), object.getString("value"));
		}
		FileWriter write = new FileWriter(file);
		prop.store(write, "Copyright (c) Sample Works");
		write.flush();
		write.close();
		// Reloading the singleton makes get, getInt and the es* fields reflect the new file. A
		// failed reload propagates to the caller.
		getInstance().load();
	}
	
	public static void main(String[] args) {
		//获取InetAddress  
        InetAddress netAddress = getInetAddress();
        //获取HostIp  
        System.out.println("host ip:" + getHostIp());
        //获取HostName  
        System.out.println("host name:" + getHostName(netAddress));
        
        // After the local address and host name, prints every JVM system property.
        Properties properties = System.getProperties();
        Set<String> set = properties.stringPropertyNames();//获取java.lang.Properties实例properties的所有的名字
        for(String name : set){
        	System.out.println(name + ":" + properties.getProperty(name));//使用properties.getProperty(name)迭代properties中的值
        }
	}
	
	 /** 
     * 获取InetAddress类对象 
     * @return 
     */
	public static InetAddress getInetAddress(){  
        try{  
            // Returns null when the local host cannot be resolved. getHostIp and getHostName pass
            // that null on.
            return InetAddress.getLocalHost();  
        }catch (UnknownHostException e){  
            System.out.println("unknown host!");  
        }  
          
        return null;  
          
    }  
      
    /** 
     * 获取本机Ip 
     * @return 
     */  
    public static String getHostIp(){  
          
        InetAddress netAddress = getInetAddress();  
        if(null == netAddress){  
            return null;  
        }  
        String ip = netAddress.getHostAddress(); //get the ip address  
        return ip;  
          
    }  
    
    /** 
     * 获取本机名称 
     * @return 
     */  
    public static String getHostName(InetAddress netAddress){  
          
        if(null == netAddress){  
            return null;  
        }  
        String name = netAddress.getHostName(); //get the host name  
        return name;  
          
    }
}
