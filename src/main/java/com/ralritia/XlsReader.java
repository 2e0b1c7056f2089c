/*
 * Builds a document from an .xls workbook read with Apache POI. Each sheet gives a level-1 heading
 * paragraph with the sheet name, then a paragraph holding a Table2 whose cells carry the displayed
 * cell text. Merged regions become spans on their top-left cell, and column widths and row heights
 * are converted into the table's size lists. read(InputStream) also copies the workbook's summary
 * metadata onto the document.
 */
package com.ralritia;

import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 读取Excel文件,每个工作表一个标题段落和一个表格
 */
public class XlsReader implements XDocReader {

	public XDoc read(InputStream in) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook(in);
		XDoc doc = read(wb);
		MetadataCopier.copyMetadata(doc, wb.getSummaryInformation());
		return doc;
	}

	protected XDoc read(Workbook wb) {
		XDoc doc = new XDoc();
		DataFormatter fmt = new DataFormatter();
		FormulaEvaluator ev = wb.getCreationHelper().createFormulaEvaluator();
		for (int i = 0; i < wb.getNumberOfSheets(); i++) {
			Sheet sheet = wb.getSheetAt(i);
			Paragraph2 title = new Paragraph2(doc);
			title.headingLevel = 1;
			// Every sheet after the first starts on a new page.
			title.pageBreak = i > 0;
			title.createRun().text = wb.getSheetName(i);
			doc.paraList.add(title);
			// getLastRowNum is zero-based, hence the +1, while getLastCellNum is already one past
			// the last cell, so the widest row sets the column count.
			int rows = sheet.getLastRowNum() + 1, cols = 0;
			for (int r = 0; r < rows; r++) {
				if (sheet.getRow(r) != null)
					cols = Math.max(cols, sheet.getRow(r).getLastCellNum());
			}
			// An empty sheet keeps its heading but gets no table.
			if (sheet.getPhysicalNumberOfRows() == 0 || cols <= 0)
				continue;
			// 合并区域:左上单元记下跨度,其余单元不输出
			int[][] span = new int[rows][cols];
			// Every position in a region is marked -1, then its top-left is set to the region
			// index + 1, so 0 means a plain cell and region 0 stays distinct from it; ranges are
			// clipped to the grid.
			for (int m = 0; m < sheet.getNumMergedRegions(); m++) {
				CellRangeAddress a = sheet.getMergedRegion(m);
				for (int r = a.getFirstRow(); r <= a.getLastRow() && r < rows; r++) {
					for (int c = a.getFirstColumn(); c <= a.getLastColumn() && c < cols; c++)
						span[r][c] = -1;
				}
				if (a.getFirstRow() < rows && a.getFirstColumn() < cols)
					span[a.getFirstRow()][a.getFirstColumn()] = m + 1;
			}
			Table2 table = new Table2(doc);
			// Width and height are summed from the lists built below rather than by syncSizes.
			table.width = 0;
			table.height = 0;
			StringBuffer sb = new StringBuffer();
			for (int c = 0; c < cols; c++) {
				// POI column widths are in 1/256 of a character, divided here by 32; e.g. 2048
				// gives 64.
				int w = sheet.getColumnWidth(c) / 32;
				if (c > 0)
					sb.append(",");
				sb.append(w);
				table.width += w;
			}
			table.colWidths = sb.toString();
			sb.setLength(0);
			for (int r = 0; r < rows; r++) {
				Row row = sheet.getRow(r);
				// Points become pixels at 96 per inch, so e.g. 15 points gives 20; a missing row
				// takes the sheet's default height.
				int h = (int) ((row == null ? sheet.getDefaultRowHeightInPoints() : row.getHeightInPoints()) * 96 / 72);
				if (r > 0)
					sb.append(",");
				sb.append(h);
				table.height += h;
				for (int c = 0; c < cols; c++) {
					if (span[r][c] < 0)
						continue;
					TableCell2 tc = new TableCell2(doc);
					tc.row = r;
					tc.col = c;
					if (span[r][c] > 0) {
						CellRangeAddress a = sheet.getMergedRegion(span[r][c] - 1);
						tc.rowSpan = a.getLastRow() - a.getFirstRow() + 1;
						tc.colSpan = a.getLastColumn() - a.getFirstColumn() + 1;
					}
					Cell cell = row == null ? null : row.getCell(c);
					// Missing rows and cells still get an empty table cell, so the grid has gaps
					// only under merged areas.
					Block.setText(tc, cell == null ? "" : format(fmt, ev, cell));
					table.children.add(tc);
				}
			}
			table.rowHeights = sb.toString();
			Paragraph2 para = new Paragraph2(doc);
			para.children.add(table);
			doc.paraList.add(para);
		}
		return doc;
	}

	/**
	 * 单元格显示的文字,公式不能计算时用单元格的原值
	 */
	private String format(DataFormatter fmt, FormulaEvaluator ev, Cell cell) {
		try {
			return fmt.formatCellValue(cell, ev);
		} catch (RuntimeException e) {
			return cell.toString();
		}
	}
}
