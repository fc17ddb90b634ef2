/*
 * Holds one server's name, host, SSH password and port, communication port and status, with an
 * optional linked NodeInfo. equals2 compares connection settings rather than identity.
 */
package com.belratix.realTime.services.db.bean;

/**
 * 服务器实体
 *
 */
public class ServerInfo {
	private int id;
	private String name;
	private String host;
	private String rootPwd;
	/**
	 * sshdPort is kept as a string while communicatePort is an int, so equals2 compares them
	 * differently.
	 */
	private String sshdPort;
	private String status;
	private int communicatePort	;//通信端口号
	private NodeInfo node;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getRootPwd() {
		return rootPwd;
	}
	public void setRootPwd(String rootPwd) {
		this.rootPwd = rootPwd;
	}
	public String getSshdPort() {
		return sshdPort;
	}
	public void setSshdPort(String sshdPort) {
		this.sshdPort = sshdPort;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Values for status.
	 */
	public static String status_add = "add";
	public static String status_success = "success";
	public int getCommunicatePort() {
		return communicatePort;
	}
	public void setCommunicatePort(int communicatePort) {
		this.communicatePort = communicatePort;
	}
	public NodeInfo getNode() {
		return node;
	}
	public void setNode(NodeInfo node) {
		this.node = node;
	}

	/**
	 * 判断 host rootPwd sshdPort communicatePort是否相等
	 * @param obj
	 * @return
	 */
	public boolean equals2(ServerInfo obj) {
		// True only when host, rootPwd and sshdPort match by equals and communicatePort matches by
		// ==; id, name, status and node are ignored. obj's host, rootPwd and sshdPort must be
		// non-null, since equals is called on them.
		if(obj.getHost().equals(this.host) &&
				obj.getRootPwd().equals(this.rootPwd) &&
				obj.getSshdPort().equals(this.sshdPort) &&
				obj.getCommunicatePort() == this.communicatePort){
			return true;
		}else{
			return false;
		}
	}
	@Override
	public String toString() {
		// Always prints "******" for rootPwd, even when it is null, unlike NodeInfo.toString.
		return "ServerInfo [id=" + id + ", name=" + name + ", host=" + host + ", rootPwd=******" + ", sshdPort=" + sshdPort + ", status=" + status
				+ ", communicatePort=" + communicatePort + "]";
	}

}
