/*
 * Holds one saved query row. The query text is an opaque String passed through the accessors
 * unchanged, while id and createUid are primitive ints that read 0 until set.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Saved dashboard query: a row of t_kbnQuery.
 */
public class KbnQueryInfo {
	private int id;
	private String name;
	private String query;
	private int createUid;
	private String createTime;

	public KbnQueryInfo() {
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

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public int getCreateUid() {
		return createUid;
	}

	public void setCreateUid(int createUid) {
		this.createUid = createUid;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	@Override
	public String toString() {
		// The full query text is included, so a long query makes this string long too.
		return "KbnQueryInfo [id=" + id
				+ ", name=" + name
				+ ", query=" + query
				+ ", createUid=" + createUid
				+ ", createTime=" + createTime + "]";
	}
}
