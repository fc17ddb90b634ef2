package com.belratix.realTime.services.core;

/**
 * Connection-type descriptor of a data source (type code, display name, remark), listed in DataCache.
 */
public class DsConn {

	/**
	 * 连接类型
	 */
	private String type;

	/**
	 * 显示名称
	 */
	private String name;

	/**
	 * 说明
	 */
	private String remark;

	public DsConn() {
	}

	public DsConn(String type, String name, String remark) {
		this.type = type;
		this.name = name;
		this.remark = remark;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
	public String toString() {
		return "DsConn [type=" + type + ", name=" + name + ", remark=" + remark + "]";
	}

}
