/*
 * Tree node with an id, a name, isParent and open flags, and nested children of the same type; it
 * has only accessors, and toString prints the whole subtree.
 */
package com.belratix.realTime.services.servlet.bean;

import java.util.List;

/**
 * zTree node of the HBase table tree.
 */
public class HbaseTree {

	private String id;
	private String name;
	private boolean isParent;
	private boolean open;
	private List<HbaseTree> children;

	public HbaseTree() {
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

	/**
	 * The isIsParent name makes the bean property "isParent", as in AnaTree and HdfsTree.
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

	public List<HbaseTree> getChildren() {
		return children;
	}

	public void setChildren(List<HbaseTree> children) {
		this.children = children;
	}

	@Override
	public String toString() {
		return "HbaseTree [id=" + id + ", name=" + name + ", isParent=" + isParent + ", open=" + open + ", children=" + children + "]";
	}
}
