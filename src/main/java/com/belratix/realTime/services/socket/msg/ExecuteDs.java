/*
 * Builds the JSON command that triggers a manual run of a datasource task. create fills a HeadMsg
 * header with service "ds", the source type as api and the next uuid counter value as msg_id. Its
 * ExecuteDs body has op "manual", the datasource id and a period, and the header is serialized
 * with fastjson. main is a manual run with a fixed datasource id that logs the result.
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

public class ExecuteDs extends HeadMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	static final Logger logger = Logger.getLogger(ExecuteDs.class);
	//{"service":"ds","api":"hdfs","params":{"op":"manual","id":1,"period_type":"day","period":"20150202_0000"},"msg_id":123}
	
public static void main(String[] args) throws Exception {
		
		SystemProperties.getInstance().load();
		C3p0.getInstance().init();
		
		DatasourceInfo ds = DatasourceServices.selectById("53");
		String jsonStr = ExecuteDs.create(ds);
    	
    	logger.info("jsonStr=>"+jsonStr);
    	StartListener.start();
    	
	}
	
	public static String create(DatasourceInfo ds) throws ServletException{
		
		HeadMsg head = new HeadMsg();
    	head.setService("ds");
    	head.setApi(ds.getSourceType());
    	head.setMsg_id(uuid.incrementAndGet());
    	
    	// Only id comes from the datasource; period_type and period are constants, so every call
    	// requests the same single-day period.
    	ExecuteDs info = new ExecuteDs();
    	info.setId(ds.getId());
    	info.setPeriod_type("day");//day hour
    	// The period string has to match period_type: a "day" period uses the minute-precision
    	// form, an "hour" period drops the minutes.
    	info.setPeriod("20150202_0000");//day yyyyMMdd_HHmm hour yyyyMMdd_HH
    	
    	head.setParams(info);
		return JSON.toJSONString(head);
	
	}

	private String op = "manual";//"操作类型"
	private int id;//"任务id"
	private String period_type ;
	private String period ;

	public ExecuteDs() {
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

	public String getPeriod_type() {
		return period_type;
	}

	public void setPeriod_type(String period_type) {
		this.period_type = period_type;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

}
