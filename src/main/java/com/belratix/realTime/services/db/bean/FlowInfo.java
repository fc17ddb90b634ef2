/*
 * Holds one flow as a mutable bean of twenty-two fields with a no-argument constructor. id,
 * projectId, cronMaxThreads and nodeId are ints that read 0 until set, and the rest are Strings
 * that stay null. Nothing is derived or validated: schedule fields, node fields and names are each
 * set on their own. toString prints every field, including the ones the class note marks as form
 * or join values.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Flow (t_flow). projectName and nodeInfo come from joins, digital and newName are
 * form values, not columns.
 */
public class FlowInfo {

	private int id;
	private String type;
	private int projectId;
	private String projectName;//t_project.name
	private String name;
	/**
	 * Kept as raw text, and nothing here parses the array or checks it against FlowCompInfo rows.
	 */
	private String config;//JSON array of the flow's components
	private String status;//online|offline
	private String runStatus;
	private String createTime;
	private String createAccount;
	private String updateAccount;
	private String createUid;
	/**
	 * periodType, cron and digital are independent strings, and the bean never builds cron from
	 * the other two.
	 */
	private String periodType;
	private String cron;
	private String digital;//period number shown on the edit page
	private String relyMySelf;
	/**
	 * cronMaxThreads reads 0 until set, and no lower bound is enforced.
	 */
	private int cronMaxThreads;
	/**
	 * nodeId and nodeInfo are set separately, so changing nodeId does not refresh nodeInfo.
	 */
	private int nodeId;
	private String nodeInfo;//[type]ip:port of the node
	/**
	 * shared and isTemplate are free-text flags, and any string is accepted.
	 */
	private String shared;
	private String isTemplate;
	/**
	 * newName is separate from name, and setting it leaves name unchanged.
	 */
	private String newName;//name of a copy

	public FlowInfo() {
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
	public int getProjectId() {
		return projectId;
	}
	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getConfig() {
		return config;
	}
	public void setConfig(String config) {
		this.config = config;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getRunStatus() {
		return runStatus;
	}
	public void setRunStatus(String runStatus) {
		this.runStatus = runStatus;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getCreateAccount() {
		return createAccount;
	}
	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}
	public String getUpdateAccount() {
		return updateAccount;
	}
	public void setUpdateAccount(String updateAccount) {
		this.updateAccount = updateAccount;
	}
	public String getCreateUid() {
		return createUid;
	}
	public void setCreateUid(String createUid) {
		this.createUid = createUid;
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
	public String getRelyMySelf() {
		return relyMySelf;
	}
	public void setRelyMySelf(String relyMySelf) {
		this.relyMySelf = relyMySelf;
	}
	public int getCronMaxThreads() {
		return cronMaxThreads;
	}
	public void setCronMaxThreads(int cronMaxThreads) {
		this.cronMaxThreads = cronMaxThreads;
	}
	public int getNodeId() {
		return nodeId;
	}
	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}
	public String getNodeInfo() {
		return nodeInfo;
	}
	public void setNodeInfo(String nodeInfo) {
		this.nodeInfo = nodeInfo;
	}
	public String getShared() {
		return shared;
	}
	public void setShared(String shared) {
		this.shared = shared;
	}
	public String getIsTemplate() {
		return isTemplate;
	}
	public void setIsTemplate(String isTemplate) {
		this.isTemplate = isTemplate;
	}
	public String getNewName() {
		return newName;
	}
	public void setNewName(String newName) {
		this.newName = newName;
	}

	@Override
	public String toString() {
		return "FlowInfo ["
				+ "id=" + id
				+ ", type=" + type
				+ ", projectId=" + projectId
				+ ", projectName=" + projectName
				+ ", name=" + name
				+ ", config=" + config
				+ ", status=" + status
				+ ", runStatus=" + runStatus
				+ ", createTime=" + createTime
				+ ", createAccount=" + createAccount
				+ ", updateAccount=" + updateAccount
				+ ", createUid=" + createUid
				+ ", periodType=" + periodType
				+ ", cron=" + cron
				+ ", digital=" + digital
				+ ", relyMySelf=" + relyMySelf
				+ ", cronMaxThreads=" + cronMaxThreads
				+ ", nodeId=" + nodeId
				+ ", nodeInfo=" + nodeInfo
				+ ", shared=" + shared
				+ ", isTemplate=" + isTemplate
				+ ", newName=" + newName
				+ "]";
	}
}
