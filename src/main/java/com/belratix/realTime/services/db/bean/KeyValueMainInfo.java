/*
 * Holds one dictionary header: an int id, the field name that its items repeat in their own field
 * property, a datasource id and a creator id. All have plain accessors, and the ints read 0 until
 * set.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Header of a key/value dictionary (t_keyvalueMain).
 */
public class KeyValueMainInfo {

	private int id;
	private String field;
	private int dsId;
	private int createUid;

	public KeyValueMainInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public int getDsId() {
		return dsId;
	}

	public void setDsId(int dsId) {
		this.dsId = dsId;
	}

	public int getCreateUid() {
		return createUid;
	}

	public void setCreateUid(int createUid) {
		this.createUid = createUid;
	}

	@Override
	public String toString() {
		return "KeyValueMainInfo [id=" + id + ", field=" + field + ", dsId=" + dsId + ", createUid=" + createUid + "]";
	}
}
