/*
 * Holds one task as twenty-two properties: stored settings such as ids, schedule fields, priority,
 * onLine and status, plus four *Text display strings. Nothing here derives the display strings
 * from the stored values. The ids are mixed: id, groupId, triggerId and createUid are ints that
 * read 0 when unset, while pid and dsId are Strings that read null.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Task (t_task). The *Text properties are display values set by the task pages.
 */
public class TaskInfo {

	private int id;
	/**
	 * pid and dsId are Strings, so a missing value is null and any numeric use needs parsing, for
	 * example Integer.parseInt on dsId.
	 */
	private String pid;
	private String dsId;
	private int groupId;
	private int triggerId;
	private String name;
	private String type;
	/**
	 * scheduled, periodType, period and cron are held side by side and never checked against each
	 * other; cron and period may both be set, and this class does not decide which one applies.
	 */
	private String scheduled;
	private String periodType;
	private String period;
	private String cron;
	private String priority;
	private String onLine;
	private String status;
	private int createUid;
	private String createUsername;
	private String remark;
	/**
	 * Passed through as text like the other settings; nothing here restricts its values.
	 */
	private String inte_type;
	/**
	 * The four display strings are independent of type, status, onLine and dsId; calling setStatus
	 * does not update statusText, so both must be set to keep a page consistent.
	 */
	private String typeText;
	private String statusText;
	private String onLineText;
	private String selectDsText;

	public TaskInfo() {
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getDsId() {
		return dsId;
	}
	public void setDsId(String dsId) {
		this.dsId = dsId;
	}
	public int getGroupId() {
		return groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	public int getTriggerId() {
		return triggerId;
	}
	public void setTriggerId(int triggerId) {
		this.triggerId = triggerId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getScheduled() {
		return scheduled;
	}
	public void setScheduled(String scheduled) {
		this.scheduled = scheduled;
	}
	public String getPeriodType() {
		return periodType;
	}
	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public String getCron() {
		return cron;
	}
	public void setCron(String cron) {
		this.cron = cron;
	}
	public String getPriority() {
		return priority;
	}
	public void setPriority(String priority) {
		this.priority = priority;
	}
	public String getOnLine() {
		return onLine;
	}
	public void setOnLine(String onLine) {
		this.onLine = onLine;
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
	public String getCreateUsername() {
		return createUsername;
	}
	public void setCreateUsername(String createUsername) {
		this.createUsername = createUsername;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getInte_type() {
		return inte_type;
	}
	public void setInte_type(String inte_type) {
		this.inte_type = inte_type;
	}
	public String getTypeText() {
		return typeText;
	}
	public void setTypeText(String typeText) {
		this.typeText = typeText;
	}
	public String getStatusText() {
		return statusText;
	}
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
	public String getOnLineText() {
		return onLineText;
	}
	public void setOnLineText(String onLineText) {
		this.onLineText = onLineText;
	}
	public String getSelectDsText() {
		return selectDsText;
	}
	public void setSelectDsText(String selectDsText) {
		this.selectDsText = selectDsText;
	}

	@Override
	public String toString() {
		// Prints the display strings as well as the stored values, so the output shows exactly
		// what was set on this instance, mismatches included.
		return "TaskInfo ["
				+ "id=" + id
				+ ", pid=" + pid
				+ ", dsId=" + dsId
				+ ", groupId=" + groupId
				+ ", triggerId=" + triggerId
				+ ", name=" + name
				+ ", type=" + type
				+ ", scheduled=" + scheduled
				+ ", periodType=" + periodType
				+ ", period=" + period
				+ ", cron=" + cron
				+ ", priority=" + priority
				+ ", onLine=" + onLine
				+ ", status=" + status
				+ ", createUid=" + createUid
				+ ", createUsername=" + createUsername
				+ ", remark=" + remark
				+ ", inte_type=" + inte_type
				+ ", typeText=" + typeText
				+ ", statusText=" + statusText
				+ ", onLineText=" + onLineText
				+ ", selectDsText=" + selectDsText
				+ "]";
	}
}
