/*
 * Builds a "ds" service command whose body carries op "view" and the datasource id, inside a
 * HeadMsg header with the source type as api and the next uuid counter value as msg_id. Its fields
 * match SelectDs, so for the same datasource both classes produce the same JSON apart from msg_id.
 * main is a manual run with a fixed datasource id that logs the result.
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

public class SelectListDs extends HeadMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	static final Logger logger = Logger.getLogger(SelectListDs.class);
	
	public static void main(String[] args) throws Exception {
		
		SystemProperties.getInstance().load();
		C3p0.getInstance().init();
		
		DatasourceInfo ds = DatasourceServices.selectById("53");
		String jsonStr = SelectListDs.create(ds);
    	
    	logger.info("jsonStr=>"+jsonStr);
    	StartListener.start();
    	
	}
	
	public static String create(DatasourceInfo ds) throws ServletException{
		
		HeadMsg head = new HeadMsg();
    	head.setService("ds");
    	head.setApi(ds.getSourceType());
    	head.setMsg_id(uuid.incrementAndGet());
    	
    	SelectListDs info = new SelectListDs();
    	info.setId(ds.getId());
    	
    	head.setParams(info);
		return JSON.toJSONString(head);
	
	}

	private String op = "view";//"操作类型"
	private int id;//"任务id"

	public SelectListDs() {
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
