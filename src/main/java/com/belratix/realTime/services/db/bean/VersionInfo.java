/*
 * Mutable holder for one upgrade package record, with a no-argument constructor, a getter and
 * setter per field and a toString that lists all eight fields. No field is validated, and every
 * field except the int id starts as null.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Upgrade package record (t_version).
 */
public class VersionInfo {

	private int id;
	private String version;
	private String url;
	private String remark;
	private String status;
	/**
	 * Like status, a free string here; the values it takes are set by callers, not checked by this
	 * class.
	 */
	private String rollback;
	private String logs;
	/**
	 * Stored as text, so sorting or comparing update times goes by string order unless a caller
	 * parses the value.
	 */
	private String updatetime;

	public VersionInfo() {
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getRollback() {
		return rollback;
	}
	public void setRollback(String rollback) {
		this.rollback = rollback;
	}
	public String getLogs() {
		return logs;
	}
	public void setLogs(String logs) {
		this.logs = logs;
	}
	public String getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}

	@Override
	public String toString() {
		// logs is printed in full, so a long log text makes this string just as long.
		return "VersionInfo ["
				+ "id=" + id
				+ ", version=" + version
				+ ", url=" + url
				+ ", remark=" + remark
				+ ", status=" + status
				+ ", rollback=" + rollback
				+ ", logs=" + logs
				+ ", updatetime=" + updatetime
				+ "]";
	}
}
