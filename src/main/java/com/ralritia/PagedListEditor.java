/*
 * Designer panel for a PagedList element: loadPagedRows asks the model for its rows on the given
 * connection, and a copy clones the model into a new panel.
 */
package com.ralritia;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

/**
 * 分页数据列表元素面板
 */
public class PagedListEditor extends ElementPanel {

	public PagedListEditor(DocDesigner editor, PagedList model) {
		super(editor, model);
	}

	public PagedListEditor(DocDesigner editor, XDoc doc) {
		this(editor, new PagedList(doc));
	}

	public RowSet loadPagedRows(DbConnection conn) throws HgException {
		return ((PagedList) model).loadRowSet(conn);
	}

	protected ElementPanel createEmptyCopy() {
		return new PagedListEditor(editor, (PagedList) model.clone());
	}

	protected String getIconName() {
		return "pageset";
	}
}
