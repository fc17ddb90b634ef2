/*
 * Mutable holder that pairs a node, held both as an integer nodeId and as a Node2 object, with a
 * flow id, a component of that flow, period, offset and length strings, and an api flag. The
 * setters store values as given and do not keep nodeId and node consistent with each other.
 */
package com.belratix.realTime.services.db.bean.api;

import com.belratix.realTime.services.socket.node2.Node2;

public class CheckLogInfo {

	private int nodeId; // 节点ID
	private Node2 node; // 节点
	private String flowId; // 原始数据流ID
	private String flowCompId;// 原始数据流ID下的某个component
	/**
	 * period, offset and length are Strings, so no numeric range is enforced here.
	 */
	private String period; // 周期
	private String offset; // 偏移量
	private String length; // 长度
	/**
	 * Reads false until setApi(true) is called.
	 */
	private boolean api;
	
	public int getNodeId() {
		return nodeId;
	}
	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}
	public String getFlowCompId() {
		return flowCompId;
	}
	public void setFlowCompId(String flowCompId) {
		this.flowCompId = flowCompId;
	}
	public String getFlowId() {
		return flowId;
	}
	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}
	public String getOffset() {
		return offset;
	}
	public void setOffset(String offset) {
		this.offset = offset;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public String getLength() {
		return length;
	}
	public void setLength(String length) {
		this.length = length;
	}
	public boolean isApi() {
		return api;
	}
	public void setApi(boolean api) {
		this.api = api;
	}
	public Node2 getNode() {
		return node;
	}
	public void setNode(Node2 node) {
		this.node = node;
	}
	
	
}
