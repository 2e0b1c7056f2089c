/*
 * Lays a document out as a grid for table-like export formats. export measures each table cell,
 * plain paragraph and top-level block into a rectangle, takes all distinct edges as grid lines,
 * then calls the hooks in a fixed order: initGrid, setupSheet, addRow per row, setColumnWidth per
 * column, then per block an optional merge, styleCell and either addImage or writeCell, and
 * writeRows last.
 */
package com.ralritia;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 将文档排成行列的表格导出:图形按位置,段落中的表格按其行高列宽,其他段落各占一行。
 * 子类实现表格的各步骤
 */
public abstract class DocExporter {
	protected XDoc ctx;

	public DocExporter(XDoc doc) {
		ctx = doc;
	}

	public void export() throws Exception {
		ArrayList blocks = new ArrayList(), rects = new ArrayList();
		int y = 0;
		// Plain paragraphs span the printable width of the paper.
		int w = ctx.getPaper().getPrintableWidth();
		for (int i = 0; i < ctx.paraList.size(); i++) {
			if (!(ctx.paraList.get(i) instanceof Paragraph2))
				continue;
			Paragraph2 p = (Paragraph2) ctx.paraList.get(i);
			Table2 t = null;
			// Only the first table of a paragraph is taken; when one exists, the paragraph's other
			// children are not exported.
			for (int j = 0; j < p.children.size() && t == null; j++) {
				if (p.children.get(j) instanceof Table2)
					t = (Table2) p.children.get(j);
			}
			if (t != null) {
				// Sizes are synced first so cell positions and the table height are current.
				t.syncSizes();
				for (int j = 0; j < t.children.size(); j++) {
					TableCell2 c = (TableCell2) t.children.get(j);
					// Cells covered by a merge are skipped; the owning cell's rectangle already
					// spans them.
					if (c.mergeOwner != null)
						continue;
					blocks.add(c);
					// Cell y is relative to the table, so the running offset is added.
					rects.add(new Rectangle(c.x, y + c.y, c.width, c.height));
				}
				y += t.height;
			} else {
				Block b = new Block(ctx);
				b.children.add(p);
				// The paragraph is measured at the printable width inside a temporary block; the
				// height is at least 1 so no row is zero high.
				int h = Math.max(1, DocPrintable.drawParagraphs(null, b.children, 0, 0, w));
				blocks.add(b);
				rects.add(new Rectangle(0, y, w, h));
				y += h;
			}
		}
		for (int i = 0; i < ctx.shapeList.size(); i++) {
			if (ctx.shapeList.get(i) instanceof Block) {
				Block b = (Block) ctx.shapeList.get(i);
				blocks.add(b);
				rects.add(new Rectangle(b.x, b.y, b.width, b.height));
			}
		}
		ArrayList xs = new ArrayList(), ys = new ArrayList();
		for (int i = 0; i < rects.size(); i++) {
			Rectangle r = (Rectangle) rects.get(i);
			addEdge(xs, r.x);
			addEdge(xs, r.x + r.width);
			addEdge(ys, r.y);
			addEdge(ys, r.y + r.height);
		}
		Collections.sort(xs);
		Collections.sort(ys);
		// N distinct edges bound N - 1 rows or columns; with no content both counts are 0.
		int rows = Math.max(0, ys.size() - 1), cols = Math.max(0, xs.size() - 1);
		initGrid(rows, cols);
		setupSheet(0);
		for (int i = 0; i < rows; i++)
			addRow(i, edge(ys, i + 1) - edge(ys, i));
		for (int i = 0; i < cols; i++)
			setColumnWidth(i, edge(xs, i + 1) - edge(xs, i));
		for (int i = 0; i < blocks.size(); i++) {
			Block b = (Block) blocks.get(i);
			Rectangle r = (Rectangle) rects.get(i);
			// Edge indexes turn a rectangle into grid cells: with x edges 0, 40 and 100, a
			// rectangle from 0 to 100 covers columns 0 to 1.
			int c0 = xs.indexOf(new Integer(r.x)), r0 = ys.indexOf(new Integer(r.y));
			int c1 = xs.indexOf(new Integer(r.x + r.width)) - 1, r1 = ys.indexOf(new Integer(r.y + r.height)) - 1;
			// A rectangle of zero width or height maps to no cell and is skipped.
			if (c1 < c0 || r1 < r0)
				continue;
			if (c1 > c0 || r1 > r0)
				addMergedRegion(r0, c0, r1, c1);
			styleCell(b, r0, c0);
			String text = getText(b);
			// The image rectangle holds the first column and row and the end column and row plus
			// one, in grid cells, not document units.
			if (text == null)
				addImage(b, new Rectangle(c0, r0, c1 + 1, r1 + 1));
			else
				writeCell(b, r0, c0, text);
		}
		writeRows(rows);
	}

	/**
	 * 块中第一段有文字元素时为各段的文字,否则为null(作为图片导出)
	 */
	private static String getText(Block b) {
		// Image boxes and blocks without paragraphs are exported as images.
		if (b instanceof ImageBox || b.getParagraphs().size() == 0)
			return null;
		Paragraph2 p = (Paragraph2) b.getParagraphs().get(0);
		if (p.children.size() == 0 || !(p.children.get(0) instanceof TextRun2))
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.getParagraphs().size(); i++) {
			if (i > 0)
				sb.append("\n");
			// Paragraphs are joined with newlines using their toString text.
			sb.append(b.getParagraphs().get(i));
		}
		return sb.toString();
	}

	private static void addEdge(ArrayList l, int v) {
		if (!l.contains(new Integer(v)))
			l.add(new Integer(v));
	}

	private static int edge(ArrayList l, int i) {
		return ((Integer) l.get(i)).intValue();
	}

	/**
	 * Hooks with empty bodies are optional; the abstract ones must be implemented by each
	 * exporter.
	 */
	protected void initGrid(int rows, int cols) {
	}

	protected void setupSheet(int index) {
	}

	protected abstract void addRow(int row, int height);

	protected abstract void setColumnWidth(int col, int width);

	protected abstract void addMergedRegion(int firstRow, int firstCol, int lastRow, int lastCol);

	protected void styleCell(Block block, int row, int col) {
	}

	protected void addImage(Block block, Rectangle cells) throws Exception {
	}

	protected abstract void writeCell(Block block, int row, int col, String text);

	protected void writeRows(int rowEnd) {
	}
}
