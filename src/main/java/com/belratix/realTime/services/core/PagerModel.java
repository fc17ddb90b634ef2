package com.belratix.realTime.services.core;

import java.util.List;
import java.util.Map;

/**
 * Paging state: the servlet sets offset (and pageSize), the service reads them for "limit ?,?",
 * sets list and total, then calls cacl() to compute the page count.
 */
@SuppressWarnings("rawtypes")
public class PagerModel {

	/**
	 * 起始记录位置
	 */
	private int offset = 0;

	/**
	 * 每页记录数
	 */
	private int pageSize = 10;

	/**
	 * 总记录数
	 */
	private int total;

	/**
	 * 总页数
	 */
	private int pagerSize;

	/**
	 * 当前页数据
	 */
	private List list = new java.util.ArrayList();

	/**
	 * 查询条件
	 */
	private Map params = new java.util.HashMap();

	public PagerModel() {
	}

	/**
	 * Computes pagerSize = ceil(total / pageSize).
	 */
	public void cacl() {
		pagerSize = total / pageSize;
		if (total % pageSize != 0) {
			pagerSize++;
		}
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getPagerSize() {
		return pagerSize;
	}

	public void setPagerSize(int pagerSize) {
		this.pagerSize = pagerSize;
	}

	public List getList() {
		return list;
	}

	public void setList(List list) {
		this.list = list;
	}

	public Map getParams() {
		return params;
	}

	public void setParams(Map params) {
		this.params = params;
	}

	@Override
	public String toString() {
		return "PagerModel [offset=" + offset + ", pageSize=" + pageSize + ", total=" + total + ", pagerSize=" + pagerSize + ", params=" + params + "]";
	}

}
