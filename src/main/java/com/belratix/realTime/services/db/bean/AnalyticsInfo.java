/*
 * Holds one analysis definition with its run state: twenty-two fields, each behind a plain getter
 * and setter, and a no-argument constructor. Nothing is validated or derived. The int fields id,
 * projectId and uid read 0 until set, so 0 cannot be told apart from a missing value, and the
 * String fields stay null. Flags, JSON and SQL are kept as raw text for other code to interpret.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Data analysis model (t_analytics) and the state of one analysis run.
 */
public class AnalyticsInfo {

	private int id;
	private String name;
	private int projectId;
	private String projectName;
	private String type;
	private String sql;
	private String status;
	/**
	 * createUid is kept as a String while uid is an int, so comparing the two needs a conversion.
	 */
	private String createUid;
	private String createUsername;
	private String containDatasource;
	private String outputFields;
	/**
	 * isLanding and addLuceneIndex are flags held as free text, and the bean accepts any string
	 * here, null included.
	 */
	private String isLanding;
	private String addLuceneIndex;
	private String anaMethod;
	private String indexName;
	/**
	 * periodJSON is stored as raw text, and nothing here parses or checks it.
	 */
	private String periodJSON;
	private String hbaseTableName;
	/**
	 * The underscore keeps the accessor names getInte_type and setInte_type, so anything that
	 * binds by property name must use inte_type.
	 */
	private String inte_type;
	private int uid;
	private String username;
	private String respStatus;
	/**
	 * jobId is a String, the same type as AnalyticsResultInfo.jobId.
	 */
	private String jobId;

	public AnalyticsInfo() {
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

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public String getContainDatasource() {
		return containDatasource;
	}

	public void setContainDatasource(String containDatasource) {
		this.containDatasource = containDatasource;
	}

	public String getOutputFields() {
		return outputFields;
	}

	public void setOutputFields(String outputFields) {
		this.outputFields = outputFields;
	}

	public String getIsLanding() {
		return isLanding;
	}

	public void setIsLanding(String isLanding) {
		this.isLanding = isLanding;
	}

	public String getAddLuceneIndex() {
		return addLuceneIndex;
	}

	public void setAddLuceneIndex(String addLuceneIndex) {
		this.addLuceneIndex = addLuceneIndex;
	}

	public String getAnaMethod() {
		return anaMethod;
	}

	public void setAnaMethod(String anaMethod) {
		this.anaMethod = anaMethod;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getPeriodJSON() {
		return periodJSON;
	}

	public void setPeriodJSON(String periodJSON) {
		this.periodJSON = periodJSON;
	}

	public String getHbaseTableName() {
		return hbaseTableName;
	}

	public void setHbaseTableName(String hbaseTableName) {
		this.hbaseTableName = hbaseTableName;
	}

	public String getInte_type() {
		return inte_type;
	}

	public void setInte_type(String inte_type) {
		this.inte_type = inte_type;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getRespStatus() {
		return respStatus;
	}

	public void setRespStatus(String respStatus) {
		this.respStatus = respStatus;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	@Override
	public String toString() {
		// Built by concatenation, so null fields print as "null", and the full sql text ends up in
		// every log line that uses this.
		return "AnalyticsInfo [id=" + id + ", name=" + name + ", projectId=" + projectId + ", projectName=" + projectName + ", type=" + type + ", sql=" + sql + ", status=" + status + ", createUid=" + createUid + ", createUsername=" + createUsername + ", containDatasource=" + containDatasource + ", outputFields=" + outputFields + ", isLanding=" + isLanding + ", addLuceneIndex=" + addLuceneIndex + ", anaMethod=" + anaMethod + ", indexName=" + indexName + ", periodJSON=" + periodJSON + ", hbaseTableName=" + hbaseTableName + ", inte_type=" + inte_type + ", uid=" + uid + ", username=" + username + ", respStatus=" + respStatus + ", jobId=" + jobId + "]";
	}
}
