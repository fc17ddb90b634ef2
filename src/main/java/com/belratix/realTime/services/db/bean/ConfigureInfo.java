/*
 * Holds one node configuration key as a mutable bean of thirteen fields with a no-argument
 * constructor. id, nodeId, updateCount and updateOk are ints that read 0 until set, and the other
 * fields are Strings that stay null. The bean keeps no link between its fields: setting one never
 * adjusts another.
 */
package com.belratix.realTime.services.db.bean;

/**
 * One configuration key of a node (t_configure).
 */
public class ConfigureInfo {

	private int id;
	private int nodeId;
	private String type;
	private String fileName;
	private String key;
	private String value;
	/**
	 * value and valueDef are separate strings, and setting one leaves the other untouched.
	 */
	private String valueDef;
	private String remark;
	private String status;
	private String updateFlag;
	/**
	 * updateCount and updateOk both start at 0, and nothing here keeps updateOk within
	 * updateCount.
	 */
	private int updateCount;
	private int updateOk;
	/**
	 * createUid is a String here, not an int.
	 */
	private String createUid;

	public ConfigureInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValueDef() {
		return valueDef;
	}

	public void setValueDef(String valueDef) {
		this.valueDef = valueDef;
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

	public String getUpdateFlag() {
		return updateFlag;
	}

	public void setUpdateFlag(String updateFlag) {
		this.updateFlag = updateFlag;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(int updateCount) {
		this.updateCount = updateCount;
	}

	public int getUpdateOk() {
		return updateOk;
	}

	public void setUpdateOk(int updateOk) {
		this.updateOk = updateOk;
	}

	public String getCreateUid() {
		return createUid;
	}

	public void setCreateUid(String createUid) {
		this.createUid = createUid;
	}

	@Override
	public String toString() {
		return "ConfigureInfo [id=" + id + ", nodeId=" + nodeId + ", type=" + type + ", fileName=" + fileName + ", key=" + key + ", value=" + value + ", valueDef=" + valueDef + ", remark=" + remark + ", status=" + status + ", updateFlag=" + updateFlag + ", updateCount=" + updateCount + ", updateOk=" + updateOk + ", createUid=" + createUid + "]";
	}
}
