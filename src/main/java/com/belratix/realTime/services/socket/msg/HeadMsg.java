package com.belratix.realTime.services.socket.msg;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import com.belratix.realTime.services.socket.ClientHandler;

/**
 * Header of a bus message (service, api, msg_id, params); the ds request classes extend it and are
 * carried as params.
 */
public class HeadMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 用于生成msg_id唯一性ID: the same counter as the heartbeats of ClientHandler, so that a reply on
	 * the bus connection is never taken for another message's
	 */
	public static final AtomicLong uuid = ClientHandler.uuid;

	/**
	 * 服务名称
	 */
	private String service;

	/**
	 * api名称
	 */
	private String api;

	/**
	 * 消息的唯一性ID（未设置时为null，不出现在JSON中）
	 */
	private Long msg_id;

	/**
	 * 请求参数
	 */
	private Object params;

	public HeadMsg() {
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getApi() {
		return api;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public Long getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(Long msg_id) {
		this.msg_id = msg_id;
	}

	public Object getParams() {
		return params;
	}

	public void setParams(Object params) {
		this.params = params;
	}

	@Override
	public String toString() {
		return "HeadMsg [service=" + service + ", api=" + api + ", msg_id=" + msg_id + ", params=" + params + "]";
	}

}
