/*
 * Holds one share as eleven properties. resources and shareUsers each pack several names into one
 * comma-separated String. shareType decides whether shareUsers or orgId applies, but nothing here
 * enforces that pairing. orgName sits beside orgId and is only filled when a caller sets it.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Share of an ES index, HDFS dir or HBase table with users or an organisation: a row of t_share.
 */
public class ShareInfo {
	private int id;
	private String type; // hbase|es|hdfs
	/**
	 * Kept as one String rather than a list; for example, a,b holds two names, and separating them
	 * is left to the reader.
	 */
	private String resources; // comma separated resource names
	private String esType;
	private String shareType; // shareToUsers|shareToOrg
	private String shareUsers; // comma separated accounts
	/**
	 * orgId is an int, so a share to users with no organisation reads 0 rather than null.
	 */
	private int orgId;
	private String orgName; // not a column
	/**
	 * setStatus accepts any String and status is compared as text, so Y in upper case is not equal
	 * to y under String.equals.
	 */
	private String status; // "y" = active
	private String createUid;
	private String createtime;

	public ShareInfo() {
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

	public String getResources() {
		return resources;
	}

	public void setResources(String resources) {
		this.resources = resources;
	}

	public String getEsType() {
		return esType;
	}

	public void setEsType(String esType) {
		this.esType = esType;
	}

	public String getShareType() {
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

	public String getShareUsers() {
		return shareUsers;
	}

	public void setShareUsers(String shareUsers) {
		this.shareUsers = shareUsers;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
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

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	@Override
	public String toString() {
		return "ShareInfo [id=" + id
				+ ", type=" + type
				+ ", resources=" + resources
				+ ", esType=" + esType
				+ ", shareType=" + shareType
				+ ", shareUsers=" + shareUsers
				+ ", orgId=" + orgId
				+ ", orgName=" + orgName
				+ ", status=" + status
				+ ", createUid=" + createUid
				+ ", createtime=" + createtime + "]";
	}
}
