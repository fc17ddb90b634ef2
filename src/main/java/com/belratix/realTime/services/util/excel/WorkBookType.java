package com.belratix.realTime.services.util.excel;

/**
 *workbook类型 区别excel是2003还是2007
 */
public enum WorkBookType {
	
	/**
	 * xls Excel 2003
	 */
	XLS,
	
	/**
	 * xlsx Excel 2007
	 */
	XLSX;

}
