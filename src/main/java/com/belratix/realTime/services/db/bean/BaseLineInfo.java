/*
 * Holds one t_baseLine row as a mutable bean with five fields, and toString prints all five.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Dynamic baseline used by trigger strategies: a row of t_baseLine.
 */
public class BaseLineInfo {
	private int id;
	private String name;
	/**
	 * INDEX is a reserved word in SQL, which is why the column needs the quoting the trailing note
	 * refers to.
	 */
	private String index; // column `index`
	private String type;
	private String granular;

	public BaseLineInfo() {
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

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGranular() {
		return granular;
	}

	public void setGranular(String granular) {
		this.granular = granular;
	}

	@Override
	public String toString() {
		return "BaseLineInfo [id=" + id
				+ ", name=" + name
				+ ", index=" + index
				+ ", type=" + type
				+ ", granular=" + granular + "]";
	}
}
