/*
 * Holds one tag tree node as a mutable bean with four fields, and toString prints all four.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Data category (tag tree node): a row of t_dataCategory.
 */
public class DataCategoryInfo {
	private int id;
	/**
	 * An int reads 0 until set, so a bean whose pid was never assigned counts as top level.
	 */
	private int pid; // parent id, 0 = top level
	private String name;
	private String createAccount;

	public DataCategoryInfo() {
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

	public String getCreateAccount() {
		return createAccount;
	}

	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	@Override
	public String toString() {
		return "DataCategoryInfo [id=" + id
				+ ", pid=" + pid
				+ ", name=" + name
				+ ", createAccount=" + createAccount + "]";
	}
}
