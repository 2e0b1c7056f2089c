/*
 * Buffers a document's cell texts in a row-by-column grid and prints them as comma-separated lines
 * to the given writer. initGrid must run first to size the arrays; row heights, column widths,
 * merged regions and cell texts then fill them, and writeRows prints the whole grid and flushes
 * the writer.
 */
package com.ralritia;

import com.hg.util.StringUtil;

import java.io.PrintWriter;

/**
 * 将一个XDoc对象保存为CSV格式的文件。
 * 
 */
public class CsvExporter extends DocExporter {
	private PrintWriter writer;

	/**
	 * Only the lengths of these arrays are read, as the row and column counts for writeRows.
	 */
	private int[] rowHeights, colWidths;
	private Object[][] cells;

	public CsvExporter(XDoc doc, PrintWriter writer) throws Exception {
		super(doc);
		this.writer = writer;
	}

	protected void writeRows(int rowEnd) {
		for (int row = 0; row < rowHeights.length; row++) {
			if (row > 0)
				writer.println();
			for (int col = 0; col < colWidths.length; col++) {
				if (col > 0)
					writer.print(",");
				if (cells[row][col] != null) {
					String cell = (String) cells[row][col];
					if (cell.indexOf("\"") >= 0) {
						cell = StringUtil.replace(cell, "\"", "\"\"");
					}
					// Quotes are doubled first, so a"b becomes a""b, and because it still holds a
					// quote it is then wrapped as "a""b".
					if (cell.indexOf("\"") >= 0 || cell.indexOf("\n") >= 0
							|| cell.indexOf(",") >= 0
							|| cell.startsWith(" ") || cell.endsWith(" ")) {
						cell = new StringBuffer("\"").append(cell)
								.append("\"").toString();
					}
					writer.print(cell);
				}
			}
		}
		writer.flush();
	}

	protected void initGrid(int rows, int cols) {
		rowHeights = new int[rows];
		colWidths = new int[cols];
		cells = new Object[rows][cols];
	}

	protected void addRow(int row, int height) {
		rowHeights[row] = height;
	}

	protected void setColumnWidth(int col, int width) {
		colWidths[col] = width;
	}

	/**
	 * Bounds are inclusive. The anchor cell gets an empty string, which a later writeCell can
	 * replace, and every other covered cell becomes an empty field.
	 */
	protected void addMergedRegion(int row0, int col0, int row1, int col1) {
		for (int row = row0; row < row1 + 1; row++) {
			for (int col = col0; col < col1 + 1; col++) {
				if (row == row0 && col == col0) {
					cells[row][col] = "";
				} else {
					cells[row][col] = null;
				}
			}
		}
	}

	protected void writeCell(Block bo, int row, int col, String text) {
		cells[row][col] = text;
	}

}
