/*
 * Passes a one-table SELECT with the generic vendor setting to getStmtTables.getTables and prints
 * the set it returns.
 */
package com.belratix.realTime.services.test;

import com.belratix.realTime.utils.getStmtTables;

import gudusoft.gsqlparser.EDbVendor;

import java.util.Set;

public class Test1 {
	public static void main(String[] args) {
		String exeSql = "select * from aa.bb";
		Set<String> tables = new getStmtTables().getTables(exeSql, EDbVendor.dbvgeneric);
		System.out.println(tables);
	}
}
