package com.belratix.realTime.services.db.bean.sys;

/**
 * A row of t_privilege: role rid may use menu/button mid.
 */
public class PrivilegeInfo {

	private int rid;
	private int mid;

	public PrivilegeInfo() {
	}

	public int getRid() {
		return rid;
	}

	public void setRid(int rid) {
		this.rid = rid;
	}

	public int getMid() {
		return mid;
	}

	public void setMid(int mid) {
		this.mid = mid;
	}

	@Override
	public String toString() {
		return "PrivilegeInfo [rid=" + rid + ", mid=" + mid + "]";
	}

}
