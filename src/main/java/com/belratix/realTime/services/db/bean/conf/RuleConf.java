/*
 * Mutable holder for a line-parsing setup: the raw line, a newline string, delimiter text with its
 * delimited_type, notParser, lineReg and the column list. Fields are only set and read through
 * plain accessors; the class itself splits nothing.
 */
package com.belratix.realTime.services.db.bean.conf;

import java.util.List;

public class RuleConf {
	/**
	 * Defaults to a single line feed, while the other fields start null.
	 */
	private String newLine ="\n";
	
	/**
	 * 用户配置的格式
	 * "$delimited":"|",
	 * "$delimited_type":"REGX"
	 */
	private String  delimited_type;//REGX|FIELD
	private String delimited ;//"|"
	
	public String getNotParser() {
		return notParser;
	}
	public void setNotParser(String notParser) {
		this.notParser = notParser;
	}
	/*
	 * 行原始数据
	 */
	private String line;
	
	/**
	 * 所有的字段
	 */
	private List<Column> columns;
	
	/**
	 * The two constants name the delimited_type values REGX and FIELD, but setDelimited_type
	 * accepts any string, so nothing here enforces them.
	 */
	public static final String RuleConf_delimited_type_REGX ="REGX";
	public static final String RuleConf_delimited_type_FIELD ="FIELD";
	
	public String getNewLine() {
		return newLine;
	}
	public void setNewLine(String newLine) {
		this.newLine = newLine;
	}
	public String getDelimited() {
		return delimited;
	}
	public void setDelimited(String delimited) {
		this.delimited = delimited;
	}
	public String getLine() {
		return line;
	}
	public void setLine(String line) {
		this.line = line;
	}
	public List<Column> getColumns() {
		return columns;
	}
	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}
	public String getDelimited_type() {
		return delimited_type;
	}
	public void setDelimited_type(String delimited_type) {
		this.delimited_type = delimited_type;
	}
	
	/**
	 * Held as a String, not a boolean, so callers compare it as text.
	 */
	private String notParser ;//false
	public String getLineReg() {
		return lineReg;
	}
	public void setLineReg(String lineReg) {
		this.lineReg = lineReg;
	}
	private String lineReg;
	
	@Override
	public String toString() {
		// Leaves out lineReg, so two setups that differ only in that field print the same.
		return "RuleConf [newLine=" + newLine + ", delimited_type="
				+ delimited_type + ", delimited=" + delimited + ", notParser="
				+ notParser + ", line=" + line + ", columns=" + columns + "]";
	}
	
}
