/*
 * Tree node like HbaseTree plus a path string kept beside the display name; children nest the same
 * type, and toString prints the whole subtree.
 */
package com.belratix.realTime.services.servlet.bean;

import java.util.List;

/**
 * zTree node of the HDFS directory tree.
 */
public class HdfsTree {

	private String id;
	private String name;
	/**
	 * Set independently of id and name; nothing here derives one from the other.
	 */
	private String path;
	private boolean isParent;
	private boolean open;
	private List<HdfsTree> children;

	public HdfsTree() {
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

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * The isIsParent naming gives the bean property "isParent".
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

	public List<HdfsTree> getChildren() {
		return children;
	}

	public void setChildren(List<HdfsTree> children) {
		this.children = children;
	}

	@Override
	public String toString() {
		return "HdfsTree [id=" + id + ", name=" + name + ", path=" + path + ", isParent=" + isParent + ", open=" + open + ", children=" + children + "]";
	}
}
