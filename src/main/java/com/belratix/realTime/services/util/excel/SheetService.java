package com.belratix.realTime.services.util.excel;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 *sheet页服务类(new Sheet类,处理sheet页名称,大小等)
 */
public interface SheetService {
	
	/**
	 * 给workbook创建sheet页
	 * @param workbook
	 * @param titles Sheet页的名称
	 */
	public List<Sheet> createSheet(Workbook workbook, String ... titles);


}
