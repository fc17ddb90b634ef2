/*
 * Plain mutable holder for one stored component version, filled through a no-argument constructor
 * and a setter per field with no validation, so every field stays 0 or null until it is set.
 * toString joins all ten fields into one line for logging.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Stored version of a user-defined component (t_udcHistory).
 */
public class UdcHistoryInfo {

	/**
	 * Stays 0 until setId is called, because a primitive int cannot be null and so cannot mark a
	 * missing value.
	 */
	private int id;//t_udc.id
	private String type;
	private String name;
	private String remark;
	private String version;
	private String filePath;
	private String mainFile;
	private String udcClassName;
	private String status;
	/**
	 * Kept as an opaque string; nothing in this class parses it or checks its format.
	 */
	private String params;

	public UdcHistoryInfo() {
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getMainFile() {
		return mainFile;
	}
	public void setMainFile(String mainFile) {
		this.mainFile = mainFile;
	}
	public String getUdcClassName() {
		return udcClassName;
	}
	public void setUdcClassName(String udcClassName) {
		this.udcClassName = udcClassName;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}

	@Override
	public String toString() {
		// A null field prints as the text null, and params is included in full, so this line can
		// get long.
		return "UdcHistoryInfo ["
				+ "id=" + id
				+ ", type=" + type
				+ ", name=" + name
				+ ", remark=" + remark
				+ ", version=" + version
				+ ", filePath=" + filePath
				+ ", mainFile=" + mainFile
				+ ", udcClassName=" + udcClassName
				+ ", status=" + status
				+ ", params=" + params
				+ "]";
	}
}
