/*
 * Designer panel for a cross-table element: it wraps a ViewModel, which fetchRows casts to
 * DataSource to load a RowSet over the given connection, and it copies itself by cloning that
 * model into a new panel with the same editor.
 */
package com.ralritia;

import com.hg.data.RowSet;
import com.hg.util.HgException;

/**
 * 交叉表元素面板
 */
public class CrossTableView extends ElementPanel{
	/**
     * 构造方法
	 * @param model 视图模型
	 */
	public CrossTableView(DocDesigner owner, ViewModel model) {
		super(owner, model);
	}
    public RowSet fetchRows(com.hg.sql.DbConnection conn) throws HgException{
        return ((DataSource)model).loadRowSet(conn);
    }
	/**
     * 构造方法
	 * @param doc XDOC
	 */
	public CrossTableView(DocDesigner owner, XDoc doc) {
		this(owner, new ViewModel(doc));
	}
    protected String getIconName() {
        return "crosstable";
    }
    protected ElementPanel createEmptyCopy() {
        return new CrossTableView(editor, (ViewModel)model.clone());
    }
}
