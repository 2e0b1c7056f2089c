/*
 * Outline panel: shows a document's heading tree with the root hidden, and when a heading node is
 * selected it sends that node's page and position to the viewer. navTo selects a node by its
 * heading texts, and the selection event that follows moves the viewer as well.
 */
package com.hg.pdfviewer;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * 文档的目录:选中一项时阅读器转到该标题
 */
public class TocPanel extends JScrollPane implements TreeSelectionListener {
	private JTree tree = new JTree(new DefaultMutableTreeNode());
	private Document2 document;
	private JpdViewer viewer;

	public TocPanel(ArrayList docs, JpdViewer viewer) {
		this.viewer = viewer;
		tree.setRootVisible(false);
		tree.addTreeSelectionListener(this);
		setViewportView(tree);
		setMinimumSize(new Dimension(0, 0));
	}

	public void setDocument(Document2 document) {
		this.document = document;
		// A fresh model over the document's outline replaces the old tree at once.
		tree.setModel(new DefaultTreeModel(document.outline));
	}

	public Document2 getDocument() {
		return document;
	}

	/**
	 * 按各级标题的文字选中目录项
	 */
	public void navTo(String[] path) {
		DefaultMutableTreeNode node = document.outline;
		for (int i = 0; i < path.length && node != null; i++) {
			DefaultMutableTreeNode found = null;
			// Only the first child whose text matches is taken. When none matches, node becomes
			// null and nothing is selected; an empty path leaves the root, which is not selected
			// either.
			for (int j = 0; j < node.getChildCount() && found == null; j++) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(j);
				if (child.getUserObject().toString().equals(path[i])) {
					found = child;
				}
			}
			node = found;
		}
		if (node != null && node != document.outline) {
			TreePath tp = new TreePath(node.getPath());
			tree.setSelectionPath(tp);
			tree.scrollPathToVisible(tp);
		}
	}

	public void valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		// Nodes whose user object is not a Destination are ignored.
		if (node != null && node.getUserObject() instanceof Destination) {
			Destination d = (Destination) node.getUserObject();
			viewer.navTo(d.pageIndex, d.x, d.y);
		}
	}
}
