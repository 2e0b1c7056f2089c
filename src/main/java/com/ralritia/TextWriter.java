/*
 * Writes a document as plain text: top-level paragraphs first, then the blocks in the document's
 * shape list, recursing into nested blocks. Tables print one line per grid row, with cell text
 * joined by tabs. getCells and getText are shared with the XAML and Excel writers.
 */
package com.ralritia;

import java.io.PrintWriter;
import java.util.List;

/**
 * 输出纯文本:每个段落一行,表格每行一行,单元文字以制表符分隔
 */
public class TextWriter {

	public void write(XDoc doc, PrintWriter out) {
		writeParagraphs(doc.paraList, out);
		for (int i = 0; i < doc.shapeList.size(); i++) {
			if (doc.shapeList.get(i) instanceof Block)
				writeBlock((Block) doc.shapeList.get(i), out);
		}
		out.flush();
	}

	private void writeParagraphs(List paras, PrintWriter out) {
		for (int i = 0; i < paras.size(); i++) {
			if (!(paras.get(i) instanceof Paragraph2))
				continue;
			Paragraph2 p = (Paragraph2) paras.get(i);
			String s = p.toString();
			boolean hasBlock = false;
			for (int j = 0; j < p.children.size(); j++) {
				if (p.children.get(j) instanceof Block)
					hasBlock = true;
			}
			// A paragraph that holds only blocks prints no empty line, but a paragraph with
			// neither text nor blocks still prints one, so blank lines are kept.
			if (s.length() > 0 || !hasBlock)
				out.println(s);
			// Blocks inside a paragraph are written after its text line.
			for (int j = 0; j < p.children.size(); j++) {
				if (p.children.get(j) instanceof Block)
					writeBlock((Block) p.children.get(j), out);
			}
		}
	}

	private void writeBlock(Block b, PrintWriter out) {
		if (b instanceof Table2) {
			TableCell2[][] cells = getCells((Table2) b);
			for (int r = 0; r < cells.length; r++) {
				StringBuffer sb = new StringBuffer();
				for (int c = 0; c < cells[r].length; c++) {
					if (c > 0)
						sb.append('\t');
					// A null position gives an empty field but still gets its tab, so every line
					// of a table has the same number of tabs.
					if (cells[r][c] != null)
						sb.append(getText(cells[r][c]));
				}
				out.println(sb.toString());
			}
			return;
		}
		writeParagraphs(b.getParagraphs(), out);
		List shapes = b.getShapes();
		for (int i = 0; i < shapes.size(); i++) {
			if (shapes.get(i) instanceof Block)
				writeBlock((Block) shapes.get(i), out);
		}
	}

	/**
	 * 表格单元按行列排成的网格,被合并的位置为null
	 */
	static TableCell2[][] getCells(Table2 t) {
		// The grid size is the furthest edge any cell's span reaches, and children that are not
		// TableCell2 are skipped; e.g. one cell at 0,0 with colSpan 3 gives a 1 by 3 grid with two
		// null entries.
		int rows = 0, cols = 0;
		for (int i = 0; i < t.children.size(); i++) {
			if (t.children.get(i) instanceof TableCell2) {
				TableCell2 c = (TableCell2) t.children.get(i);
				rows = Math.max(rows, c.row + Math.max(1, c.rowSpan));
				cols = Math.max(cols, c.col + Math.max(1, c.colSpan));
			}
		}
		TableCell2[][] cells = new TableCell2[rows][cols];
		for (int i = 0; i < t.children.size(); i++) {
			if (t.children.get(i) instanceof TableCell2) {
				TableCell2 c = (TableCell2) t.children.get(i);
				cells[c.row][c.col] = c;
			}
		}
		return cells;
	}

	/**
	 * 块中段落的文字,段落之间以空格分隔
	 */
	static String getText(Block b) {
		StringBuffer sb = new StringBuffer();
		List paras = b.getParagraphs();
		for (int i = 0; i < paras.size(); i++) {
			if (!(paras.get(i) instanceof Paragraph2))
				continue;
			// A space goes between paragraphs but not before the first, and entries that are not
			// paragraphs add nothing.
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(paras.get(i).toString());
		}
		return sb.toString();
	}
}
