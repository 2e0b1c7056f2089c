/*
 * Tree node over a TextNode that fills in its children on demand. loadChildren fills them once,
 * refresh replaces them with a fresh buildChildren list, and isLeaf defers to the TextNode.
 */
package com.hg.doc.tree;

import com.hg.util.HgException;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * 数据项树的结点，用户对象为TextNode；第一次展开时才由TextNode.buildChildren装入子结点
 */
public class DocTreeNode extends DefaultMutableTreeNode {
	private boolean loaded = false;

	public DocTreeNode(TextNode node) {
		super(node);
	}

	public boolean isLeaf() {
		return ((TextNode) getUserObject()).isLeaf();
	}

	public void loadChildren() throws HgException {
		if (!loaded) {
			refresh();
		}
	}

	public void refresh() throws HgException {
		removeAllChildren();
		ArrayList children = ((TextNode) getUserObject()).buildChildren();
		for (int i = 0; i < children.size(); i++) {
			add((MutableTreeNode) children.get(i));
		}
		// Set only after every child is added, so an exception from buildChildren leaves the flag
		// unchanged.
		loaded = true;
	}
}
