/*
 * Holds one directory-listing entry as eight String properties, each with a plain getter and
 * setter and no checks. The no-argument constructor leaves every field null, so a caller fills the
 * entry through setters before it is read or printed by toString.
 */
package com.belratix.realTime.services.db.bean;

/**
 * One entry of an HDFS directory listing.
 */
public class HdfsInfo {

	/**
	 * Every property is kept as text, size and date included, so nothing here parses values or
	 * converts units, and the caller decides the format.
	 */
	private String name;
	private String type;
	private String size;
	private String user;
	private String group;
	private String privilege;
	private String createdate;
	private String option;

	public HdfsInfo() {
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

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getPrivilege() {
		return privilege;
	}

	public void setPrivilege(String privilege) {
		this.privilege = privilege;
	}

	public String getCreatedate() {
		return createdate;
	}

	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	@Override
	public String toString() {
		// String concatenation prints unset fields as the word null; for example, an entry with
		// only name set to x gives name=x and seven fields reading null.
		return "HdfsInfo [name=" + name + ", type=" + type + ", size=" + size + ", user=" + user + ", group=" + group + ", privilege=" + privilege + ", createdate=" + createdate + ", option=" + option + "]";
	}
}
