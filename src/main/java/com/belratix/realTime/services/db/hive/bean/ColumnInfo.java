/*
 * Mutable holder for one table column's id, name and type, filled through setters; id reads 0 and
 * the strings null until set, and type is not checked against any list.
 */
package com.belratix.realTime.services.db.hive.bean;

/**
 * Column of a Hive table.
 */
public class ColumnInfo {

	private int id;
	private String name;
	private String type;

	public ColumnInfo() {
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "ColumnInfo [id=" + id + ", name=" + name + ", type=" + type + "]";
	}
}
