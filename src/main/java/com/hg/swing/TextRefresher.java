/*
 * A menu item that calls refresh each time it is added to a displayable hierarchy, so a subclass
 * can set fresh text before it shows.
 */
package com.hg.swing;

import javax.swing.JMenuItem;

/**
 * 文字随时更新的菜单项：每次显示前调用refresh取文字
 */
public abstract class TextRefresher extends JMenuItem {
	protected abstract void refresh();

	public void addNotify() {
		// Runs before super.addNotify, so the new text is in place when the item is measured and
		// shown.
		refresh();
		super.addNotify();
	}
}
