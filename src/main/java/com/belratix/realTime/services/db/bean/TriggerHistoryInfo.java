/*
 * Holds one firing: its own id, the int id of the trigger that fired, and the fire time as a
 * String that is not parsed here.
 */
package com.belratix.realTime.services.db.bean;

/**
 * One firing of a trigger: a row of t_triggerHistory.
 */
public class TriggerHistoryInfo {
	private int id;
	private int triggerId; // t_trigger.id
	/**
	 * TriggerInfo carries the latest of these times in its own triggerDateTime field.
	 */
	private String triggerDateTime;

	public TriggerHistoryInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTriggerId() {
		return triggerId;
	}

	public void setTriggerId(int triggerId) {
		this.triggerId = triggerId;
	}

	public String getTriggerDateTime() {
		return triggerDateTime;
	}

	public void setTriggerDateTime(String triggerDateTime) {
		this.triggerDateTime = triggerDateTime;
	}

	@Override
	public String toString() {
		return "TriggerHistoryInfo [id=" + id
				+ ", triggerId=" + triggerId
				+ ", triggerDateTime=" + triggerDateTime + "]";
	}
}
