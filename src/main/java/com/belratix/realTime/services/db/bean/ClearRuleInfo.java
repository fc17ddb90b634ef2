package com.belratix.realTime.services.db.bean;

/**
 * Data clean-up rule (keep N days of an ES index/type or HDFS dir): a row of t_clearRule.
 */
public class ClearRuleInfo {
	private int id;
	private String type; // es|hdfs
	private String dir; // ES cluster/prefix+index[/type] or HDFS path
	private int days; // days of data to keep
	private String status; // "y" = active
	private int createUid;
	private String createTime;

	public ClearRuleInfo() {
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

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getCreateUid() {
		return createUid;
	}

	public void setCreateUid(int createUid) {
		this.createUid = createUid;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	@Override
	public String toString() {
		return "ClearRuleInfo [id=" + id
				+ ", type=" + type
				+ ", dir=" + dir
				+ ", days=" + days
				+ ", status=" + status
				+ ", createUid=" + createUid
				+ ", createTime=" + createTime + "]";
	}
}
