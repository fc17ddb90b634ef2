/*
 * Stand-in for gudusoft.gsqlparser.EDbVendor of a commercial SQL parser, which no
 * public registry serves. Only the constants the project names are here; the project's
 * utils.getStmtTables parses SQL with druid instead.
 */
package gudusoft.gsqlparser;

public enum EDbVendor {
	dbvgeneric,
	dbvmysql
}
