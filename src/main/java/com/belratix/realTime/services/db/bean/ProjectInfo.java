/*
 * Holds one project row: an int id, plus a String name, creator id, creator user name and create
 * time. The accessors are plain, and nothing is derived or checked.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Project (t_project): groups flows and analytics of one user.
 */
public class ProjectInfo {

	private int id;
	private String name;
	/**
	 * createUid is a String here, while TaskGroupInfo and others in this package use an int, so
	 * matching projects to those records needs a conversion.
	 */
	private String createUid;
	private String createUsername;
	private String createTime;

	public ProjectInfo() {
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

	@Override
	public String toString() {
		return "ProjectInfo ["
				+ "id=" + id
				+ ", name=" + name
				+ ", createUid=" + createUid
				+ ", createUsername=" + createUsername
				+ ", createTime=" + createTime
				+ "]";
	}
}
