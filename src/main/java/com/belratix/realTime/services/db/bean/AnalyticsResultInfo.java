/*
 * Holds one t_analyticsResult row as a mutable bean of thirteen fields with a no-argument
 * constructor. Only id and anaId are ints and read 0 until set. Every other field is a String that
 * stays null until set, timings included, so no time arithmetic happens here.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Result of one statement of an analysis job (t_analyticsResult).
 */
public class AnalyticsResultInfo {

	private String jobId;
	private int id;
	private int anaId;
	private String sql;
	private String log;
	private String resultFmt;
	private String result;
	/**
	 * submitTime, startTime, endTime and execTime are plain strings with no enforced format, and
	 * execTime is not computed from startTime and endTime here.
	 */
	private String submitTime;
	private String startTime;
	private String endTime;
	private String execTime;
	private String status;
	private String jobType;

	public AnalyticsResultInfo() {
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAnaId() {
		return anaId;
	}

	public void setAnaId(int anaId) {
		this.anaId = anaId;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getResultFmt() {
		return resultFmt;
	}

	public void setResultFmt(String resultFmt) {
		this.resultFmt = resultFmt;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getExecTime() {
		return execTime;
	}

	public void setExecTime(String execTime) {
		this.execTime = execTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	@Override
	public String toString() {
		// Prints sql, log and result in full, so this text can grow as large as the stored output.
		return "AnalyticsResultInfo [jobId=" + jobId + ", id=" + id + ", anaId=" + anaId + ", sql=" + sql + ", log=" + log + ", resultFmt=" + resultFmt + ", result=" + result + ", submitTime=" + submitTime + ", startTime=" + startTime + ", endTime=" + endTime + ", execTime=" + execTime + ", status=" + status + ", jobType=" + jobType + "]";
	}
}
