/*
 * Carries the run state of either a whole flow or one component within it; both levels use this
 * one class, and a flow can hold its components as FlowStatusInfo objects in flowCompList. Times
 * are kept as strings, and the underscore-prefixed fields hold display values for the status page
 * that nothing here computes from the other fields. The flow_status_* constants name the strings
 * that status may carry.
 */
package com.belratix.realTime.services.db.bean;

import java.util.List;

/**
 * 工作流实时状态信息
 *
 */
public class FlowStatusInfo {

    /**
     * The int ids default to 0 when unset, so 0 means either no value or a real id of zero.
     */
    private int flowId;                    // 项目流程ID
    private String flowName;                    // 项目流程名称
    private int projectId;                // 项目ID
    private String projectName;                // 项目名称

    private int flowCompId;				// 项目流程组件id
    private String flowCompName;		// 项目流程组件名称

    private String period;				// 组件计划执行时间
    private String status;				// 组件或流程自身执行状态
    /**
     * periodStatus is held apart from status, so a component can carry its own result and a
     * concurrent-scheduling state at once.
     */
    private String periodStatus;        // 并发调度状态

    /**
     * returnCode is a primitive int, so an instance never given a code reports 0, the same as an
     * explicit code of 0.
     */
    private int returnCode;				// 返回码
    private String runTime;				// 组件开始运行时间
    private String stopTime;			// 运行结束时间
    private String runTimeMin;			// 组件历史执行中最小开始运行时间
    private String stopTimeMax;			// 运行历史执行中最大结束运行时间

    private String log;					// 日志

    private String realLog;					// 真实日志

    private int nodeId;					// 节点ID
    private String nodeInfo;

    private String nodeIp;



    private String createUid;//创建者
    private String createAccount;//创建者账号

    /**
     * historyFlag is a string, not a boolean, so callers compare its text.
     */
    private String historyFlag;//是否是历史数据

    /**
     * online and offline form a pair of their own, separate from the run-state values that follow.
     */
    public static final String flow_status_online = "online";
    public static final String flow_status_offline = "offline";

    public static final String flow_status_wait = "wait";					//状态==等待（wait）
    public static final String flow_status_success = "success";				//状态==成功（success）
    public static final String flow_status_running = "running";				//状态==运行（running）
    public static final String flow_status_failed = "failed";				//状态==失败（failed）
    public static final String flow_status_canceling = "canceling";			//状态==停止中（canceling）

    // 实时状态页所需要的一些附加属性
    private int _flowCompListSize;		// 流程中组件列表长度
    /**
     * _overSize and _progressBar are set by callers; nothing here checks that _progressBar stays
     * within 0 to 100 or that _overSize is at most _flowCompListSize.
     */
    private int _overSize;				// 进度条前部分所占数量
    private int _progressBar;			// 进度条完成百分比

    private String periodType;
    private String cron;

	//临时变量
	private String _costTime;
    /**
     * Returns the stored list itself, not a copy; the field is null until setFlowCompList is
     * called, since it has no empty default.
     */
    public List<FlowStatusInfo> getFlowCompList() {
        return flowCompList;
    }
    public void setFlowCompList(List<FlowStatusInfo> flowCompList) {
        this.flowCompList = flowCompList;
    }
    /**
     * Declared after its accessors; it holds child FlowStatusInfo entries, so a flow-level object
     * nests its components one level down.
     */
    private List<FlowStatusInfo> flowCompList;


    public int getFlowId() {
        return flowId;
    }
    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }
    public String getFlowName() {
        return flowName;
    }
    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }
    public int getProjectId() {
        return projectId;
    }
    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }
    public String getProjectName() {
        return projectName;
    }
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
    public int getFlowCompId() {
        return flowCompId;
    }
    public void setFlowCompId(int flowCompId) {
        this.flowCompId = flowCompId;
    }
    public String getFlowCompName() {
        return flowCompName;
    }
    public void setFlowCompName(String flowCompName) {
        this.flowCompName = flowCompName;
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
    public String getPeriodStatus() {
        return periodStatus;
    }
    public void setPeriodStatus(String periodStatus) {
        this.periodStatus = periodStatus;
    }
    public int getReturnCode() {
        return returnCode;
    }
    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }
    public String getRunTime() {
        return runTime;
    }
    public void setRunTime(String runTime) {
        this.runTime = runTime;
    }
    public String getStopTime() {
        return stopTime;
    }
    public void setStopTime(String stopTime) {
        this.stopTime = stopTime;
    }
	public String getRunTimeMin() {
		return runTimeMin;
	}
	public void setRunTimeMin(String runTimeMin) {
		this.runTimeMin = runTimeMin;
	}
	public String getStopTimeMax() {
		return stopTimeMax;
	}
	public void setStopTimeMax(String stopTimeMax) {
		this.stopTimeMax = stopTimeMax;
	}
	public int getNodeId() {
        return nodeId;
    }
    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }
	public String getNodeIp() {
		return nodeIp;
	}
	public void setNodeIp(String nodeIp) {
		this.nodeIp = nodeIp;
	}
	public String getNodeInfo() {
        return nodeInfo;
    }
    public void setNodeInfo(String nodeInfo) {
        this.nodeInfo = nodeInfo;
    }
    /**
     * _flowCompListSize is not derived from flowCompList; setting the list leaves it unchanged, so
     * callers keep the two in step.
     */
    public int get_flowCompListSize() {
        return _flowCompListSize;
    }
    public void set_flowCompListSize(int _flowCompListSize) {
        this._flowCompListSize = _flowCompListSize;
    }
    public int get_overSize() {
        return _overSize;
    }
    public void set_overSize(int _overSize) {
        this._overSize = _overSize;
    }
    public int get_progressBar() {
        return _progressBar;
    }
    public void set_progressBar(int _progressBar) {
        this._progressBar = _progressBar;
    }
    public String getLog() {
        return log;
    }
    public void setLog(String log) {
        this.log = log;
    }
    public String getRealLog() {
        return realLog;
    }
    public void setRealLog(String realLog) {
        this.realLog = realLog;
    }
    public String getCreateUid() {
        return createUid;
    }
    public void setCreateUid(String createUid) {
        this.createUid = createUid;
    }
    public String getPeriodType() {
        return periodType;
    }
    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }
    public String getCron() {
        return cron;
    }
    public void setCron(String cron) {
        this.cron = cron;
    }

	public String get_costTime() {
		return _costTime;
	}
	public void set_costTime(String _costTime) {
		this._costTime = _costTime;
	}

    public String getHistoryFlag() {
        return historyFlag;
    }

    public void setHistoryFlag(String historyFlag) {
        this.historyFlag = historyFlag;
    }

    public String getCreateAccount() {
        return createAccount;
    }

    public void setCreateAccount(String createAccount) {
        this.createAccount = createAccount;
    }

    @Override
    public String toString() {
        // Prints only part of the state: ids, period, status, return code, run and stop times,
        // log, createAccount and historyFlag. Names, node, progress fields and flowCompList are
        // left out, so nested components never show, while log is printed in full and can make the
        // text long.
        return "FlowStatusInfo [flowId=" + flowId + ", flowCompId="+ flowCompId + ", period=" + period
                + ", status=" + status + ", returnCode=" + returnCode + ", runTime="
                + runTime + ", stopTime=" + stopTime + ", log=" + log + ", createAccount=" + createAccount + ", historyFlag=" + historyFlag +"]";
    }

}
