/*
 * Mutable tree node whose children list holds nested nodes of the same type, so a whole tree can
 * be built and passed around as one object. Each node carries display data (name, title, icon,
 * iconSkin), a nodeType tag and state flags (open, isParent, delete, shared). Nothing here keeps
 * isParent in step with children, so callers must set both.
 */
package com.belratix.realTime.services.db.bean.es;

import java.util.List;

/**
 * zTree node of the ES index tree (index, type or column).
 */
public class IndexTree {
	private int id; // t_esIndex.id (share nodes: share id + offset)
	private String name;
	private String title;
	private String nodeType; // indexName|tableName|columnName
	private String icon;
	private String iconSkin;
	private boolean open;
	private boolean isParent;
	/**
	 * Like shared, a plain flag; this class attaches no behaviour to it.
	 */
	private boolean delete;
	private boolean shared;
	/**
	 * Null until set, so a node without children may leave it null rather than empty.
	 */
	private List<IndexTree> children;

	public IndexTree() {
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getIconSkin() {
		return iconSkin;
	}

	public void setIconSkin(String iconSkin) {
		this.iconSkin = iconSkin;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	/**
	 * The doubled "is" keeps the bean property name isParent, matching setIsParent, instead of
	 * turning it into parent.
	 */
	public boolean isIsParent() {
		return isParent;
	}

	public void setIsParent(boolean isParent) {
		this.isParent = isParent;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public List<IndexTree> getChildren() {
		return children;
	}

	public void setChildren(List<IndexTree> children) {
		this.children = children;
	}

	@Override
	public String toString() {
		// children is left out, so logging one node never walks its subtree.
		return "IndexTree [id=" + id
				+ ", name=" + name
				+ ", title=" + title
				+ ", nodeType=" + nodeType
				+ ", icon=" + icon
				+ ", iconSkin=" + iconSkin
				+ ", open=" + open
				+ ", isParent=" + isParent
				+ ", delete=" + delete
				+ ", shared=" + shared + "]";
	}
}
