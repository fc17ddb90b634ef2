/*
 * Holds one key/value entry tied to a datasource id. It can be built empty and filled by setters,
 * or filled at once by the five-argument constructor, and no accessor checks or trims its input.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Entry of a per-datasource key/value mapping (t_keyvalue).
 */
public class KeyValueInfo {

	private int id;
	private String key;
	private String value;
	private int dsId;
	private int createUid;

	public KeyValueInfo() {
	}

	/**
	 * Arguments go in the order id, key, value, dsId, createUid; because key and value are both
	 * Strings, swapping them still compiles.
	 */
	public KeyValueInfo(int id, String key, String value, int dsId, int createUid) {
		this.id = id;
		this.key = key;
		this.value = value;
		this.dsId = dsId;
		this.createUid = createUid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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
		return "KeyValueInfo [id=" + id + ", key=" + key + ", value=" + value + ", dsId=" + dsId + ", createUid=" + createUid + "]";
	}
}
