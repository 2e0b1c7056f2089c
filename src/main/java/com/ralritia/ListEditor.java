/*
 * Designer panel for a DataSource element: fetchRows hands the caller's connection to the model's
 * loadRowSet, and a copy clones the model.
 */
package com.ralritia;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

/**
 * 数据列表元素面板
 */
public class ListEditor extends ElementPanel {

	public ListEditor(DocDesigner editor, DataSource model) {
		super(editor, model);
	}

	public ListEditor(DocDesigner editor, XDoc doc) {
		this(editor, new DataSource(doc));
	}

	public RowSet fetchRows(DbConnection conn) throws HgException {
		return ((DataSource) model).loadRowSet(conn);
	}

	protected ElementPanel createEmptyCopy() {
		return new ListEditor(editor, (DataSource) model.clone());
	}

	protected String getIconName() {
		return "table";
	}
}
