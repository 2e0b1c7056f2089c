/*
 * Designer panel for a table cell model; a copy wraps a clone of the cell.
 */
package com.ralritia;

/**
 * 表格单元面板
 */
public class TableCellPanel extends ElementPanel {

	public TableCellPanel(DocDesigner editor, TableCell2 model) {
		super(editor, model);
	}

	protected ElementPanel createEmptyCopy() {
		return new TableCellPanel(editor, (TableCell2) model.clone());
	}
}
