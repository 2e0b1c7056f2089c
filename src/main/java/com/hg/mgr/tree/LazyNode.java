/*
 * Tree node whose children are built on demand by createChildren: loadChildren builds them only
 * once, while refresh always rebuilds them. Nodes start as leaves unless a subclass allows
 * children.
 */
package com.hg.mgr.tree;

import com.hg.swing.JdbcDataSource;
import com.hg.util.HgException;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 第一次展开时才装入子节点的节点；子类在createChildren中创建子节点
 */
public class LazyNode extends DefaultMutableTreeNode {
	protected JdbcDataSource source;
	private boolean loaded = false;

	public LazyNode() {
		setAllowsChildren(false);
	}

	public void loadChildren() throws HgException {
		if (!loaded) {
			refresh();
		}
	}

	public void refresh() throws HgException {
		// Old children are removed first, so a refresh never duplicates entries.
		removeAllChildren();
		createChildren();
		loaded = true;
	}

	protected void createChildren() throws HgException {
	}
}
