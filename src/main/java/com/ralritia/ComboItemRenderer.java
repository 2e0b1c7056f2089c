/*
 * List cell renderer for drop-down boxes. A ComboItem is shown by its label field, and every other
 * value is rendered by the default renderer unchanged.
 */
package com.ralritia;

import com.hg.swing.ComboItem;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * 下拉框中显示ComboItem的标签
 */
public class ComboItemRenderer extends DefaultListCellRenderer {
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		if (value instanceof ComboItem) {
			value = ((ComboItem) value).label;
		}
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
