package com.belratix.realTime.services.util.excel;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 单元格服务类(设置单元格的值,样式)
 */
public interface CellService {
	
	/**
	 *给Sheet创建cell
	 * @param workbook
	 * @param cellData
	 * @param sheet
	 * @param style
	 */
	public void createCells(Workbook workbook, CellData cellData, Sheet sheet, HSSFCellStyle style);

}
