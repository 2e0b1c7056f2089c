/*
 * Writes a document into a single-sheet .xls workbook with Apache POI, naming the sheet from the
 * document title or Sheet1. Paragraph text and tables are laid down row by row, with rowNo
 * tracking the next free sheet row and nested blocks recursed in order.
 */
package com.ralritia;

import com.hg.util.HgException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * 输出Excel表格:表格的单元为工作表的单元,段落文字各占一行
 */
public class XlsWriter {
	private HSSFSheet sheet;
	private int rowNo;

	private XlsWriter(HSSFSheet sheet) {
		this.sheet = sheet;
	}

	public static void write(XDoc doc, OutputStream os) throws HgException {
		HSSFWorkbook wb = new HSSFWorkbook();
		String title = doc.getMeta("title");
		// createSafeSheetName replaces characters that Excel forbids in sheet names and limits the
		// length.
		XlsWriter w = new XlsWriter(wb.createSheet(title.length() > 0 ? WorkbookUtil.createSafeSheetName(title) : "Sheet1"));
		w.writeParagraphs(doc.paraList);
		for (int i = 0; i < doc.shapeList.size(); i++) {
			if (doc.shapeList.get(i) instanceof Block)
				w.writeBlock((Block) doc.shapeList.get(i));
		}
		try {
			wb.write(os);
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	private void writeParagraphs(List paras) {
		for (int i = 0; i < paras.size(); i++) {
			if (!(paras.get(i) instanceof Paragraph2))
				continue;
			Paragraph2 p = (Paragraph2) paras.get(i);
			String s = p.toString();
			// An empty paragraph takes no row, unlike in the text writer, which prints a blank
			// line.
			if (s.length() > 0)
				sheet.createRow(rowNo++).createCell(0).setCellValue(s);
			for (int j = 0; j < p.children.size(); j++) {
				if (p.children.get(j) instanceof Block)
					writeBlock((Block) p.children.get(j));
			}
		}
	}

	private void writeBlock(Block b) {
		if (b instanceof Table2) {
			TableCell2[][] cells = TextWriter.getCells((Table2) b);
			for (int r = 0; r < cells.length; r++) {
				// Table rows are placed from rowNo onward, and rowNo moves past them only after
				// the whole table is written.
				HSSFRow row = sheet.createRow(rowNo + r);
				for (int c = 0; c < cells[r].length; c++) {
					TableCell2 cell = cells[r][c];
					if (cell == null)
						continue;
					// Each cell's text goes into the same column index it has in the document
					// table, so every table starts at column A.
					row.createCell(c).setCellValue(TextWriter.getText(cell));
					if (cell.rowSpan > 1 || cell.colSpan > 1)
						sheet.addMergedRegion(new CellRangeAddress(rowNo + r, rowNo + r + Math.max(1, cell.rowSpan) - 1, c, c + Math.max(1, cell.colSpan) - 1));
				}
			}
			rowNo += cells.length;
			return;
		}
		// A block that is not a table writes its paragraphs first, then its nested blocks.
		writeParagraphs(b.getParagraphs());
		List shapes = b.getShapes();
		for (int i = 0; i < shapes.size(); i++) {
			if (shapes.get(i) instanceof Block)
				writeBlock((Block) shapes.get(i));
		}
	}
}
