/*
 * Tree node with an id, a label, an icon and display flags; children hold nodes of the same type,
 * so a whole tree nests in one object. There is no logic beyond the accessors.
 */
package com.belratix.realTime.services.servlet.bean;

import java.util.List;

/**
 * zTree node of the analytics, stage, ES-field and Hive/HBase table trees.
 */
public class AnaTree {

	private String id;
	private String name;
	private String icon;
	/**
	 * Set explicitly; having or lacking children does not change it.
	 */
	private boolean isParent;
	private boolean open;
	private boolean halfCheck;
	private boolean shared;
	private boolean delete;
	private List<AnaTree> children;

	public AnaTree() {
	}

	public AnaTree(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Named isIsParent, so under bean naming the property reads as "isParent" rather than
	 * "parent".
	 */
	public boolean isIsParent() {
		return isParent;
	}

	public void setIsParent(boolean isParent) {
		this.isParent = isParent;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isHalfCheck() {
		return halfCheck;
	}

	public void setHalfCheck(boolean halfCheck) {
		this.halfCheck = halfCheck;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	/**
	 * Null until setChildren is called.
	 */
	public List<AnaTree> getChildren() {
		return children;
	}

	public void setChildren(List<AnaTree> children) {
		this.children = children;
	}

	@Override
	public String toString() {
		// Prints the children recursively through their own toString, so a large tree yields a
		// long string.
		return "AnaTree [id=" + id + ", name=" + name + ", icon=" + icon + ", isParent=" + isParent + ", open=" + open + ", halfCheck=" + halfCheck + ", shared=" + shared + ", delete=" + delete + ", children=" + children + "]";
	}
}
