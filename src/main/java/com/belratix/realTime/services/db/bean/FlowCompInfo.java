/*
 * Holds one flow component as a mutable bean of fourteen fields. id and flowId are ints that read
 * 0 until set, and every other field is a String that stays null. config is stored as unparsed
 * JSON text. flowName and flowStatus ride along with a component so a caller needs no second
 * lookup of t_flow.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Flow component (t_flowComp); config is JSON text. flowName and flowStatus come from t_flow.
 */
public class FlowCompInfo {

	private int id;
	/**
	 * flowId reads 0 until set, and nothing checks it against flowName or flowStatus.
	 */
	private int flowId;
	private String code;
	private String name;
	/**
	 * setName never copies the previous name into oldname, so code handling an edit must set both
	 * fields itself.
	 */
	private String oldname;//name before an edit
	private String config;
	private String version;
	private String status;
	private String type;
	/**
	 * activated and status are free-text flags, and the setters accept any string.
	 */
	private String activated;
	private String createAccount;
	private String updateAccount;
	private String flowName;
	private String flowStatus;

	public FlowCompInfo() {
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getFlowId() {
		return flowId;
	}
	public void setFlowId(int flowId) {
		this.flowId = flowId;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getOldname() {
		return oldname;
	}
	public void setOldname(String oldname) {
		this.oldname = oldname;
	}
	public String getConfig() {
		return config;
	}
	public void setConfig(String config) {
		this.config = config;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getActivated() {
		return activated;
	}
	public void setActivated(String activated) {
		this.activated = activated;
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
	public String getFlowName() {
		return flowName;
	}
	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}
	public String getFlowStatus() {
		return flowStatus;
	}
	public void setFlowStatus(String flowStatus) {
		this.flowStatus = flowStatus;
	}

	@Override
	public String toString() {
		// Prints config in full, so large component configurations make long log lines.
		return "FlowCompInfo ["
				+ "id=" + id
				+ ", flowId=" + flowId
				+ ", code=" + code
				+ ", name=" + name
				+ ", oldname=" + oldname
				+ ", config=" + config
				+ ", version=" + version
				+ ", status=" + status
				+ ", type=" + type
				+ ", activated=" + activated
				+ ", createAccount=" + createAccount
				+ ", updateAccount=" + updateAccount
				+ ", flowName=" + flowName
				+ ", flowStatus=" + flowStatus
				+ "]";
	}
}
