/*
 * Holds one uploaded script as fourteen properties with plain accessors. Apart from id, every
 * value is a String, the creator id and create time included, so a new instance has id 0 and nulls
 * elsewhere. version and versionOld are independent: calling setVersion does not copy the previous
 * value into versionOld, so code that edits a script must set both.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Uploaded script (t_script). versionOld is the version stored before an edit.
 */
public class ScriptInfo {

	private int id;
	private String type;
	private String name;
	private String remark;
	private String version;
	private String versionOld;
	/**
	 * filePath and mainFile are separate Strings, and nothing here joins them, so building a full
	 * path from the two is left to the reader.
	 */
	private String filePath;
	private String mainFile;
	private String scriptClassName;
	private String status;
	/**
	 * params is one opaque String; no splitting, quoting or escaping is done here.
	 */
	private String params;
	/**
	 * Both createAccount and createUid describe the creator, and nothing in this class keeps the
	 * two consistent.
	 */
	private String createAccount;
	private String createTime;
	private String createUid;

	public ScriptInfo() {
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
	public String getVersionOld() {
		return versionOld;
	}
	public void setVersionOld(String versionOld) {
		this.versionOld = versionOld;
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
	public String getScriptClassName() {
		return scriptClassName;
	}
	public void setScriptClassName(String scriptClassName) {
		this.scriptClassName = scriptClassName;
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
	public String getCreateAccount() {
		return createAccount;
	}
	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getCreateUid() {
		return createUid;
	}
	public void setCreateUid(String createUid) {
		this.createUid = createUid;
	}

	@Override
	public String toString() {
		return "ScriptInfo ["
				+ "id=" + id
				+ ", type=" + type
				+ ", name=" + name
				+ ", remark=" + remark
				+ ", version=" + version
				+ ", versionOld=" + versionOld
				+ ", filePath=" + filePath
				+ ", mainFile=" + mainFile
				+ ", scriptClassName=" + scriptClassName
				+ ", status=" + status
				+ ", params=" + params
				+ ", createAccount=" + createAccount
				+ ", createTime=" + createTime
				+ ", createUid=" + createUid
				+ "]";
	}
}
