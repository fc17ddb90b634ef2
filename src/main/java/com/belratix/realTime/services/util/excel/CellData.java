/*
 * Plain holder of column titles and of rows keyed by row number; ExcelClient reads the keys "1" up
 * to the map's size, so the keys must run without gaps.
 */
package com.belratix.realTime.services.util.excel;

import java.util.List;
import java.util.Map;

/**
 * 导出 Excel 的数据: 列标题和各行的值 (map 的键为行号 "1","2",...)。
 */
public class CellData {

	/**
	 * 列标题
	 */
	private List<String> titlesList;

	/**
	 * 行号 -> 该行各列的值
	 */
	private Map<String, List<String>> map;

	public CellData() {
	}

	public List<String> getTitlesList() {
		return titlesList;
	}

	public void setTitlesList(List<String> titlesList) {
		this.titlesList = titlesList;
	}

	public Map<String, List<String>> getMap() {
		return map;
	}

	public void setMap(Map<String, List<String>> map) {
		this.map = map;
	}

	@Override
	public String toString() {
		// Reports only the row count, never the row values.
		return "CellData [titlesList=" + titlesList + ", rows=" + (map == null ? 0 : map.size()) + "]";
	}
}
