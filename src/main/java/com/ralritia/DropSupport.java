/*
 * Puts a list into selection-based drop, so dragging over an item selects it.
 */
package com.ralritia;

import javax.swing.DropMode;
import javax.swing.JList;

/**
 * 拖放到列表时,鼠标下的项成为选中项;DocTransferHandler在选中项处插入
 */
public class DropSupport {
	public static void install(JList list) {
		list.setDropMode(DropMode.USE_SELECTION);
	}
}
