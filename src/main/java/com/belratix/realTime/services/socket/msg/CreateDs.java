/*
 * Builds the JSON command that registers a datasource task, under service "ds" with the
 * datasource's source type as api. create wraps a CreateDs body, whose op is "add", inside a plain
 * HeadMsg header and serializes the header with fastjson. The body's fields come from the
 * datasource's ruleConf and sourceDetail JSON strings and from the "hdfs_output_path" system
 * property. main is a manual run that loads properties and the connection pool before looking up
 * the datasource.
 */
package com.belratix.realTime.services.socket.msg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.db.C3p0;
import com.belratix.realTime.services.db.DatasourceServices;
import com.belratix.realTime.services.db.bean.DatasourceInfo;
import com.belratix.realTime.services.listener.StartListener;
import com.belratix.realTime.services.util.SystemProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

public class CreateDs extends HeadMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	static final Logger logger = Logger.getLogger(CreateDs.class);
	
	public static void main(String[] args) throws Exception {
		SystemProperties.getInstance().load();
		C3p0.getInstance().init();
		
		// Uses a fixed datasource id; the generated JSON is logged before StartListener.start()
		// runs.
		DatasourceInfo ds = DatasourceServices.selectById("53");
		String jsonStr = CreateDs.create(ds);
    	
    	logger.info("jsonStr=>"+jsonStr);
    	StartListener.start();
    	
	}
	
	public static String create(DatasourceInfo ds) throws ServletException{
		
		HeadMsg head = new HeadMsg();
    	head.setService("ds");
    	head.setApi(ds.getSourceType());
    	// Each call takes the next value of the uuid counter reached through HeadMsg, so
    	// successive messages get increasing msg_id values.
    	head.setMsg_id(uuid.incrementAndGet());
    	
    	CreateDs info = new CreateDs();
    	info.setId(ds.getId());
    	
    	info.setFormat_info(new HashMap<String,Object>());
    	
    	// If ruleConf is {"delimited":",","columns":[...]}, both split_type and split_char become
    	// "," and fields_setting is the columns array as-is.
    	JSONObject obj = JSONObject.parseObject(ds.getRuleConf());
    	info.getFormat_info().put("split_type", obj.getString("delimited"));
    	info.getFormat_info().put("split_char", obj.getString("delimited"));
    	info.getFormat_info().put("fields_setting", obj.getJSONArray("columns"));
    	
    	info.setTable_name("ds");
    	
    	JSONObject sourceDetail = JSONObject.parseObject(ds.getSourceDetail());
    	// getInteger yields an Integer that is unboxed into the int setter, so a missing connId
    	// throws NullPointerException here.
    	info.setConn_id(sourceDetail.getInteger("connId"));
    	
    	info.setData_info(new HashMap<String,String>());
    	// sourceDetail must hold a fileRule object with a rule value; otherwise this line throws
    	// NullPointerException.
    	info.getData_info().put("filename", sourceDetail.getJSONObject("fileRule").get("rule").toString());
    	info.getData_info().put("range_type", "fix");//fix slice
    	// The range does not come from the datasource: start and stop are constant strings one day
    	// apart, in yyyyMMdd_HHmm form.
    	info.getData_info().put("start_time", "20150202_0000");
    	info.getData_info().put("stop_time", "20150203_0000");
    	sourceDetail.getJSONObject("fileRule").get("rule");
    	
    	info.setOutput_path(SystemProperties.getInstance().get("hdfs_output_path"));
    	
    	// Copies fileRule's getMethod string unchanged; it is null when that key is absent.
    	info.setIncrement(sourceDetail.getJSONObject("fileRule").getString("getMethod"));
    	
    	head.setParams(info);
		return JSON.toJSONString(head);
	
	}
	
	/**
	 * fastjson names properties after the getters, so these underscore names appear as-is in the
	 * JSON body.
	 */
	private String op = "add";//"操作类型"
	private int id;//"任务id"
	private Map<String, Object> format_info;
	private String table_name;
	private int conn_id;
	private Map<String, String> data_info;
	private String output_path;
	private String increment;

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Map<String, Object> getFormat_info() {
		return format_info;
	}

	public void setFormat_info(Map<String, Object> format_info) {
		this.format_info = format_info;
	}

	public String getTable_name() {
		return table_name;
	}

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}

	public Map<String, String> getData_info() {
		return data_info;
	}

	public void setData_info(Map<String, String> data_info) {
		this.data_info = data_info;
	}

	public String getOutput_path() {
		return output_path;
	}

	public void setOutput_path(String output_path) {
		this.output_path = output_path;
	}

	public String getIncrement() {
		return increment;
	}

	public void setIncrement(String increment) {
		this.increment = increment;
	}

	public int getConn_id() {
		return conn_id;
	}

	public void setConn_id(int conn_id) {
		this.conn_id = conn_id;
	}

}
