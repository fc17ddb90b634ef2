/*
 * Parses a SQL string with the Druid parser and collects the tables that each statement touches.
 * They are kept in first-seen order with no duplicates, so a table used twice appears once.
 */
package com.belratix.realTime.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;

import gudusoft.gsqlparser.EDbVendor;

/**
 * 取 SQL 语句涉及的表名 (用 druid 的 SQL 解析器: SQLUtils.parseStatements + SchemaStatVisitor)。
 * 表名按出现顺序返回, 带库名时为 "库.表"; 解析失败时返回空集合。
 */
public class getStmtTables {

	static Logger logger = Logger.getLogger(getStmtTables.class);

	public Set<String> getTables(String sql, EDbVendor dbVendor) {
		Set<String> tables = new LinkedHashSet<String>();
		// Only the MySQL vendor maps to a Druid dialect; every other vendor passes a null DbType.
		DbType dbType = dbVendor == EDbVendor.dbvmysql ? DbType.mysql : null;
		try {
			List<SQLStatement> stmts = SQLUtils.parseStatements(sql, dbType);
			for (SQLStatement stmt : stmts) {
				SchemaStatVisitor visitor = SQLUtils.createSchemaStatVisitor(dbType);
				stmt.accept(visitor);
				for (TableStat.Name name : visitor.getTables().keySet()) {
					tables.add(name.getName());
				}
			}
		} catch (Exception e) {
			logger.error("parse sql failed: " + sql, e);
		}
		return tables;
	}
}
