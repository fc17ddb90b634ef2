package com.belratix.realTime.services.db.bean.sys;

/**
 * A row of t_menu: a module, page or button of the menu tree. A page's url is the servlet path its
 * button privileges are keyed by; a button's url is its op code (select, save, delete, ...).
 */
public class MenuInfo {

	private int id;
	private int pid;
	private String name;
	private String url;
	/**
	 * module | page | button
	 */
	private String type;
	private int orderNum;

	public MenuInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	@Override
	public String toString() {
		return "MenuInfo [id=" + id + ", pid=" + pid + ", name=" + name + ", url=" + url + ", type=" + type
				+ ", orderNum=" + orderNum + "]";
	}

}
