/*
 * Wraps an OutlineNode and adds every element of its buildChildren list at construction, each cast
 * to MutableTreeNode; leaf status comes from the leaf flag, not the child count.
 */
package com.hg.doc.outline;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * 大纲树的结点，建立时即装入全部下级
 */
public class OutlineTreeNode extends DefaultMutableTreeNode {

	public OutlineTreeNode(OutlineNode node) {
		super(node);
		ArrayList children = node.buildChildren();
		for (int i = 0; i < children.size(); i++) {
			add((MutableTreeNode) children.get(i));
		}
	}

	public boolean isLeaf() {
		return ((OutlineNode) getUserObject()).leaf;
	}
}
