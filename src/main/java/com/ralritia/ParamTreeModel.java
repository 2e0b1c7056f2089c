/*
 * Tree model whose fixed root gets three child nodes for a document's params, dbconns and rowsets;
 * the fields keep references to them.
 */
package com.ralritia;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class ParamTreeModel extends DefaultTreeModel {
	public DocTreeNode paramsNode ;
	public DocTreeNode dbconnsNode ;
	public DocTreeNode rowsetsNode ;
	
	public ParamTreeModel() {
		super(new DefaultMutableTreeNode("参数与数据")) ;
	}
	
	public void load(DocDesigner owner,XDoc doc) {
		DefaultMutableTreeNode root=(DefaultMutableTreeNode)super.root ;
		// Cleared first so that each load replaces the three nodes instead of adding more.
		root.removeAllChildren() ;
		root.add(paramsNode=new DocTreeNode(owner,doc,"params")) ;
		root.add(dbconnsNode=new DocTreeNode(owner,doc,"dbconns")) ;
		root.add(rowsetsNode=new DocTreeNode(owner,doc,"rowsets")) ;
	}
}
