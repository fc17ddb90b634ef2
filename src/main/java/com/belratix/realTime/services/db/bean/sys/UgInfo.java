package com.belratix.realTime.services.db.bean.sys;

/**
 * A row of t_ug: user uid belongs to user group gid.
 */
public class UgInfo {

	private int uid;
	private int gid;

	public UgInfo() {
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	@Override
	public String toString() {
		return "UgInfo [uid=" + uid + ", gid=" + gid + "]";
	}

}
