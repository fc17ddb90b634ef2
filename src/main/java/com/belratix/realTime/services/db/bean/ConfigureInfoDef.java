/*
 * Holds one entry of the catalogue of defaults as a mutable bean of twelve fields. Only id and
 * flag are ints, which read 0 until set. The other fields are Strings that stay null until set,
 * and toString prints all twelve.
 */
package com.belratix.realTime.services.db.bean;

/**
 * One configuration key of the catalogue of defaults (t_configuredef).
 */
public class ConfigureInfoDef {

	private int id;
	/**
	 * flag reads 0 until set, and any int is accepted.
	 */
	private int flag;
	private String folder;
	private String type;
	private String fileName;
	private String description;
	/**
	 * key, value and valueDef share names and the String type with the matching fields of
	 * ConfigureInfo.
	 */
	private String key;
	private String value;
	private String valueDef;
	private String remark;
	private String status;
	private String createUid;

	public ConfigureInfoDef() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public String getCreateUid() {
		return createUid;
	}

	public void setCreateUid(String createUid) {
		this.createUid = createUid;
	}

	@Override
	public String toString() {
		// Built by concatenation, so unset strings print as "null".
		return "ConfigureInfoDef [id=" + id + ", flag=" + flag + ", folder=" + folder + ", type=" + type + ", fileName=" + fileName + ", description=" + description + ", key=" + key + ", value=" + value + ", valueDef=" + valueDef + ", remark=" + remark + ", status=" + status + ", createUid=" + createUid + "]";
	}
}
