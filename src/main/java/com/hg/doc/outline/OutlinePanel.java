/*
 * Swing panel showing a document's outline as a tree under a toolbar; setDoc replaces the tree
 * model with one built from the document's DocElement2 list and then expands the rows.
 */
package com.hg.doc.outline;

import com.ralritia.DocElement2;
import com.ralritia.XDoc;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;

public class OutlinePanel extends JPanel {
    public XDoc doc;
    public JTree tree;
    public JToolBar toolBar = new JToolBar("大纲");

	public OutlinePanel() {
		super(new BorderLayout());
		
		toolBar.setRollover(true);
		add(toolBar, BorderLayout.NORTH);

		tree = new JTree(new OutlineModel(new ArrayList()));
		
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}
	
	public void setDoc(XDoc doc) {
		this.doc = doc;
		
		tree.setModel(new OutlineModel(DocElement2.fromDoc(this.doc)));

		// getRowCount grows as rows expand, and the loop condition is re-read on each pass, so
		// newly revealed rows are expanded too.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}

	public boolean hasMultipleRows() {
		if (tree.getRowCount() > 1) {
			return true;
		}
		
		return false;
	}
}
