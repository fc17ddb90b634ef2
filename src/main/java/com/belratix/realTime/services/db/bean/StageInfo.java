/*
 * Mutable holder for one stage record, with the ids it is linked to, a name, p_stageid, a SQL text
 * and field_seting. Each field has a plain getter and setter with no checks, so int fields read 0
 * and String fields read null until they are set.
 */
package com.belratix.realTime.services.db.bean;

public class StageInfo {
	
	private int id;
	private int analytics_id;
	private int window_id;
	private String name;
	private int p_stageid;
	private String sql;
	private String field_seting;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getAnalytics_id() {
		return analytics_id;
	}
	public void setAnalytics_id(int analytics_id) {
		this.analytics_id = analytics_id;
	}
	public int getWindow_id() {
		return window_id;
	}
	public void setWindow_id(int window_id) {
		this.window_id = window_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getP_stageid() {
		return p_stageid;
	}
	public void setP_stageid(int p_stageid) {
		this.p_stageid = p_stageid;
	}
	public String getSql() {
		return sql;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
	public String getField_seting() {
		return field_seting;
	}
	public void setField_seting(String field_seting) {
		this.field_seting = field_seting;
	}
	@Override
	public String toString() {
		// Prints every field in declaration order, with unset strings shown as "null".
		return "StageInfo [id=" + id + ", analytics_id=" + analytics_id
				+ ", window_id=" + window_id + ", name=" + name + ", p_stageid="
				+ p_stageid + ", sql=" + sql + ", field_seting=" + field_seting + "]";
	}
}
