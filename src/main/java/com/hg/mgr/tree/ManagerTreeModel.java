/*
 * Creates the tree root from a class name by reflection, gives it the data source, loads its
 * children, then installs it as root.
 */
package com.hg.mgr.tree;

import com.hg.swing.JdbcDataSource;
import com.hg.util.HgException;

import javax.swing.tree.DefaultTreeModel;

/**
 * 管理树的模型，根节点是给定类名的LazyNode
 */
public class ManagerTreeModel extends DefaultTreeModel {
	public ManagerTreeModel(JdbcDataSource source, String nodeClassName) throws HgException {
		// asksAllowsChildren is true, so whether a node shows as a leaf follows its allowsChildren
		// flag rather than its child count.
		super(null, true);
		LazyNode root;
		try {
			// The class needs a public no-argument constructor and must be a LazyNode; any failure
			// is wrapped in HgException.
			root = (LazyNode) Class.forName(nodeClassName).newInstance();
		} catch (Exception e) {
			throw new HgException(e);
		}
		// Must come before loadChildren, since createChildren queries through source.
		root.source = source;
		root.loadChildren();
		setRoot(root);
	}
}
