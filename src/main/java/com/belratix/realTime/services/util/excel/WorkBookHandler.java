/*
 * Declares the factory contract for creating a POI Workbook of a chosen WorkBookType.
 */
package com.belratix.realTime.services.util.excel;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * workbook处理类(new HSSFWorkBook对象)
 */
public interface WorkBookHandler {
	
	public Workbook createWorkBook(WorkBookType type);

}
