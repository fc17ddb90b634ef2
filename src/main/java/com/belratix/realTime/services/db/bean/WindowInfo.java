/*
 * Mutable holder for one window record: an integer id plus string analyticsID, dsid, type, name,
 * windowLength and windowInterval, exposed through plain getters and setters. It has no toString
 * override.
 */
package com.belratix.realTime.services.db.bean;

public class WindowInfo {
	
	private int id;
	
	/**
	 * A String here, while StageInfo keeps analytics_id as an int, so code linking the two must
	 * convert.
	 */
	private String analyticsID;
	private String dsid;
	private String type;
	private String name;
	/**
	 * windowLength and windowInterval are stored as text with no unit or numeric check.
	 */
	private String windowLength;
	private String windowInterval;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAnalyticsID() {
		return analyticsID;
	}

	public void setAnalyticsID(String analyticsID) {
		this.analyticsID = analyticsID;
	}

	public String getDsid() {
		return dsid;
	}

	public void setDsid(String dsid) {
		this.dsid = dsid;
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

	public String getWindowLength() {
		return windowLength;
	}

	public void setWindowLength(String windowLength) {
		this.windowLength = windowLength;
	}

	public String getWindowInterval() {
		return windowInterval;
	}

	public void setWindowInterval(String windowInterval) {
		this.windowInterval = windowInterval;
	}
	
}
