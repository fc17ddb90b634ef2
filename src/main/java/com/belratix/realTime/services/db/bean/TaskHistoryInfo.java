/*
 * Holds one run record with no id of its own. task_id points at the task, and the rest (period,
 * status, start and stop times, output position and log text) is kept as Strings for the caller to
 * format.
 */
package com.belratix.realTime.services.db.bean;

/**
 * One run of a task (t_run_info).
 */
public class TaskHistoryInfo {

	/**
	 * Named with an underscore, so the accessors are getTask_id and setTask_id, and anything
	 * mapping by property name must use that same spelling.
	 */
	private int task_id;
	private String period;
	private String status;
	private String starttime;
	private String stoptime;
	private String outputPathPos;
	/**
	 * logInfo holds the whole log as one String, and toString prints it in full, so a long log
	 * makes that output long.
	 */
	private String logInfo;

	public TaskHistoryInfo() {
	}

	public int getTask_id() {
		return task_id;
	}
	public void setTask_id(int task_id) {
		this.task_id = task_id;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStarttime() {
		return starttime;
	}
	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}
	public String getStoptime() {
		return stoptime;
	}
	public void setStoptime(String stoptime) {
		this.stoptime = stoptime;
	}
	public String getOutputPathPos() {
		return outputPathPos;
	}
	public void setOutputPathPos(String outputPathPos) {
		this.outputPathPos = outputPathPos;
	}
	public String getLogInfo() {
		return logInfo;
	}
	public void setLogInfo(String logInfo) {
		this.logInfo = logInfo;
	}

	@Override
	public String toString() {
		return "TaskHistoryInfo ["
				+ "task_id=" + task_id
				+ ", period=" + period
				+ ", status=" + status
				+ ", starttime=" + starttime
				+ ", stoptime=" + stoptime
				+ ", outputPathPos=" + outputPathPos
				+ ", logInfo=" + logInfo
				+ "]";
	}
}
