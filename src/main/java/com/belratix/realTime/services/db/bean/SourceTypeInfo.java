/*
 * Holds one source type: an int id and creator id that read 0 until set, a display name, the
 * sourceType value itself, and a create time kept as text, all through plain accessors.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Source type (t_sourceType).
 */
public class SourceTypeInfo {

	private int id;
	private String name;
	private String sourceType;
	private int createUid;
	/**
	 * createtime is spelled with a lower-case t, so its accessors are getCreatetime and
	 * setCreatetime, unlike getCreateTime in several other beans here.
	 */
	private String createtime;

	public SourceTypeInfo() {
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
	public String getSourceType() {
		return sourceType;
	}
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	public int getCreateUid() {
		return createUid;
	}
	public void setCreateUid(int createUid) {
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
		return "SourceTypeInfo ["
				+ "id=" + id
				+ ", name=" + name
				+ ", sourceType=" + sourceType
				+ ", createUid=" + createUid
				+ ", createtime=" + createtime
				+ "]";
	}
}
