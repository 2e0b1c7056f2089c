/*
 * Selection panel for a table in the designer; copies are built from copyTable.
 */
package com.ralritia;

/**
 * 文档中的表格元素面板
 */
public class TableEditor extends Selection {

	public TableEditor(DocDesigner editor, Table2 table) {
		super(editor, table);
	}

	protected ElementPanel createEmptyCopy() {
		return new TableEditor(editor, copyTable());
	}
}
