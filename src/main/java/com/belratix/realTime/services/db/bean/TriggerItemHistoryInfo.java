/*
 * Mutable holder for one trigger-history record: an integer id plus string triggerId,
 * triggerDateTime, monitorId, type and lastCond. Each is read and written through a plain getter
 * and setter, with no checks or conversion.
 */
package com.belratix.realTime.services.db.bean;

/**
 * 触发项时间表
 */
public class TriggerItemHistoryInfo {
	private int id;
	/**
	 * 配置ID：节点ID
	 */
	private String triggerId;
	/**
	 * 触发时间
	 */
	private String triggerDateTime;
	/**
	 * 监控ID：指标ID/messageID/time
	 */
	private String monitorId;
	
	/**
	 * type and lastCond accept any string; no fixed set of values is enforced here.
	 */
	private String type;
	private String lastCond;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTriggerId() {
		return triggerId;
	}
	public void setTriggerId(String triggerId) {
		this.triggerId = triggerId;
	}
	public String getTriggerDateTime() {
		// Returned as the same text that was set; the class does no date parsing or format check.
		return triggerDateTime;
	}
	public void setTriggerDateTime(String triggerDateTime) {
		this.triggerDateTime = triggerDateTime;
	}
	public String getMonitorId() {
		return monitorId;
	}
	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getLastCond() {
		return lastCond;
	}
	public void setLastCond(String lastCond) {
		this.lastCond = lastCond;
	}
	@Override
	public String toString() {
		// Lists all six fields, id included, in declaration order.
		return "TriggerItemHistoryInfo [id=" + id + ", triggerId="
				+ triggerId + ", triggerDateTime=" + triggerDateTime
				+ ", monitorId=" + monitorId + ", type=" + type
				+ ", lastCond=" + lastCond + "]";
	}
}
