/*
 * Builds one Swing input for a form field from its type and option lines, and keeps each option's
 * value beside its shown label. getValue and setValue convert between the component's state and a
 * plain string. setLocation places the component on a view, scaling the page-unit bounds to the
 * given zoom.
 */
package com.hg.pdfviewer;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * 页面上的表单项:按输入类型建立的组件,放在页面视图上它的区域(页面单位)中。
 * 选项每行为"值,文字"或只有值;复选和单选项选中时的值为第一个选项的值
 */
public class Item {
	public String name;
	public int page;
	public Rectangle bounds;
	private JComponent comp;
	private String[] values;

	public Item(String name, String type, int page, Rectangle bounds, String value, String options) {
		this.name = name;
		this.page = page;
		this.bounds = bounds;
		// Each option line is split at its first comma, so "m,Male" gives value m and label Male;
		// a line without a comma serves as both.
		String[] lines = options.length() > 0 ? options.split("\n") : new String[0];
		values = new String[lines.length];
		String[] labels = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			int p = lines[i].indexOf(',');
			values[i] = p >= 0 ? lines[i].substring(0, p) : lines[i];
			labels[i] = p >= 0 ? lines[i].substring(p + 1) : lines[i];
		}
		// Any type not named below falls back to a single-line text field.
		if (type.equals("textarea")) {
			comp = new JTextArea();
		} else if (type.equals("combo") || type.equals("select") || type.equals("list")) {
			comp = new JComboBox(labels);
		} else if (type.equals("check") || type.equals("radio")) {
			comp = new JCheckBox(labels.length > 0 ? labels[0] : "");
			// A check box keeps a single value: the first option's value, or "true" when there are
			// no options.
			values = new String[] { values.length > 0 ? values[0] : "true" };
		} else {
			comp = new JTextField();
		}
		setValue(value);
	}

	public Component getComp() {
		return comp;
	}

	/**
	 * 页面左上角在视图的(x,y)处、按scale缩放时放置组件
	 */
	public void setLocation(JComponent view, int x, int y, double scale) {
		if (comp.getParent() != view) {
			view.add(comp);
		}
		// The page-unit bounds are scaled and then offset by the page origin: x 100 at scale 1.5
		// on a page drawn at x 20 lands at 20 + 150 = 170.
		comp.setBounds(x + (int) (bounds.x * scale), y + (int) (bounds.y * scale), (int) (bounds.width * scale),
				(int) (bounds.height * scale));
	}

	public String getValue() {
		if (comp instanceof JComboBox) {
			int i = ((JComboBox) comp).getSelectedIndex();
			return i >= 0 ? values[i] : "";
		}
		if (comp instanceof JCheckBox) {
			return ((JCheckBox) comp).isSelected() ? values[0] : "";
		}
		return ((JTextComponent) comp).getText();
	}

	public void setValue(String value) {
		if (comp instanceof JComboBox) {
			int index = -1;
			// Every value is checked, so with duplicates the last match wins. Below, an unknown
			// value selects the first option, and with no options the index stays -1, which leaves
			// nothing selected.
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(value)) {
					index = i;
				}
			}
			((JComboBox) comp).setSelectedIndex(index >= 0 || values.length == 0 ? index : 0);
		} else if (comp instanceof JCheckBox) {
			((JCheckBox) comp).setSelected(value.length() > 0 && value.equals(values[0]));
		} else {
			((JTextComponent) comp).setText(value);
		}
	}

	public void setEnabled(boolean enabled) {
		comp.setEnabled(enabled);
	}
}
