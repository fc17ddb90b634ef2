package com.belratix.realTime.monitor.msg;

import java.io.Serializable;

/**
 * Base of the monitor messages; api names the message type ("api_MonitorMsg", "api_lifeOp",
 * "api_readWriterNodeConf").
 */
public class HeadMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 消息类型
	 */
	private String api;

	public HeadMsg() {
	}

	public String getApi() {
		return api;
	}

	public void setApi(String api) {
		this.api = api;
	}

}
