/*
 * Holds one data source record as a mutable bean: raw string and number fields, read and written
 * through plain getters and setters, sit beside richer forms of the same data such as
 * sourceDetailMap, connInfo, rc, statusValue and sourceText. The class never converts between
 * these pairs, so whatever fills the raw string must also fill its companion. The ds_* constants
 * name the string values for status, source and sourceType, with the sourceType values grouped by
 * source: upload, offline (ftp, scp, hdfs, db) and real-time (flume, tcp, syslog).
 */
package com.belratix.realTime.services.db.bean;

import com.belratix.realTime.services.db.bean.conf.RuleConf;

import java.util.HashMap;
import java.util.Map;

public class DatasourceInfo {

    /**
     * id and projectId are primitive ints, so a record that was never given them reads 0 rather
     * than null, and 0 cannot be told apart from a real id of zero.
     */
    private int id;
    private int projectId;
    private String name;
    private String status;
    private String source;
    private String sourceType;
    private String sourceDetail;
    private String fieldSetting;
    private String dataSavePath;
    private String interval;
    private String delimited;
    /**
     * delimitedColumnNum is the only field with a non-null default: a new instance reports the
     * text "10" until a setter replaces it. The value is kept as a string, so any numeric use has
     * to parse it, and a blank or non-numeric value is not rejected here.
     */
    private String delimitedColumnNum = "10";
    private String firstColumnName;
    private String lgnoreStr;
    private String strPosition;
    private String className;
    private String charset;
    private String onOff;
    private String remark;
    private String tags;

    private String createUid;
    private String createUsername;
    private String createTime;
    private String updateTime;

    /**
     * ruleConf keeps the rule configuration as raw text, while rc further down holds a RuleConf
     * object; setRuleConf does not rebuild rc and setRc does not rewrite this string.
     */
    private String ruleConf;
    /**
     * validDay, rate and rowPerscon are primitives, so unset values read 0 and 0.0, with no way to
     * mark them as absent.
     */
    private int validDay;
    private String addLuceneIndex;
    private String tableName;//实时数据-数据库表名
    private String accelerate;//实时数据-是否开启加速功能 true / false
    private double rate;
    private double rowPerscon;
	private int taskId;//jobID，用于前端页面打开的链接
    private String projectName;//所属项目
	/**
	 * sourceDetailMap starts as an empty HashMap, so its getter yields a map even when nothing was
	 * set, unless setSourceDetailMap is given null. It is separate from the sourceDetail string,
	 * and setSourceDetail does not parse into it.
	 */
	private Map<String, Object> sourceDetailMap = new HashMap<String, Object>();
	
	
	private ConnConfInfo connInfo;//连接方式
	private RuleConf rc;
	
	/**
	 * statusValue is stored independently of status; setStatus leaves it unchanged, so the two can
	 * disagree until both are set.
	 */
	private String statusValue;//该status的值的文本描述
	
