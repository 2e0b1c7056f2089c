/*
 * A static holder for the window icon and for the toolbar icon-button height, which is measured
 * lazily.
 */
package com.hg.swing;

import java.awt.Image;

import javax.swing.JButton;

/**
 * 窗口图标和工具条图标的大小
 */
public class WindowIcons {
	/**
	 * 窗口图标，没有时为null
	 */
	public static Image icon;
	private static int iconSize;

	/**
	 * 工具条上图标按钮的高度
	 */
	public static int getIconSize() {
		// Zero means not yet measured. The first call measures a button carrying the "add" icon
		// under the current look and feel and caches the height.
		if (iconSize == 0) {
			iconSize = new JButton(Resource.getIcon("add")).getPreferredSize().height;
		}
		return iconSize;
	}
}
