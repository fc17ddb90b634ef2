/*
 * Holds one trigger as twenty-six properties: the stored trigger settings, a category name and
 * latest fire time joined in from other tables, and four n-prefixed fields copied from its node
 * row. nodeId and nId are separate ints, and nothing here keeps them equal. Every accessor is a
 * plain get or set, and the int fields read 0 until set.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Alarm trigger: a row of t_trigger, plus the node it runs on (t_node) and the time it last fired (t_triggerHistory).
 */
public class TriggerInfo {
	private int id; // t_trigger.id
	private String name;
	private String status; // "on" = active
	/**
	 * Held as raw JSON text and never parsed here, so the monitor ids it names are not checked to
	 * exist.
	 */
	private String strategy; // JSON naming the t_monitor ids it checks
	private String periodType; // minute|hour|day
	/**
	 * cron and digital are independent fields: setting cron does not refresh digital, so an edit
	 * that changes one must set the other too.
	 */
	private String cron;
	private String digital; // period number cut out of cron for the edit form, not a column
	private String notice;
	private String priority; // high|middle|low
	private String createUid;
	private String createUsername;
	private String createTime;
	private String shellFile;
	private String noticeTemplate;
	/**
	 * An int, so an unset limit reads as 0; what 0 means is not decided in this class.
	 */
	private int maxTimes;
	private int categoryId; // t_dataCategory.id
	private String categoryName; // not a column
	private int nodeId; // t_node.id running it, 0 = none
	private String limitType;
	/**
	 * periodTimes and lastPeriod are Strings, so any count or period comparison needs the reader
	 * to parse them first.
	 */
	private String periodTimes;
	private String lastPeriod;
	private String triggerDateTime; // latest t_triggerHistory.triggerDateTime, not a column
	/**
	 * The accessor names keep the lower-case n, for example getnIp and setnIp for nIp.
	 */
	private int nId; // t_node.id
	private String nName; // t_node.name
	private String nIp; // t_node.ip
	/**
	 * The port is a String, so using it as a number needs Integer.parseInt, which throws
	 * NumberFormatException on a blank or non-numeric value.
	 */
	private String nPort; // t_node.port

	public TriggerInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public String getPeriodType() {
		return periodType;
	}

	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	public String getDigital() {
		return digital;
	}

	public void setDigital(String digital) {
		this.digital = digital;
	}

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getCreateUid() {
		return createUid;
	}

	public void setCreateUid(String createUid) {
		this.createUid = createUid;
	}

	public String getCreateUsername() {
		return createUsername;
	}

	public void setCreateUsername(String createUsername) {
		this.createUsername = createUsername;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getShellFile() {
		return shellFile;
	}

	public void setShellFile(String shellFile) {
		this.shellFile = shellFile;
	}

	public String getNoticeTemplate() {
		return noticeTemplate;
	}

	public void setNoticeTemplate(String noticeTemplate) {
		this.noticeTemplate = noticeTemplate;
	}

	public int getMaxTimes() {
		return maxTimes;
	}

	public void setMaxTimes(int maxTimes) {
		this.maxTimes = maxTimes;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public String getLimitType() {
		return limitType;
	}

	public void setLimitType(String limitType) {
		this.limitType = limitType;
	}

	public String getPeriodTimes() {
		return periodTimes;
	}

	public void setPeriodTimes(String periodTimes) {
		this.periodTimes = periodTimes;
	}

	public String getLastPeriod() {
		return lastPeriod;
	}

	public void setLastPeriod(String lastPeriod) {
		this.lastPeriod = lastPeriod;
	}

	public String getTriggerDateTime() {
		return triggerDateTime;
	}

	public void setTriggerDateTime(String triggerDateTime) {
		this.triggerDateTime = triggerDateTime;
	}

	public int getnId() {
		return nId;
	}

	public void setnId(int nId) {
		this.nId = nId;
	}

	public String getnName() {
		return nName;
	}

	public void setnName(String nName) {
		this.nName = nName;
	}

	public String getnIp() {
		return nIp;
	}

	public void setnIp(String nIp) {
		this.nIp = nIp;
	}

	public String getnPort() {
		return nPort;
	}

	public void setnPort(String nPort) {
		this.nPort = nPort;
	}

	@Override
	public String toString() {
		// Prints all twenty-six fields in declaration order, with strategy and noticeTemplate in
		// full; unset strings appear as null.
		return "TriggerInfo [id=" + id
				+ ", name=" + name
				+ ", status=" + status
				+ ", strategy=" + strategy
				+ ", periodType=" + periodType
				+ ", cron=" + cron
				+ ", digital=" + digital
				+ ", notice=" + notice
				+ ", priority=" + priority
				+ ", createUid=" + createUid
				+ ", createUsername=" + createUsername
				+ ", createTime=" + createTime
				+ ", shellFile=" + shellFile
				+ ", noticeTemplate=" + noticeTemplate
				+ ", maxTimes=" + maxTimes
				+ ", categoryId=" + categoryId
				+ ", categoryName=" + categoryName
				+ ", nodeId=" + nodeId
				+ ", limitType=" + limitType
				+ ", periodTimes=" + periodTimes
				+ ", lastPeriod=" + lastPeriod
				+ ", triggerDateTime=" + triggerDateTime
				+ ", nId=" + nId
				+ ", nName=" + nName
				+ ", nIp=" + nIp
				+ ", nPort=" + nPort + "]";
	}
}
