/*
 * A JComboBox with a factory that fills it from a string array and preselects one entry.
 */
package com.hg.swing;

import javax.swing.JComboBox;

/**
 * 下拉选择框
 */
public class ComboBox extends JComboBox {
	/**
	 * 以items为选项，选中selected
	 */
	public static ComboBox ofItems(String[] items, String selected) {
		ComboBox box = new ComboBox();
		for (int i = 0; i < items.length; i++) {
			box.addItem(items[i]);
		}
		// A selected value that is not among the items leaves the selection unchanged.
		box.setSelectedItem(selected);
		return box;
	}
}
