/*
 * Element panel for a Cursor2 model that loads its row set through the model as a DataSource; the
 * XDoc constructor wraps the document in a new Cursor2.
 */
package com.ralritia;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

public class GroupNode extends ElementPanel {

	public GroupNode(DocDesigner doc, Cursor2 model) {
		super(doc, model);
	}
	
	public GroupNode(DocDesigner doc, XDoc model) {
		this(doc, new Cursor2(model));
	}
	
	public RowSet getRowSet(DbConnection conn) throws HgException {
		return ((DataSource)model).loadRowSet(conn);
	}
	
	protected ElementPanel createEmptyCopy() {
		return new GroupNode(editor, (Cursor2)model.clone());
	}
	
	protected String getIconName() {
		return "group";
	}
	
}
