/*
 * Carries one path grant as an int id plus five String properties, read and written only through
 * the plain accessors below. Nothing is validated or normalised, and a fresh instance has id 0 and
 * null strings until its setters run.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Grant of an HDFS path to a table or account (t_hdfsPrivilege).
 */
public class HdfsPrivilegeInfo {

	/**
	 * id is a primitive int, so a never-set id reads as 0 rather than null, and this field alone
	 * cannot tell it apart from a stored 0.
	 */
	private int id;
	private String connType;
	private String tableName;
	private String type;
	private String path;
	private String createAccount;

	public HdfsPrivilegeInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getConnType() {
		return connType;
	}

	public void setConnType(String connType) {
		this.connType = connType;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCreateAccount() {
		return createAccount;
	}

	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	@Override
	public String toString() {
		return "HdfsPrivilegeInfo [id=" + id + ", connType=" + connType + ", tableName=" + tableName + ", type=" + type + ", path=" + path + ", createAccount=" + createAccount + "]";
	}
}
