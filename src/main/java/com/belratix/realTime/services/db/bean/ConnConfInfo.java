/*
 * Holds one connection configuration as a mutable bean. The JSON text sits in conf and a parsed
 * form in confMap. The two are separate fields that the bean never syncs.
 */
package com.belratix.realTime.services.db.bean;

import java.util.Map;

/**
 * Connection configuration (t_connConf): conf is JSON text, confMap its parsed form.
 */
public class ConnConfInfo {

	private int id;
	private String type;
	private String name;
	/**
	 * Setting conf does not rebuild confMap, and setting confMap does not rewrite conf; whoever
	 * changes one must update the other.
	 */
	private String conf;
	private Map confMap;
	private String createUid;
	private String createUsername;
	private String createTime;

	public ConnConfInfo() {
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
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getConf() {
		return conf;
	}
	public void setConf(String conf) {
		this.conf = conf;
	}
	/**
	 * Returns the same raw, untyped Map object, so changes a caller makes to it show up in the
	 * bean.
	 */
	public Map getConfMap() {
		return confMap;
	}
	public void setConfMap(Map confMap) {
		this.confMap = confMap;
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

	/** confMap is left out: it holds the decrypted password. */
	@Override
	public String toString() {
		return "ConnConfInfo ["
				+ "id=" + id
				+ ", type=" + type
				+ ", name=" + name
				+ ", conf=" + conf
				+ ", createUid=" + createUid
				+ ", createUsername=" + createUsername
				+ ", createTime=" + createTime
				+ "]";
	}
}
