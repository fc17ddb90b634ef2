/*
 * Holds one t_analyticsHistory row as a mutable bean with no checks: an unset anaId reads 0, unset
 * strings read null, and toString prints all four fields.
 */
package com.belratix.realTime.services.db.bean;

/**
 * Statement run from an analysis console (t_analyticsHistory).
 */
public class AnalyticsHistoryInfo {

	private int id;
	private int anaId;
	private String sql;
	private String createAccount;

	public AnalyticsHistoryInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAnaId() {
		return anaId;
	}

	public void setAnaId(int anaId) {
		this.anaId = anaId;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getCreateAccount() {
		return createAccount;
	}

	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	@Override
	public String toString() {
		return "AnalyticsHistoryInfo [id=" + id + ", anaId=" + anaId + ", sql=" + sql + ", createAccount=" + createAccount + "]";
	}
}
