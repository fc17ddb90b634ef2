/*
 * Writes a CellData table into a new .xls workbook. createExcel makes the workbook and a bold
 * header style, adds the named sheets, fills each with the same titles and rows through
 * createCells, creates any missing parent folders and writes the file. getExportExcelPath is a
 * separate helper that derives the export folder from the class path root.
 */
package com.belratix.realTime.services.util.excel;

import org.apache.commons.io.FileUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel 导出 (POI HSSF, .xls): 建 workbook、sheet 页, 写标题行和数据行, 保存到文件。
 */
public class ExcelClient implements WorkBookHandler, SheetService, CellService {

	static Logger logger = Logger.getLogger(ExcelClient.class);

	/**
	 * 导出 Excel 的目录: web 根目录/attached/exportExcel/ (以分隔符结尾)
	 */
	public static String getExportExcelPath() {
		String file = FileUtils.toFile(ExcelClient.class.getResource("/")).getPath();
		// The path is cut before the first "/WEB-INF/"; without that segment, the class path root
		// itself is used as the base.
		int endIndex = file.indexOf("/WEB-INF/");
		String root = endIndex >= 0 ? file.substring(0, endIndex) : file;
		return root + "/attached/exportExcel/";
	}

	/**
	 * 生成 Excel 文件
	 * @param path 文件路径
	 * @param cellData 标题和数据
	 * @param type workbook 类型, null 为 XLS
	 * @param sheetNames sheet 页名称, 为空时为 "Sheet1"; 每个 sheet 页写入同样的数据
	 */
	public void createExcel(String path, CellData cellData, WorkBookType type, String... sheetNames) throws IOException {
		Workbook workbook = createWorkBook(type);
		// The cast holds because createWorkBook either returns an HSSFWorkbook or throws.
		HSSFCellStyle style = (HSSFCellStyle) workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setBold(true);
		style.setFont(font);

		if (sheetNames == null || sheetNames.length == 0) {
			sheetNames = new String[] { "Sheet1" };
		}
		for (Sheet sheet : createSheet(workbook, sheetNames)) {
			createCells(workbook, cellData, sheet, style);
		}

		File file = new File(path);
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		// Stream and workbook are closed in finally, so a failed write still releases both; the
		// log line runs only after success.
		OutputStream out = new FileOutputStream(file);
		try {
			workbook.write(out);
		} finally {
			out.close();
			workbook.close();
		}
		logger.info("createExcel path=" + path);
	}

	/**
	 * 只支持 XLS (HSSF); XLSX 需要 poi-ooxml, 不在依赖中
	 */
	@Override
	public Workbook createWorkBook(WorkBookType type) {
		// Any other value, null included, gets an HSSF workbook.
		if (type == WorkBookType.XLSX) {
			throw new UnsupportedOperationException("XLSX needs poi-ooxml, which is not a dependency");
		}
		return new HSSFWorkbook();
	}

	@Override
	public List<Sheet> createSheet(Workbook workbook, String... titles) {
		List<Sheet> sheets = new ArrayList<Sheet>();
		for (String title : titles) {
			sheets.add(workbook.createSheet(title));
		}
		return sheets;
	}

	/**
	 * 第 0 行为标题 (使用 style), 第 n 行为 map 中键 "n" 的值
	 */
	@Override
	public void createCells(Workbook workbook, CellData cellData, Sheet sheet, HSSFCellStyle style) {
		List<String> titles = cellData.getTitlesList();
		// Without titles, row 0 stays empty, but the data still starts at row 1.
		if (titles != null) {
			Row head = sheet.createRow(0);
			for (int i = 0; i < titles.size(); i++) {
				Cell cell = head.createCell(i);
				cell.setCellValue(titles.get(i));
				cell.setCellStyle(style);
			}
		}
		if (cellData.getMap() == null) {
			return;
		}
		int rows = cellData.getMap().size();
		// Rows are looked up by the keys "1" up to the size: a map with keys "1" and "3" has size
		// 2, so row 1 is written, key "2" is missing and skipped, and "3" is never read.
		for (int r = 1; r <= rows; r++) {
			List<String> values = cellData.getMap().get(String.valueOf(r));
			if (values == null) {
				continue;
			}
			Row row = sheet.createRow(r);
			for (int i = 0; i < values.size(); i++) {
				row.createCell(i).setCellValue(values.get(i));
			}
		}
	}
}
