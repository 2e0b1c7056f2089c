/*
 * Tree model rooted at an OutlineTreeNode over a DocListNode built from the given list.
 */
package com.hg.doc.outline;

import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;

/**
 * 大纲树模型，根结点为DocElement2列表
 */
public class OutlineModel extends DefaultTreeModel {

	public OutlineModel(ArrayList docs) {
		super(new OutlineTreeNode(new DocListNode(docs)));
	}
}
