/*
 * Parses CSV text into rows of string fields, then builds a new document whose one paragraph holds
 * a single table with a cell per field. Each row gets the fixed height and each column the fixed
 * width, so the table size is a plain product of counts.
 */
package com.ralritia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * 将CSV文本转换为一个表格
 */
public class CsvReader {
	private static final int COL_WIDTH = 80;
	private static final int ROW_HEIGHT = 24;

	/**
	 * 每行一个表格行,每个字段一个单元,单元中一个段落
	 */
	public XDoc read(Reader in) throws IOException {
		XDoc doc = new XDoc();
		ArrayList rows = parse(in);
		int cols = 0;
		// The column count is that of the longest row, since rows may have different numbers of
		// fields.
		for (int i = 0; i < rows.size(); i++)
			cols = Math.max(cols, ((ArrayList) rows.get(i)).size());
		Table2 table = new Table2(doc);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.size(); i++) {
			ArrayList fields = (ArrayList) rows.get(i);
			for (int j = 0; j < fields.size(); j++) {
				TableCell2 cell = new TableCell2(doc);
				cell.row = i;
				cell.col = j;
				Block.setText(cell, (String) fields.get(j));
				table.children.add(cell);
			}
			// rowHeights and colWidths are comma-separated lists; three rows give "24,24,24".
			if (i > 0)
				sb.append(",");
			sb.append(ROW_HEIGHT);
		}
		table.rowHeights = sb.toString();
		sb.setLength(0);
		for (int j = 0; j < cols; j++) {
			if (j > 0)
				sb.append(",");
			sb.append(COL_WIDTH);
		}
		table.colWidths = sb.toString();
		// For example 3 columns by 2 rows give a table 240 wide and 48 high.
		table.width = cols * COL_WIDTH;
		table.height = rows.size() * ROW_HEIGHT;
		Paragraph2 para = new Paragraph2(doc);
		para.children.add(table);
		doc.paraList.add(para);
		// The reader passed in is closed here, so the caller cannot reuse it.
		in.close();
		return doc;
	}

	/**
	 * 逗号分隔字段,双引号内可含逗号、换行和成对的双引号
	 */
	private ArrayList parse(Reader r) throws IOException {
		BufferedReader in = new BufferedReader(r);
		ArrayList rows = new ArrayList();
		ArrayList fields = new ArrayList();
		StringBuffer field = new StringBuffer();
		boolean quoted = false, empty = true;
		int c;
		while ((c = in.read()) != -1) {
			if (quoted) {
				if (c == '"') {
					// One character is peeked with mark and reset: a doubled quote inside quotes
					// adds one literal quote, anything else ends the quoted part and is read again
					// normally.
					in.mark(1);
					if (in.read() == '"') {
						field.append('"');
					} else {
						in.reset();
						quoted = false;
					}
				} else {
					field.append((char) c);
				}
			} else if (c == '"') {
				quoted = true;
				empty = false;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
				empty = false;
			} else if (c == '\n') {
				fields.add(field.toString());
				rows.add(fields);
				fields = new ArrayList();
				field.setLength(0);
				// empty records whether the current line has content yet, so a final newline adds
				// no blank row.
				empty = true;
			} else if (c != '\r') {
				field.append((char) c);
				empty = false;
			}
		}
		// A last line without a newline is still added as a row.
		if (!empty) {
			fields.add(field.toString());
			rows.add(fields);
		}
		return rows;
	}
}
