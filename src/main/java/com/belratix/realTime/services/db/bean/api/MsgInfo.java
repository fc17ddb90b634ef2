/*
 * Mutable holder for a node status string and two detail texts, detail and detailNoEscapeHtml,
 * which are separate fields; neither setter derives one from the other.
 */
package com.belratix.realTime.services.db.bean.api;

public class MsgInfo {

	private String nodeStatus;
	private String detail;
	private String detailNoEscapeHtml;
	
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public String getNodeStatus() {
		return nodeStatus;
	}
	public void setNodeStatus(String nodeStatus) {
		this.nodeStatus = nodeStatus;
	}
	public String getDetailNoEscapeHtml() {
		return detailNoEscapeHtml;
	}
	public void setDetailNoEscapeHtml(String detailNoEscapeHtml) {
		this.detailNoEscapeHtml = detailNoEscapeHtml;
	}
	
	
}
