/*
 * Mutable holder for one audit entry, filled through setters with no validation; toString prints
 * all six fields. Both id and userId are primitive ints, so a value that was never set reads as 0,
 * not null.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Audit-log row of table t_webLog.
 */
public class WebLogInfo {

	/**
	 * Stays 0 until setId is called.
	 */
	private int id;

	/**
	 * 用户ip
	 */
	private String ip;

	/**
	 * 用户id
	 */
	private int userId;

	/**
	 * 用户账号
	 */
	private String account;

	/**
	 * 日志内容
	 */
	private String content;

	/**
	 * 操作类型
	 */
	private String type;

	public WebLogInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// content goes into the text without shortening, so a long log body gives a long string.
		return "WebLogInfo [id=" + id + ", ip=" + ip + ", userId=" + userId + ", account=" + account + ", content=" + content + ", type=" + type + "]";
	}

}
