package com.belratix.realTime.services.db.bean.sys;

/**
 * A row of t_role. Role id 1 is the super administrator (adminRole), which skips every privilege check.
 */
public class RoleInfo {

	/**
	 * Role id of the super administrator, compared with UserInfo.getRoleId().
	 */
	public static final String adminRole = "1";

	private int id;
	private String name;
	private String desc;
	/**
	 * y = online, n = offline
	 */
	private String status;
	private String orgId;

	public RoleInfo() {
	}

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	@Override
	public String toString() {
		return "RoleInfo [id=" + id + ", name=" + name + ", desc=" + desc + ", status=" + status + ", orgId=" + orgId
				+ "]";
	}

}
