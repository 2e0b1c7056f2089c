/*
 * Builds one branch of the parameter and data tree; the kind is the node's label, and the leaves
 * are parameters, connection names for dbconns, or row set names for any other kind.
 */
package com.ralritia;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 参数与数据树中文档的一部分：params为参数，dbconns为数据连接，rowsets为数据集，下级为其各项
 */
public class DocTreeNode extends DefaultMutableTreeNode {

	public DocTreeNode(DocDesigner owner, XDoc doc, String kind) {
		super(kind);
		if (kind.equals("params")) {
			for (int i = 0; i < doc.params.size(); i++) {
				add(new DefaultMutableTreeNode(doc.params.get(i), false));
			}
		} else {
			ArrayList names = new ArrayList(kind.equals("dbconns") ? doc.connMap.keySet() : doc.rowSetMap.keySet());
			for (int i = 0; i < names.size(); i++) {
				add(new DefaultMutableTreeNode(names.get(i), false));
			}
		}
	}
}
