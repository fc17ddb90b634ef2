/*
 * Holds one chart definition as a mutable bean. Every stored value is a String except the int id,
 * which reads 0 until set. ds_fields is the one structured member: a fastjson JSONArray kept by
 * reference. Nothing is validated, so chartType, rangeType and the start and stop times are
 * accepted as any text.
 */
package com.belratix.realTime.services.db.bean;

import com.alibaba.fastjson.JSONArray;

/**
 * Chart definition (t_chart); ds_fields holds the columns offered by the chart wizard and is not stored.
 */
public class ChartInfo {

	private int id;
	private String name;
	private String chartType;
	private String groupFields;
	private String quota;
	private String quotaFunc;
	private String sql;
	private String connType;
	private String rangeType;
	/**
	 * startTime and stopTime are unparsed strings, so any ordering between them is left to the
	 * code that fills them.
	 */
	private String startTime;
	private String stopTime;
	private String dsId;
	private String createUid;
	private String createUsername;
	/**
	 * getDs_fields returns this same array object, so a caller that changes it changes the bean as
	 * well.
	 */
	private JSONArray ds_fields;

	public ChartInfo() {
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

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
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

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getConnType() {
		return connType;
	}

	public void setConnType(String connType) {
		this.connType = connType;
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

	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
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

	public JSONArray getDs_fields() {
		return ds_fields;
	}

	public void setDs_fields(JSONArray ds_fields) {
		this.ds_fields = ds_fields;
	}

	@Override
	public String toString() {
		// ds_fields is printed through JSONArray's own toString, so the whole field list appears
		// as JSON text inside this output.
		return "ChartInfo [id=" + id + ", name=" + name + ", chartType=" + chartType + ", groupFields=" + groupFields + ", quota=" + quota + ", quotaFunc=" + quotaFunc + ", sql=" + sql + ", connType=" + connType + ", rangeType=" + rangeType + ", startTime=" + startTime + ", stopTime=" + stopTime + ", dsId=" + dsId + ", createUid=" + createUid + ", createUsername=" + createUsername + ", ds_fields=" + ds_fields + "]";
	}
}
