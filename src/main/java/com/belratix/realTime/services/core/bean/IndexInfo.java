/*
 * Plain mutable holder for two int counts, running analyses and analyses with unfinished
 * configuration, each 0 until its setter runs; nothing is derived or checked here.
 */
package com.belratix.realTime.services.core.bean;

/**
 * 首页统计信息Bean
 */
public class IndexInfo {

	/**
	 * 正在运行的分析个数
	 */
	private int runningAnaCount;
	
	/**
	 * 配置未完成的分析个数
	 */
	private int notCompleteConfAnaCount;

	
	public int getRunningAnaCount() {
		return runningAnaCount;
	}

	public void setRunningAnaCount(int runningAnaCount) {
		this.runningAnaCount = runningAnaCount;
	}

	public int getNotCompleteConfAnaCount() {
		return notCompleteConfAnaCount;
	}

	public void setNotCompleteConfAnaCount(int notCompleteConfAnaCount) {
		this.notCompleteConfAnaCount = notCompleteConfAnaCount;
	}
	

}
