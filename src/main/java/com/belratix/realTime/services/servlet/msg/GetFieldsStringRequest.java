/*
 * Request carrying a type, a pid and a spl string on top of what HeadMsg holds; per the field
 * notes, type tells whether pid names a stage or a ds.
 */
package com.belratix.realTime.services.servlet.msg;

/**
 * 获取字段信息的请求
 */
public class GetFieldsStringRequest extends HeadMsg {

	/**
	 * 类型：stage 或者 ds
	 */
	private String type;

	/**
	 * stageID 或者 dsID
	 */
	private String pid;

	private String spl;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getSpl() {
		return spl;
	}

	public void setSpl(String spl) {
		this.spl = spl;
	}

}
