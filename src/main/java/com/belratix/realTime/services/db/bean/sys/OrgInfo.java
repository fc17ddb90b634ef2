/*
 * Mutable holder for one organisation node, linked to its parent through pid and filled through
 * setters with no validation. The int fields id, pid and nodeId read 0 until set, and the strings
 * start as null. fullName is stored, not computed, so nothing here keeps it in step with name or
 * with the parent.
 */
package com.belratix.realTime.services.db.bean.sys;

/**
 * A row of t_org: an organisation tree node. fullName is the parent's fullName + "/" + name;
 * nodeId is the t_node bound to the organisation (0 = none).
 */
public class OrgInfo {

	private int id;
	/**
	 * Holds the parent's id; this class does not check that such a row exists.
	 */
	private int pid;
	private String name;
	private String fullName;
	private int nodeId;
	private String createAccount;
	private String updateAccount;

	public OrgInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return fullName;
	}

	/**
	 * Setting name does not change this value, so callers must update both.
	 */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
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

	@Override
	public String toString() {
		return "OrgInfo [id=" + id + ", pid=" + pid + ", name=" + name + ", fullName=" + fullName + ", nodeId="
				+ nodeId + ", createAccount=" + createAccount + ", updateAccount=" + updateAccount + "]";
	}

}
