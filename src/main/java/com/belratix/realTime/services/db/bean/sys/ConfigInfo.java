/*
 * Mutable tree node with an id, name, fileName, an isParent flag and a list of children of the
 * same type, all filled through setters. toString includes the children, so printing one node
 * prints its whole subtree.
 */
package com.belratix.realTime.services.db.bean.sys;

import java.util.List;

/**
 * Node of the configuration tree (flag, folder, file).
 */
public class ConfigInfo {

	private int id;
	private String name;
	private String fileName;
	private boolean isParent;
	private List<ConfigInfo> children;

	public ConfigInfo() {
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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The doubled "is" gives the bean property the name isParent, matching setIsParent.
	 */
	public boolean isIsParent() {
		return isParent;
	}

	public void setIsParent(boolean isParent) {
		this.isParent = isParent;
	}

	public List<ConfigInfo> getChildren() {
		return children;
	}

	public void setChildren(List<ConfigInfo> children) {
		this.children = children;
	}

	@Override
	public String toString() {
		// children is printed through List.toString, which calls each child's toString in turn, so
		// the whole subtree ends up in the text.
		return "ConfigInfo [id=" + id + ", name=" + name + ", fileName=" + fileName + ", isParent=" + isParent + ", children=" + children + "]";
	}
}
