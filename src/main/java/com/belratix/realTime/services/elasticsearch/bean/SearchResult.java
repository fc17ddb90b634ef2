/*
 * Holds the pieces of a search response as plain mutable state with accessors: the hit total, each
 * hit's source, a merged field map, per-term document counts and three further counts. The data
 * list and the groups map start empty, so their getters return non-null collections until a setter
 * replaces them. fileds starts null.
 */
package com.belratix.realTime.services.elasticsearch.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of EsApi.println(SearchResponse): hit sources, merged field map and terms-facet counts.
 */
public class SearchResult {

	/**
	 * 命中总数
	 */
	private long total;

	/**
	 * 各命中记录的source
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	/**
	 * 所有命中记录的字段（合并）
	 */
	private Map<String, Object> fileds;

	/**
	 * 分组：term -> 文档数
	 */
	private Map<String, Integer> groups = new HashMap<String, Integer>();

	/**
	 * Like otherCount and missingCount, this defaults to 0 until set.
	 */
	private long totalCount;

	private long otherCount;

	private long missingCount;

	public SearchResult() {
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public List<Map<String, Object>> getData() {
		return data;
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}

	public Map<String, Object> getFileds() {
		return fileds;
	}

	public void setFileds(Map<String, Object> fileds) {
		this.fileds = fileds;
	}

	public Map<String, Integer> getGroups() {
		return groups;
	}

	public void setGroups(Map<String, Integer> groups) {
		this.groups = groups;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public long getOtherCount() {
		return otherCount;
	}

	public void setOtherCount(long otherCount) {
		this.otherCount = otherCount;
	}

	public long getMissingCount() {
		return missingCount;
	}

	public void setMissingCount(long missingCount) {
		this.missingCount = missingCount;
	}

	@Override
	public String toString() {
		// fileds is left out of this text, while the full data list is included.
		return "SearchResult [total=" + total + ", totalCount=" + totalCount + ", otherCount=" + otherCount + ", missingCount=" + missingCount + ", groups=" + groups
				+ ", data=" + data + "]";
	}

}
