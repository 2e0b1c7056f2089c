/*
 * Builds a Swing tree whose hidden root holds one DocTreeNode for the user's root, with an empty
 * path; the model asks each node whether it allows children, so files show as leaves.
 */
package com.hg.doc.dialog.tree;

import com.ralritia.DocContext;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * 服务器上的目录和文档树，根节点不显示，其下是用户的根目录
 */
public class DocTree extends JTree{
	public DocTree(DocContext docContext,String[] filter){
		DefaultMutableTreeNode root=new DefaultMutableTreeNode();
		root.add(new DocTreeNode(docContext.client,filter,new DocNodeInfo("我的文档","",false)));
		setModel(new DefaultTreeModel(root,true));
		setRootVisible(false);
		setShowsRootHandles(true);
	}
}
