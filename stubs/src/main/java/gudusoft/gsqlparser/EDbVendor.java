/*
 * Stand-in for gudusoft.gsqlparser.EDbVendor of the commercial General SQL Parser, which no
 * public registry serves. Only the constants the project names are here; the project's
 * utils.getStmtTables parses SQL with druid instead.
 */
package gudusoft.gsqlparser;

public enum EDbVendor {
	dbvgeneric,
	dbvmysql
}
