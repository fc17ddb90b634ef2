package com.belratix.realTime.services.db.bean.sys;

/**
 * A row of t_group: a user group with its HDFS space quota (total in unit, e.g. GB).
 */
public class GroupInfo {

	private int id;
	private String name;
	private int total;
	private String unit;

	public GroupInfo() {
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

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	public String toString() {
		return "GroupInfo [id=" + id + ", name=" + name + ", total=" + total + ", unit=" + unit + "]";
	}

}
