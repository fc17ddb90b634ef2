/*
 * Holds one rule template as a mutable bean of six fields with a no-argument constructor. Only id
 * is an int. The rule body is kept as unparsed JSON text.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Data-source rule template (t_dsTemplate); ruleConf is the JSON of a RuleConf.
 */
public class DsTemplateInfo {

	private int id;
	private String name;
	/**
	 * The values named in the trailing note are not enforced, and the setter accepts any string.
	 */
	private String type;//es|hbase
	/**
	 * Nothing here parses ruleConf or checks it against RuleConf, so malformed JSON is stored as
	 * given.
	 */
	private String ruleConf;
	private String createUid;
	private String createUsername;

	public DsTemplateInfo() {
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
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getRuleConf() {
		return ruleConf;
	}
	public void setRuleConf(String ruleConf) {
		this.ruleConf = ruleConf;
	}
	public String getCreateUid() {
		return createUid;
	}
	public void setCreateUid(String createUid) {
		this.createUid = createUid;
	}
	public String getCreateUsername() {
		return createUsername;
	}
	public void setCreateUsername(String createUsername) {
		this.createUsername = createUsername;
	}

	@Override
	public String toString() {
		return "DsTemplateInfo ["
				+ "id=" + id
				+ ", name=" + name
				+ ", type=" + type
				+ ", ruleConf=" + ruleConf
				+ ", createUid=" + createUid
				+ ", createUsername=" + createUsername
				+ "]";
	}
}
