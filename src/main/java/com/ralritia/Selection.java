/*
 * Shows a Table2 as a grid. loadCells builds the cells matrix and the row and column sizes from
 * the model, and both loadCells and updateBounds must run again after any change to the model's
 * cells or sizes. Clicks map panel coordinates to a cell through cellAt. A double click opens a
 * ContainerView over that cell, which stopEditing writes back and removes before any selection
 * change, merge or sync. mergeTable pastes another table's cells at the selected cell and grows
 * the grid where needed.
 */
package com.ralritia;

import com.hg.util.HgException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * 表格面板:单元按行列排在cells中,被合并的位置为合并它的单元。单击选定单元,双击在单元上打开编辑面板。
 * 类体中的Selection是DocCanvas的内部类,本类须写全名com.ralritia.Selection
 */
public class Selection extends ElementPanel {
	public TableCell2[][] cells;
	/** 行高、列宽 */
	public int[] rows, cols;
	/** 选定的单元,x为列,y为行 */
	public Point selectedCell = new Point(0, 0);
	protected ContainerView cellView;

	public Selection(DocDesigner editor, Table2 table) {
		super(editor, table);
		loadCells();
		updateBounds();
	}

	protected void loadCells() {
		Table2 table = (Table2) model;
		table.syncSizes();
		rows = toInts(table.rowHeights);
		cols = toInts(table.colWidths);
		// Positions that no cell covers stay null.
		cells = new TableCell2[rows.length][cols.length];
		for (int i = 0; i < table.children.size(); i++) {
			TableCell2 c = (TableCell2) table.children.get(i);
			// Cells with a merge owner are skipped; their positions are filled by the owning
			// cell's span.
			if (c.mergeOwner != null)
				continue;
			// A span below 1 counts as 1, and spans are cut off at the grid edge; e.g. a cell at
			// row 2 with rowSpan 3 in a 4-row table covers rows 2 and 3 only.
			for (int r = c.row; r < Math.min(rows.length, c.row + Math.max(1, c.rowSpan)); r++) {
				for (int k = c.col; k < Math.min(cols.length, c.col + Math.max(1, c.colSpan)); k++)
					cells[r][k] = c;
			}
		}
	}

	/**
	 * An empty size list gives no rows or columns instead of a parse error on "".
	 */
	private static int[] toInts(String s) {
		if (s.length() == 0)
			return new int[0];
		String[] a = s.split(",");
		int[] ret = new int[a.length];
		for (int i = 0; i < a.length; i++)
			ret[i] = Integer.parseInt(a[i].trim());
		return ret;
	}

	/**
	 * 面板坐标处的单元位置,不在单元上时为null
	 */
	protected Point cellAt(int x, int y) {
		// The panel draws cells offset by one step unit, so that offset is removed before
		// converting to model units.
		int mx = editor.unscaled(x - editor.getStepUnit());
		int my = editor.unscaled(y - editor.getStepUnit());
		int col = -1, row = -1;
		// Column edges are running sums of widths; e.g. with widths 50 and 30, mx 60 is not below
		// 50 but is below 80, so it falls in column 1; x values past the last edge give null.
		for (int i = 0, w = 0; i < cols.length && col < 0; i++) {
			w += cols[i];
			if (mx >= 0 && mx < w)
				col = i;
		}
		for (int i = 0, h = 0; i < rows.length && row < 0; i++) {
			h += rows[i];
			if (my >= 0 && my < h)
				row = i;
		}
		return col < 0 || row < 0 ? null : new Point(col, row);
	}

	protected void onClick(int x, int y, MouseEvent evt) {
		Point p = cellAt(x, y);
		if (p != null) {
			stopEditing();
			selectedCell = p;
			repaint();
		}
	}

	protected void onDoubleClick(MouseEvent evt) {
		Point p = cellAt(evt.getX(), evt.getY());
		if (p == null) {
			super.onDoubleClick(evt);
			return;
		}
		selectedCell = p;
		stopEditing();
		// Positions left null by loadCells would hand the cell view a null cell.
		cellView = new ContainerView(editor, cells[p.y][p.x]);
		cellView.selection2 = this;
		add(cellView);
		cellView.requestFocus();
		repaint();
	}

