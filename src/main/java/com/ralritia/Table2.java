/*
 * Models a table whose cells are TableCell2 children placed by row and col, with row heights and
 * column widths kept as comma-separated text. setGrid and initCells rebuild the grid. syncSizes
 * runs before every draw: it takes the grid size from the cells' positions and spans, pads or
 * trims the size lists to fit, marks cells covered by a span, and sets each remaining cell's
 * bounds through getCellBounds. The table's width and height are the sums of those sizes.
 */
package com.ralritia;

import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.awt.Rectangle;
import java.awt.Graphics2D;
import java.util.HashMap;

/**
 * 表格,rowHeights和colWidths为逗号分隔的行高和列宽
 */
public class Table2 extends Block {
	public String rowHeights, colWidths;

	public Table2(XDoc doc) {
		super(doc);
	}

	public Table2(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new Table2(doc, getAttMap());
	}

	public Object clone() {
		return new Table2(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "table2";
		rowHeights = "";
		colWidths = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		rowHeights = MapUtil.getString(m, "rowHeights", rowHeights);
		colWidths = MapUtil.getString(m, "colWidths", colWidths);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("rowHeights", rowHeights);
		m.put("colWidths", colWidths);
		// Raw attributes are merged last, so an entry there with the same key overrides the values
		// set above.
		m.putAll(attributes);
		return m;
	}

	/**
	 * 建立rows行cols列的单元
	 */
	public void initCells(int rows, int cols) {
		// The defaults of 20 per row and 60 per column match the fallbacks that syncSizes uses.
		setGrid(rows, cols, 20, 60);
	}

	/**
	 * rows行cols列的空表格,各行高rowHeight,各列宽colWidth
	 */
	public void setGrid(int rows, int cols, int rowHeight, int colWidth) {
		children.clear();
		StringBuffer rh = new StringBuffer(), cw = new StringBuffer();
		for (int r = 0; r < rows; r++) {
			rh.append(r > 0 ? "," : "").append(rowHeight);
			for (int c = 0; c < cols; c++) {
				TableCell2 cell = new TableCell2(document);
				cell.row = r;
				cell.col = c;
				children.add(cell);
			}
		}
		for (int c = 0; c < cols; c++)
			cw.append(c > 0 ? "," : "").append(colWidth);
		rowHeights = rh.toString();
		colWidths = cw.toString();
		syncSizes();
	}

	/**
	 * 按行高列宽设置表格和各单元的位置大小,被合并的单元的mergeOwner为合并它的单元
	 */
	public void syncSizes() {
		int rows = 0, cols = 0;
		for (int i = 0; i < children.size(); i++) {
			TableCell2 c = (TableCell2) children.get(i);
			// Spans below 1 count as 1, so the grid always covers each cell's own slot. For
			// example, a cell at row 2 with rowSpan 2 needs at least 4 rows.
			rows = Math.max(rows, c.row + Math.max(1, c.rowSpan));
			cols = Math.max(cols, c.col + Math.max(1, c.colSpan));
		}
		// Each list is padded with the default or cut to the grid size, then written back, so the
		// text has one entry per row or column. For example, "30" for three rows becomes
		// "30,20,20".
		int[] rh = toSizes(rowHeights, rows, 20), cw = toSizes(colWidths, cols, 60);
		rowHeights = toText(rh);
		colWidths = toText(cw);
		TableCell2[][] grid = new TableCell2[rows][cols];
		for (int i = 0; i < children.size(); i++) {
			TableCell2 c = (TableCell2) children.get(i);
			// Marks are cleared first so that a cell no longer under a changed span does not keep
			// an old owner.
			c.mergeOwner = null;
			grid[c.row][c.col] = c;
		}
		for (int i = 0; i < children.size(); i++) {
			TableCell2 c = (TableCell2) children.get(i);
			// A cell already covered by the span of a cell earlier in the list gets no bounds of
			// its own.
			if (c.mergeOwner != null)
				continue;
			for (int r = c.row; r < c.row + Math.max(1, c.rowSpan); r++) {
				for (int k = c.col; k < c.col + Math.max(1, c.colSpan); k++) {
					if ((r != c.row || k != c.col) && grid[r][k] != null)
						grid[r][k].mergeOwner = c;
				}
			}
			Rectangle b = getCellBounds(rh, cw, grid, c.row, c.col);
			c.setAnchor(b);
		}
		width = 0;
		for (int i = 0; i < cw.length; i++)
			width += cw[i];
		height = 0;
		for (int i = 0; i < rh.length; i++)
			height += rh[i];
	}

	private static int[] toSizes(String s, int n, int def) {
		String[] a = s.split(",");
		int[] ret = new int[n];
		for (int i = 0; i < n; i++)
			ret[i] = i < a.length ? NumberUtil.toInt(a[i].trim(), def) : def;
		return ret;
	}

	private static String toText(int[] a) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++)
			sb.append(i > 0 ? "," : "").append(a[i]);
		return sb.toString();
	}

	/**
	 * 第r行第c列的单元连同其合并的行列所占的区域
	 */
	public Rectangle getCellBounds(int[] rowH, int[] colW, TableCell2[][] grid, int r, int c) {
		TableCell2 cell = grid[r][c];
		int x = 0, y = 0, w = 0, h = 0;
		// x and y sum the sizes before the cell; w and h sum the sizes it spans, cut off at the
		// table edge. With column widths 60,80,50, a cell at column 1 spanning 5 columns gets x 60
		// and width 130.
		for (int i = 0; i < c; i++)
			x += colW[i];
		for (int i = 0; i < r; i++)
			y += rowH[i];
		for (int i = c; i < Math.min(colW.length, c + Math.max(1, cell.colSpan)); i++)
			w += colW[i];
		for (int i = r; i < Math.min(rowH.length, r + Math.max(1, cell.rowSpan)); i++)
			h += rowH[i];
		return new Rectangle(x, y, w, h);
	}

	public void draw(Graphics2D g) {
		// Sizes are recomputed on every draw, so edits to spans or size text show without a
		// separate sync.
		syncSizes();
		super.draw(g);
	}
}