	/**
	 * sourceText, like statusValue, is a separate display field; setSource does not update it.
	 */
	private String sourceText;
	
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getOnOff() {
		return onOff;
	}
	public void setOnOff(String onOff) {
		this.onOff = onOff;
	}
	public String getStatusValue() {
		return statusValue;
	}
	public void setStatusValue(String statusValue) {
		this.statusValue = statusValue;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	public String getFieldSetting() {
		return fieldSetting;
	}
	public void setFieldSetting(String fieldSetting) {
		this.fieldSetting = fieldSetting;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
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
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getDataSavePath() {
        return dataSavePath;
    }
    public void setDataSavePath(String dataSavePath) {
        this.dataSavePath = dataSavePath;
    }
    public String getInterval() {
        return interval;
    }
    public void setInterval(String interval) {
        this.interval = interval;
    }
    public String getDelimited() {
        return delimited;
    }
    public void setDelimited(String delimited) {
        this.delimited = delimited;
    }
    public String getDelimitedColumnNum() {
        return delimitedColumnNum;
    }
    public void setDelimitedColumnNum(String delimitedColumnNum) {
        this.delimitedColumnNum = delimitedColumnNum;
    }
    public String getFirstColumnName() {
        return firstColumnName;
    }
    public void setFirstColumnName(String firstColumnName) {
        this.firstColumnName = firstColumnName;
    }
    public String getLgnoreStr() {
        return lgnoreStr;
    }
    public void setLgnoreStr(String lgnoreStr) {
        this.lgnoreStr = lgnoreStr;
    }
    public String getStrPosition() {
        return strPosition;
    }
    public void setStrPosition(String strPosition) {
        this.strPosition = strPosition;
    }
    public int getProjectId() {
        return projectId;
    }
    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }
    public String getSource() {
        return source;
    }
    public void setSource(String source) {
        this.source = source;
    }
    public String getSourceType() {
        return sourceType;
    }
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
    public String getSourceDetail() {
        return sourceDetail;
    }
    public void setSourceDetail(String sourceDetail) {
        this.sourceDetail = sourceDetail;
    }
    public String getTags() {
        return tags;
    }
    public void setTags(String tags) {
        this.tags = tags;
    }
    public ConnConfInfo getConnInfo() {
        return connInfo;
    }
    public void setConnInfo(ConnConfInfo connInfo) {
        this.connInfo = connInfo;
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
    public String getCreateTime() {
        return createTime;
    }
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
    public String getUpdateTime() {
        return updateTime;
    }
    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
    public String getRuleConf() {
        return ruleConf;
    }
    public void setRuleConf(String ruleConf) {
        this.ruleConf = ruleConf;
    }
    public RuleConf getRc() {
        return rc;
    }
    public void setRc(RuleConf rc) {
        this.rc = rc;
    }
    /**
     * The getter hands back the map held by this object, not a copy, so entries a caller adds or
     * removes change this record directly.
     */
    public Map<String, Object> getSourceDetailMap() {
        return sourceDetailMap;
    }
    public void setSourceDetailMap(Map<String, Object> sourceDetailMap) {
        this.sourceDetailMap = sourceDetailMap;
    }
    public int getValidDay() {
        return validDay;
    }
    public void setValidDay(int validDay) {
        this.validDay = validDay;
    }
    public String getAddLuceneIndex() {
        return addLuceneIndex;
    }
    public void setAddLuceneIndex(String addLuceneIndex) {
        this.addLuceneIndex = addLuceneIndex;
    }
    public String getProjectName() {
        return projectName;
    }
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
    public String getSourceText() {
        return sourceText;
    }
    public void setSourceText(String sourceText) {
        this.sourceText = sourceText;
    }
    public int getTaskId() {
        return taskId;
    }
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }
    public String getTableName() {
        return tableName;
    }
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    public String getAccelerate() {
        return accelerate;
    }
    public void setAccelerate(String accelerate) {
        this.accelerate = accelerate;
    }
    public double getRate() {
        return rate;
    }
    public void setRate(double rate) {
        this.rate = rate;
    }
    public double getRowPerscon() {
        return rowPerscon;
    }
    public void setRowPerscon(double rowPerscon) {
        this.rowPerscon = rowPerscon;
    }
    @Override
    public String toString() {
        // Concatenates every field, including the nested sourceDetailMap, connInfo and rc through
        // their own toString, or the text null when unset. No field is masked, so whatever text
        // sourceDetail or ruleConf holds appears in full.
        return "DatasourceInfo [id=" + id + ", projectId=" + projectId + ", name=" + name + ", status=" + status + ", source=" + source
                + ", sourceType=" + sourceType + ", sourceDetail=" + sourceDetail + ", fieldSetting=" + fieldSetting + ", dataSavePath="
                + dataSavePath + ", interval=" + interval + ", delimited=" + delimited + ", delimitedColumnNum=" + delimitedColumnNum
                + ", firstColumnName=" + firstColumnName + ", lgnoreStr=" + lgnoreStr + ", strPosition=" + strPosition + ", className=" + className
                + ", charset=" + charset + ", onOff=" + onOff + ", remark=" + remark + ", tags=" + tags + ", createUid=" + createUid
                + ", createUsername=" + createUsername + ", createTime=" + createTime + ", updateTime=" + updateTime + ", ruleConf=" + ruleConf
                + ", validDay=" + validDay + ", addLuceneIndex=" + addLuceneIndex + ", tableName=" + tableName + ", accelerate=" + accelerate
                + ", rate=" + rate + ", rowPerscon=" + rowPerscon + ", taskId=" + taskId + ", projectName=" + projectName + ", sourceDetailMap="
                + sourceDetailMap + ", connInfo=" + connInfo + ", rc=" + rc + ", statusValue=" + statusValue + ", sourceText=" + sourceText + "]";
    }

	/**
	 * Values for status; compare against these constants rather than literals, because the failure
	 * value is spelled "faild" exactly as stored.
	 */
	public static final String ds_status_add = "add";						//未配置
	public static final String ds_status_running = "running";				//配置中
	public static final String ds_status_success = "success";				//配置成功
	public static final String ds_status_timeout = "timeout";				//配置时间过长
	public static final String ds_status_faild = "faild";					//配置失败

	/**
	 * Values for source: upload, offLine and realTime, with those exact capitals, so comparisons
	 * must keep the case.
	 */
	public static final String ds_source_upload = "upload";					//来源==上传文件
	public static final String ds_source_offLine = "offLine";				//来源==离线
	public static final String ds_source_realTime = "realTime";				//来源==实时

	/**
	 * The upload sourceType has the same text as ds_source_upload, so the string "upload" alone
	 * does not show whether it came from source or sourceType.
	 */
	public static final String ds_sourceType_upload_upload = "upload";

	/**
	 * sourceType values used when source is offLine.
	 */
	public static final String ds_sourceType_offLine_ftp = "ftp";
	public static final String ds_sourceType_offLine_scp = "scp";
	public static final String ds_sourceType_offLine_hdfs = "hdfs";
	public static final String ds_sourceType_offLine_db = "db";

	/**
	 * sourceType values used when source is realTime.
	 */
	public static final String ds_sourceType_realTime_flume = "flume";
	public static final String ds_sourceType_realTime_tcp = "tcp";
	public static final String ds_sourceType_realTime_syslog = "syslog";

}
