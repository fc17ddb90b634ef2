/*
 * Holds the outcome of a request to a node as a status code plus an optional message. The code
 * strings are defined as constants, and two factory methods build the timeout and failure
 * responses. getMsgByCode turns some codes into user-facing text. Accessors are synchronized and
 * the fields are volatile, so one instance can be shared between threads.
 */
package com.belratix.realTime.services.socket;

/**
 * 节点响应
 */
public class NodeResponse {
	
	/**
	 * status must be set first, because a null status makes the equals call throw.
	 */
	public synchronized boolean runningSuccess() {
		if(status.equals(node_running_success)) return true;
		return false;
	}

	public synchronized String getStatus() {
		return status;
	}

	public synchronized void setStatus(String status) {
		this.status = status;
	}

	public synchronized String getMessage() {
		return message;
	}

	public synchronized void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The message stays null; only the status is set.
	 */
	public static NodeResponse newTimeoutResponse() {
		NodeResponse resp = new NodeResponse();
		resp.setStatus(NodeResponse.node_resp_timeout);
		return resp;
	}

	public static NodeResponse newFailResponse() {
		NodeResponse resp = new NodeResponse();
		resp.setStatus(NodeResponse.node_running_faild);
		return resp;
	}

	/**
	 * Status codes; only six of them have text in getMsgByCode.
	 */
	public static final String node_closed = "node_closed";
	public static final String not_any_node = "not_any_node";
	public static final String node_is_delete = "node_is_delete";
	public static final String node_resp_timeout = "node_resp_timeout";
	public static final String node_send_fail = "node_send_fail";
	public static final String node_running_success = "node_running_success";
	public static final String node_running_faild = "node_running_faild";
	public static final String unknown_exception = "unknown_exception";
	
	public static final String flowId_null = "flowId_null";
	
	public static final String flowComp_Null = "flowComp_Null";

	public static final String config_Null = "config_Null";

	public static final String aggregate_Null = "aggregate_Null";

	public static final String schedule_Null = "schedule_Null";

	public static final String node_Null = "node_Null";
	
	
	
	private volatile String status;
	
	private volatile String message;
	
	/**
	 * Works from the code argument, not from this object's status. Codes with no branch, such as
	 * not_any_node or the _Null codes, return an empty string. For node_running_faild, the current
	 * message is appended, and it shows as "null" when unset.
	 */
	public String getMsgByCode(String code) {
		if(code.equals(node_running_success)) {
			return "成功!";
		} else if(code.equals(node_send_fail)) {
			return "发送请求失败！";
		} else if(code.equals(node_closed)) {
			return "与服务器失联！";
		} else if(code.equals(node_resp_timeout)) {
			return "服务器响应超时！";
		} else if(code.equals(node_running_faild)) {
			return "服务器响应失败消息！消息：" + message;
		} else if(code.equals(unknown_exception)) {
			return "操作失败！未知异常！";
		} else {
			return "";
		}
	}

	@Override
	public String toString() {
		return "NodeResponse [status=" + status + ", message=" + message + "]";
	}
}
