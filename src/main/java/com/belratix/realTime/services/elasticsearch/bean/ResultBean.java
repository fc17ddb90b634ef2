/*
 * Carries a search outcome as plain mutable state with accessors and a toString and no logic of
 * its own: a numeric return code, a textual status, a message, a hit total and the hits
 * themselves.
 */
package com.belratix.realTime.services.elasticsearch.bean;

import java.util.List;
import java.util.Map;

/**
 * Result of an ES proxy search (RestApiServlet / EsSearchProxyService), returned to the caller as JSON.
 */
public class ResultBean {

	/**
	 * 返回码：100 成功，101 参数错误，102 无权限，103 登录失败，104 查询失败，105 解析失败
	 */
	private int returnCode;

	/**
	 * "true" / "false"
	 */
	private String status;

	private String msg;

	private long total;

	/**
	 * One map per returned hit; it stays null until setHits is called, since the field has no
	 * initial value.
	 */
	private List<Map<String, Object>> hits;

	public ResultBean() {
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public List<Map<String, Object>> getHits() {
		return hits;
	}

	public void setHits(List<Map<String, Object>> hits) {
		this.hits = hits;
	}

	@Override
	public String toString() {
		// Prints the whole hits list, so the output grows with the number of hits.
		return "ResultBean [returnCode=" + returnCode + ", status=" + status + ", msg=" + msg + ", total=" + total + ", hits=" + hits + "]";
	}

}
