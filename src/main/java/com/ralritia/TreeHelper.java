/*
 * Registers the tree for tooltips and expands its first row.
 */
package com.ralritia;

import javax.swing.JTree;
import javax.swing.ToolTipManager;

/**
 * 树的常用设置：显示提示，展开根结点
 */
public class TreeHelper {
	public static void install(JTree tree) {
		ToolTipManager.sharedInstance().registerComponent(tree);
		tree.expandRow(0);
	}
}
