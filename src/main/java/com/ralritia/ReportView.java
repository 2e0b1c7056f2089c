/*
 * A canvas that holds one table panel at an absolute position. Tables added later are merged into
 * that panel at its selected cell instead of being placed on their own.
 */
package com.ralritia;

/**
 * 报表视图:放置一个表格,加入的表格并入其中
 */
public class ReportView extends DocCanvas {
	protected com.ralritia.Selection grid;

	public ReportView(DocDesigner editor, com.ralritia.Selection grid) {
		super(editor);
		this.grid = grid;
		setLayout(null);
		add(grid);
	}

	public com.ralritia.Selection getGrid() {
		return grid;
	}

	public void addTable(com.ralritia.Selection table) {
		grid.mergeTable(table);
	}
}
