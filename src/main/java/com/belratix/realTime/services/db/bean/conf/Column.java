/*
 * Mutable description of one column of a parse rule: a name, description, type, optional date
 * format and a link id, with isTime marking the time column. It is built either empty or through
 * the four-argument constructor, and the other fields are set afterwards through setters.
 */
package com.belratix.realTime.services.db.bean.conf;

/**
 * One column of a parse rule (RuleConf.columns), stored as JSON;
 * isTime marks the time column.
 */
public class Column {

	private int id;
	private boolean isTime;
	private String name;
	private String desc;
	private String type;
	private String dateFormat;
	/**
	 * Reads 0 when not set; nothing here checks that the referenced row exists.
	 */
	private int kvMainId;//t_keyvalueMain.id

	public Column() {
	}

	/**
	 * Leaves id, dateFormat and kvMainId at 0 or null, so a caller that needs them must set them
	 * afterwards.
	 */
	public Column(boolean isTime, String name, String desc, String type) {
		this.isTime = isTime;
		this.name = name;
		this.desc = desc;
		this.type = type;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * Named getIsTime rather than isTime so that Java Beans introspection sees a property called
	 * isTime, the same name the setter setIsTime gives.
	 */
	public boolean getIsTime() {
		return isTime;
	}
	public void setIsTime(boolean isTime) {
		this.isTime = isTime;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDateFormat() {
		return dateFormat;
	}
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	public int getKvMainId() {
		return kvMainId;
	}
	public void setKvMainId(int kvMainId) {
		this.kvMainId = kvMainId;
	}

	@Override
	public String toString() {
		return "Column ["
				+ "id=" + id
				+ ", isTime=" + isTime
				+ ", name=" + name
				+ ", desc=" + desc
				+ ", type=" + type
				+ ", dateFormat=" + dateFormat
				+ ", kvMainId=" + kvMainId
				+ "]";
	}
}
