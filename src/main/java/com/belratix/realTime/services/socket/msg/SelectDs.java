/*
 * Builds the JSON command that asks to view one datasource task. create fills a HeadMsg header
 * with service "ds", the source type as api and the next uuid counter value as msg_id. Its
 * SelectDs body carries op "view" and the datasource id, and the header is serialized with
 * fastjson. main is a manual run with a fixed datasource id that logs the result.
 */
package com.belratix.realTime.services.socket.msg;

import com.alibaba.fastjson.JSON;
import com.belratix.realTime.services.db.C3p0;
import com.belratix.realTime.services.db.DatasourceServices;
import com.belratix.realTime.services.db.bean.DatasourceInfo;
import com.belratix.realTime.services.listener.StartListener;
import com.belratix.realTime.services.util.SystemProperties;

import java.io.Serializable;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

public class SelectDs extends HeadMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	static final Logger logger = Logger.getLogger(SelectDs.class);
	
public static void main(String[] args) throws Exception {
		
		SystemProperties.getInstance().load();
		C3p0.getInstance().init();
		
		DatasourceInfo ds = DatasourceServices.selectById("53");
		String jsonStr = SelectDs.create(ds);
    	
    	logger.info("jsonStr=>"+jsonStr);
    	StartListener.start();
    	
	}
	
	public static String create(DatasourceInfo ds) throws ServletException{
		
		HeadMsg head = new HeadMsg();
    	head.setService("ds");
    	head.setApi(ds.getSourceType());
    	head.setMsg_id(uuid.incrementAndGet());
    	
    	SelectDs info = new SelectDs();
    	info.setId(ds.getId());
    	
    	head.setParams(info);
		return JSON.toJSONString(head);
	
	}

	/**
	 * create never changes this default, so every body it builds is a view request.
	 */
	private String op = "view";//"操作类型"
	private int id;//"任务id"

	public SelectDs() {
		super();
	}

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

}
