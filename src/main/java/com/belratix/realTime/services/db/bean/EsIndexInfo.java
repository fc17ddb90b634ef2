/*
 * Holds one registered ES index and type as a mutable bean of twelve fields. id and categoryId are
 * ints that read 0 until set, and the rest are Strings that stay null. categoryName and flowId
 * carry joined or looked-up values that have no column of their own. toString prints all twelve
 * fields.
 */
package com.belratix.realTime.services.db.bean;

/**
 * ES index/type registered by a user: a row of t_esIndex.
 */
public class EsIndexInfo {
	private int id;
	private String type;
	private String charset;
	private String indexName;
	private String tableName; // ES type
	/**
	 * columnNames is a single unparsed string, and nothing here splits or checks it.
	 */
	private String columnNames;
	private String createAccount;
	/**
	 * createUid is a String here, unlike the int user ids held by some other beans.
	 */
	private String createUid;
	private String createTime; // column createtime
	/**
	 * categoryId reads 0 until set, and nothing checks that it matches categoryName.
	 */
	private int categoryId; // t_dataCategory.id
	private String categoryName; // not a column
	/**
	 * flowId is a String, while FlowInfo.id and FlowCompInfo.flowId are ints, so linking them
	 * needs a conversion.
	 */
	private String flowId; // flows writing to it, not a column

	public EsIndexInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String columnNames) {
		this.columnNames = columnNames;
	}

	public String getCreateAccount() {
		return createAccount;
	}

	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	public String getCreateUid() {
		return createUid;
	}

	public void setCreateUid(String createUid) {
		this.createUid = createUid;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	@Override
	public String toString() {
		return "EsIndexInfo [id=" + id
				+ ", type=" + type
				+ ", charset=" + charset
				+ ", indexName=" + indexName
				+ ", tableName=" + tableName
				+ ", columnNames=" + columnNames
				+ ", createAccount=" + createAccount
				+ ", createUid=" + createUid
				+ ", createTime=" + createTime
				+ ", categoryId=" + categoryId
				+ ", categoryName=" + categoryName
				+ ", flowId=" + flowId + "]";
	}
}
