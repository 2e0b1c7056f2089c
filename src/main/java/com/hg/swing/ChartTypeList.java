/*
 * Builds a ComboBox of chart types, where each item's value is the type name and its label is the
 * text shown.
 */
package com.hg.swing;

import javax.swing.JComponent;

/**
 * 图表类型选择框，值为类型名称
 */
public class ChartTypeList {
	/**
	 * Each pair holds the value first and the display text second.
	 */
	private static final String[][] TYPES = {{"bar", "柱图"}, {"line", "折线图"}, {"pie", "饼图"}, {"area", "面积图"}};

	public static JComponent create() {
		ComboBox box = new ComboBox();
		for (int i = 0; i < TYPES.length; i++) {
			box.addItem(new ComboItem(TYPES[i][0], TYPES[i][1]));
		}
		return box;
	}
}
