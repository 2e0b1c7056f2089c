/*
 * A scrollable panel that shows a dom4j element as an XmlTree of lazily built XmlTreeNodes.
 * setRoot replaces the tree with a new XmlTree that keeps the editable flag. The model passes
 * edited text to the listener and then refreshes the node.
 */
package com.hg.swing.xmltree;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.dom4j.Element;

/**
 * 显示XML树的面板；树中编辑的文本交给listener
 */
public class TreePanel extends JPanel {
	/**
	 * setRoot replaces this field, so listeners added to an earlier tree must be added again;
	 * QueryDialog adds its listener after setRoot.
	 */
	public XmlTree tree;
	public XmlTreeListener listener;

	public TreePanel() {
		super(new BorderLayout());
		tree = new XmlTree();
		tree.setModel(new XmlTreeModel());
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	public void setEditable(boolean editable) {
		tree.setEditable(editable);
	}

	public void setRoot(Element root) {
		boolean editable = tree.isEditable();
		tree = new XmlTree();
		tree.setEditable(editable);
		// The next line swaps the view of the scroll pane, which is component 0 from the
		// constructor.
		tree.setModel(new XmlTreeModel());
		((JScrollPane) getComponent(0)).setViewportView(tree);
		((DefaultTreeModel) tree.getModel()).setRoot(root == null ? null : new XmlTreeNode(new ElementItem(root)));
	}

	class XmlTreeModel extends DefaultTreeModel {
		XmlTreeModel() {
			super(null);
		}

		/**
		 * Edited text goes to the listener instead of into the user object; the model itself does
		 * not change the XML.
		 */
		public void valueForPathChanged(TreePath path, Object newValue) {
			if (listener != null) {
				listener.setSelectedText(tree, String.valueOf(newValue));
			}
			// nodeChanged repaints the node so its label is read again from the user object.
			nodeChanged((XmlTreeNode) path.getLastPathComponent());
		}
	}
}
