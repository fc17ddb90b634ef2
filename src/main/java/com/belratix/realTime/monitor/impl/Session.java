/*
 * Holds one monitored node connected to the monitor server: the handler context used to reach it,
 * its remote address, an operating id, and the node type, process id, status and health text from
 * its latest heartbeat. All of it is plain mutable state with no synchronization.
 */
package com.belratix.realTime.monitor.impl;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;

/**
 * A monitored node connected to the monitor server, with the state its last heartbeat reported.
 */
public class Session {

	private ChannelHandlerContext ctx;

	private InetSocketAddress remoteAddress;

	/**
	 * 用于操作该客户端的session id
	 */
	private long sessionId;

	private String nodeType;

	private String pid;

	private String status;

	/**
	 * 健康信息
	 */
	private String detail;

	public Session() {
	}

	/**
	 * Leaves sessionId at 0 and the heartbeat fields null until they are set.
	 */
	public Session(ChannelHandlerContext ctx, InetSocketAddress remoteAddress) {
		this.ctx = ctx;
		this.remoteAddress = remoteAddress;
	}

	public ChannelHandlerContext getCtx() {
		return ctx;
	}

	public void setCtx(ChannelHandlerContext ctx) {
		this.ctx = ctx;
	}

	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(InetSocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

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

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	/**
	 * Prints the id, the address and the reported state, but not ctx.
	 */
	@Override
	public String toString() {
		return "Session [sessionId=" + sessionId + ", remoteAddress=" + remoteAddress + ", nodeType=" + nodeType + ", pid=" + pid + ", status=" + status + ", detail="
				+ detail + "]";
	}

}
