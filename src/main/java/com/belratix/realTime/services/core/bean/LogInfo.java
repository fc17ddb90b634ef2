/*
 * Collects what one operation did: time, client IP, user, URL and tag, request parameters, socket,
 * HTTP and SQL text, a success flag and any Throwable. Callers fill it through setters and
 * toString flattens it into one tab-separated line; AnalyticsResultServices.insert, for one,
 * appends its SQL to sql, sets status and then hands the object to LogUtils.write.
 */
package com.belratix.realTime.services.core.bean;

/**
 * 操作日志Bean
 */
public class LogInfo {

	/**
	 * 操作日期
	 */
	private String datetime;

	/**
	 * 用户ip
	 */
	private String ip;

	/**
	 * 用户id
	 */
	private int uid = 0;

	/**
	 * 用户名称
	 */
	private String username;

	/**
	 * 操作url
	 */
	private String url;

	/**
	 * 操作标示
	 */
	private String tag;

	/**
	 * 操作名称
	 */
	private String op_name;

	/**
	 * 操作用到的参数转成json
	 */
	private String param_json;

	/**
	 * 操作用到的socket的请求json
	 */
	private String socket_json;

	/**
	 * 从socket服务器获取的返回值
	 */
	private String socket_message;
	
	/**
	 * 执行http请求返回的json
	 */
	private String http_message;

	/**
	 * 执行该操作是否成功
	 */
	private boolean status;

	/**
	 * 错误信息
	 */
	private Throwable error = null;
	
	/**
	 * 执行的sql语句
	 */
	private String sql;

	
	
	/**
	 * uid starts at 0, which toString treats as no user and prints as an empty value.
	 */
	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getOp_name() {
		return op_name;
	}

	public void setOp_name(String op_name) {
		this.op_name = op_name;
	}

	public String getParam_json() {
		return param_json;
	}

	public void setParam_json(String param_json) {
		this.param_json = param_json;
	}

	public String getSocket_json() {
		return socket_json;
	}

	public void setSocket_json(String socket_json) {
		this.socket_json = socket_json;
	}

	public String getSocket_message() {
		return socket_message;
	}

	public void setSocket_message(String socket_message) {
		this.socket_message = socket_message;
	}

	/**
	 * status stays false until setStatus is called.
	 */
	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean success) {
		this.status = success;
	}

	/**
	 * error is null unless a Throwable was set; toString relies on that null to print 无 instead of
	 * a message.
	 */
	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public String toString() {
		// Emits label:value pairs joined by tabs in a fixed order, with http_message placed after
		// status rather than in field order. A null String field appears as the text null, and a
		// uid of 0 or below prints empty; for example, uid 0 and username null give "uid:" then a
		// tab and "username:null". error shows getMessage() when a Throwable is set.
		return new StringBuilder("datetime:").append(this.datetime)
				.append("\t").append("ip:").append(ip).append("\t")
				.append("uid:").append(this.uid > 0 ? this.uid : "")
				.append("\t").append("username:").append(this.username)
				.append("\t").append("url:").append(this.url).append("\t")
				.append("tag:").append(this.tag).append("\t")
				.append("op_name:").append(this.op_name).append("\t")
				.append("param_json:").append(this.param_json).append("\t")
				.append("socket_json:").append(this.socket_json).append("\t")
				.append("socket_message:").append(this.socket_message).append("\t")
				.append("sql:").append(this.sql).append("\t")
				.append("status:").append(this.status).append("\t")
				.append("http_message:").append(this.http_message).append("\t")
				.append("error:").append(this.error != null ? this.error.getMessage() : "无")
				.toString();
	}

	public String getHttp_message() {
		return http_message;
	}

	public void setHttp_message(String http_message) {
		this.http_message = http_message;
	}

	/**
	 * insert reads this value back and appends its statement text and row count, so anything set
	 * beforehand stays at the front.
	 */
	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	
}