	/**
	 * 结束单元编辑,编辑的内容写回单元
	 */
	public void stopEditing() {
		if (cellView != null) {
			cellView.syncModel();
			remove(cellView);
			cellView = null;
			repaint();
		}
	}

	/**
	 * 表格的子元素就是单元,由单元编辑面板写回
	 */
	public DocElement syncModel() {
		stopEditing();
		return model;
	}

	/**
	 * 把另一个表格的单元放到本表格选定单元处,覆盖原有单元,行列不够时按另一表格的行高列宽增加
	 */
	public void mergeTable(com.ralritia.Selection other) {
		stopEditing();
		Table2 table = (Table2) model;
		int r0 = selectedCell.y, c0 = selectedCell.x;
		// The grid grows only as far as the pasted table reaches; e.g. 3 rows with the paste at
		// row 2 and 4 pasted rows gives 6 rows. New rows take their heights from the pasted table.
		int nRows = Math.max(rows.length, r0 + other.rows.length);
		int nCols = Math.max(cols.length, c0 + other.cols.length);
		StringBuffer rh = new StringBuffer(), cw = new StringBuffer();
		for (int i = 0; i < nRows; i++)
			rh.append(i > 0 ? "," : "").append(i < rows.length ? rows[i] : other.rows[i - r0]);
		for (int i = 0; i < nCols; i++)
			cw.append(i > 0 ? "," : "").append(i < cols.length ? cols[i] : other.cols[i - c0]);
		// Cells whose top-left position falls in the pasted area are dropped. The loop runs
		// backwards so removals do not shift indexes still to be visited.
		for (int i = table.children.size() - 1; i >= 0; i--) {
			TableCell2 c = (TableCell2) table.children.get(i);
			if (c.row >= r0 && c.row < r0 + other.rows.length && c.col >= c0 && c.col < c0 + other.cols.length)
				table.children.remove(i);
		}
		for (int r = 0; r < nRows; r++) {
			for (int k = 0; k < nCols; k++) {
				boolean merged = r >= r0 && r < r0 + other.rows.length && k >= c0 && k < c0 + other.cols.length;
				// Positions that the grid gains outside the pasted area get empty filler cells, so
				// the grown grid has no holes.
				if (!merged && (r >= rows.length || k >= cols.length)) {
					TableCell2 cell = new TableCell2(table.document);
					cell.row = r;
					cell.col = k;
					table.children.add(cell);
				}
			}
		}
		for (int i = 0; i < other.model.children.size(); i++) {
			TableCell2 c = (TableCell2) other.model.children.get(i);
			// The other table's cell objects are moved, not copied: they are rebound to this
			// document and shifted by the paste offset.
			c.document = table.document;
			c.row += r0;
			c.col += c0;
			table.children.add(c);
		}
		table.rowHeights = rh.toString();
		table.colWidths = cw.toString();
		loadCells();
		updateBounds();
		repaint();
	}

	protected void paintContent(Graphics g) {
		super.paintContent(g);
		// The bounds check guards a selected cell that lies outside the grid after the table has
		// shrunk.
		if (selected && selectedCell.y < rows.length && selectedCell.x < cols.length) {
			TableCell2 c = cells[selectedCell.y][selectedCell.x];
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.BLUE);
			g2.setStroke(new BasicStroke(2));
			g2.drawRect(editor.getStepUnit() + editor.scaled(c.x), editor.getStepUnit() + editor.scaled(c.y),
					editor.scaled(c.width), editor.scaled(c.height));
		}
	}

	/**
	 * 连同单元内容复制的表格
	 */
	protected Table2 copyTable() {
		try {
			return (Table2) DocElement.copyTree(model.document, model);
		} catch (HgException e) {
			throw new RuntimeException(e);
		}
	}

	protected ElementPanel createEmptyCopy() {
		return new com.ralritia.Selection(editor, copyTable());
	}
}
