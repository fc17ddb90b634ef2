/*
 * Tree node with an id, a pid, names, a node type, display flags and a list of children of the
 * same class. A tree is built by setting each node's children list. icon() derives an image path
 * from nodeType, while getIcon returns the separately set icon field, so the two can differ.
 */
package com.belratix.realTime.services.db.bean.sys;

import java.util.List;

public class DataCategoryTree {
	
	private int id;
	private int pid;
	private String name;
	private String fullName;//全名
	private String icon;
	private String nodeType;
	/**
	 * Starts null, not empty, so code walking the tree must check for null before iterating.
	 */
	private List<DataCategoryTree> children;
	/**
	 * open starts true; halfCheck and the remaining flags start false.
	 */
	private boolean open = true;
	private boolean halfCheck= false;
	private boolean isIsParent;
	private boolean isTop;//是否最外层
	private boolean isSave;//是不是关键字段
	private boolean isDelete;//是不是已删除
	public static final String OrgTree_type_org = "org";
	public static final String OrgTree_type_role = "role";
	public static final String OrgTree_type_group = "group";
	public static final String OrgTree_type_user = "user";
	
	/**
	 * Checks nodeType against the org, role and group constants in turn; "user" or any other value
	 * gives "". A null nodeType throws NullPointerException. Example: "group" returns
	 * "../resources/images/group.png".
	 */
	public String icon(){
		if(nodeType.equals(OrgTree_type_org)){
			return "../resources/images/org.png";
		}else if(nodeType.equals(OrgTree_type_role)){
			return "../resources/images/role.png";
		}else if(nodeType.equals(OrgTree_type_group)){
			return "../resources/images/group.png";
		}
		return "";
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
	
	public List<DataCategoryTree> getChildren() {
		return children;
	}
	
	public void setChildren(List<DataCategoryTree> children) {
		this.children = children;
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

	public boolean isIsParent() {
		return isIsParent;
	}

	public void setIsParent(boolean isIsParent) {
		this.isIsParent = isIsParent;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public String toString() {
		// Prints only id, children and nodeType; each child prints through this same method, so a
		// whole subtree comes out on one line.
		return "id=" + id+",children="+children+",nodeType="+nodeType;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public boolean isTop() {
		return isTop;
	}

	public void setTop(boolean isTop) {
		this.isTop = isTop;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isSave() {
		return isSave;
	}

	public void setSave(boolean isSave) {
		this.isSave = isSave;
	}
}
