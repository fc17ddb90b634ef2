/*
 * Holds one task group: id and creator id as ints that default to 0, plus a name and the creator's
 * user name. The user name is a separate field that nothing here derives from createUid.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Task group (t_taskGroup).
 */
public class TaskGroupInfo {

	private int id;
	private String name;
	private int createUid;
	private String createUsername;

	public TaskGroupInfo() {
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

	@Override
	public String toString() {
		return "TaskGroupInfo ["
				+ "id=" + id
				+ ", name=" + name
				+ ", createUid=" + createUid
				+ ", createUsername=" + createUsername
				+ "]";
	}
}
