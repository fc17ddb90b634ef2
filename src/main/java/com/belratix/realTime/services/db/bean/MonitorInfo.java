/*
 * Holds one monitor definition as twenty-three properties with plain accessors and no validation.
 * The time settings (rangeType, startTime, stopTime, datetimeField) are kept as text for the
 * caller to interpret. categoryName sits beside categoryId but is filled only when a caller sets
 * it, because nothing here derives one from the other.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Monitor (metric checked by triggers): a row of t_monitor.
 */
public class MonitorInfo {
	private int id;
	private String name;
	/**
	 * setType accepts any String, so only the exact lower-case values compare equal; for example,
	 * ES in upper case is not equal to es under String.equals.
	 */
	private String type; // es|hbase
	private String target; // searchCount|groupSearchCount|colmPolymery
	private String polyMethod;
	private String colName;
	private String remark;
	/**
	 * Stored verbatim and never parsed here, so malformed JSON or SQL passes through this object
	 * unchanged.
	 */
	private String cond; // ES query JSON or SQL
	private String rangeType;
	private String startTime;
	private String stopTime;
	private String datetimeField;
	/**
	 * createUid is a String here, while some other beans in this package, such as TaskGroupInfo,
	 * hold it as an int, so comparing across them needs a conversion like Integer.parseInt.
	 */
	private String createUid;
	private String createUsername;
	private String createTime;
	private String maxMin;
	/**
	 * groupFields is a single String, not a list, and any splitting into separate field names is
	 * left to the code that reads it.
	 */
	private String groupFields;
	private String quota;
	private String quotaFunc;
	private String index; // column `index`
	/**
	 * An int, so an unset category reads as 0; setting it does not fill categoryName, which needs
	 * its own setter call.
	 */
	private int categoryId; // t_dataCategory.id
	private String categoryName; // not a column
	private String time;

	public MonitorInfo() {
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

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getPolyMethod() {
		return polyMethod;
	}

	public void setPolyMethod(String polyMethod) {
		this.polyMethod = polyMethod;
	}

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCond() {
		return cond;
	}

	public void setCond(String cond) {
		this.cond = cond;
	}

	public String getRangeType() {
		return rangeType;
	}

	public void setRangeType(String rangeType) {
		this.rangeType = rangeType;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStopTime() {
		return stopTime;
	}

	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}

	public String getDatetimeField() {
		return datetimeField;
	}

	public void setDatetimeField(String datetimeField) {
		this.datetimeField = datetimeField;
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

	public String getMaxMin() {
		return maxMin;
	}

	public void setMaxMin(String maxMin) {
		this.maxMin = maxMin;
	}

	public String getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(String groupFields) {
		this.groupFields = groupFields;
	}

	public String getQuota() {
		return quota;
	}

	public void setQuota(String quota) {
		this.quota = quota;
	}

	public String getQuotaFunc() {
		return quotaFunc;
	}

	public void setQuotaFunc(String quotaFunc) {
		this.quotaFunc = quotaFunc;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String toString() {
		// Prints all twenty-three fields in declaration order, with cond in full, so a long query
		// makes the output long; unset strings appear as null.
		return "MonitorInfo [id=" + id
				+ ", name=" + name
				+ ", type=" + type
				+ ", target=" + target
				+ ", polyMethod=" + polyMethod
				+ ", colName=" + colName
				+ ", remark=" + remark
				+ ", cond=" + cond
				+ ", rangeType=" + rangeType
				+ ", startTime=" + startTime
				+ ", stopTime=" + stopTime
				+ ", datetimeField=" + datetimeField
				+ ", createUid=" + createUid
				+ ", createUsername=" + createUsername
				+ ", createTime=" + createTime
				+ ", maxMin=" + maxMin
				+ ", groupFields=" + groupFields
				+ ", quota=" + quota
				+ ", quotaFunc=" + quotaFunc
				+ ", index=" + index
				+ ", categoryId=" + categoryId
				+ ", categoryName=" + categoryName
				+ ", time=" + time + "]";
	}
}
