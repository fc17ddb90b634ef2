package com.belratix.realTime.monitor.msg;

import java.io.Serializable;

/**
 * 心跳msg: the server asks, the monitored node fills in its state and sends it back.
 */
public class MonitorMsg extends HeadMsg implements Serializable {

	private static final long serialVersionUID = 1L;
	private String nodeType;//监控对象类型
	private String pid;//进程号
	private String status;//已启动 / 已停止
	private String healthyInfo;//健康信息

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getHealthyInfo() {
		return healthyInfo;
	}

	public void setHealthyInfo(String healthyInfo) {
		this.healthyInfo = healthyInfo;
	}

	@Override
	public String toString() {
		return "MonitorMsg [nodeType=" + nodeType + ", pid=" + pid + ", status=" + status + ", healthyInfo=" + healthyInfo + "]";
	}

}
