/*
 * Mutable holder for four integer counts, dsCount, anaCount, taskCount and dashbordCount, each
 * with a plain getter and setter; each count starts at 0 and no range is checked.
 */
package com.belratix.realTime.services.db.bean.stat;

public class StatInfo {

	private int dsCount;
	private int anaCount;
	private int taskCount;
	private int dashbordCount;
	
	public int getDsCount() {
		return dsCount;
	}
	public void setDsCount(int dsCount) {
		this.dsCount = dsCount;
	}
	public int getAnaCount() {
		return anaCount;
	}
	public void setAnaCount(int anaCount) {
		this.anaCount = anaCount;
	}
	public int getTaskCount() {
		return taskCount;
	}
	public void setTaskCount(int taskCount) {
		this.taskCount = taskCount;
	}
	public int getDashbordCount() {
		return dashbordCount;
	}
	public void setDashbordCount(int dashbordCount) {
		this.dashbordCount = dashbordCount;
	}
	
}
