/*
 * Lets the user pick from options given as text, one per line, as "value,label" or just a value.
 * Mode 1 builds a combo box of ComboItems, mode 2 builds radio buttons in one ButtonGroup, and any
 * other mode builds checkboxes. The value is the chosen value string; for checkboxes it is the
 * checked values joined by commas in option order.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * 从可选值中选择：1下拉框，2单选框，3复选框(值以逗号分隔)。
 * 可选值每行一项，"值,标签"或只有值
 */
public class OptionField extends JPanel implements ValueEditor {
	/**
	 * 1 means combo box, 2 means radio buttons, and anything else means checkboxes.
	 */
	private int mode;
	private ComboBox box;
	/**
	 * buttons and values are parallel lists: values.get(i) belongs to buttons.get(i). Both stay
	 * empty in mode 1.
	 */
	private ArrayList buttons = new ArrayList();
	private ArrayList values = new ArrayList();

	public OptionField(int mode, String options) {
		this.mode = mode;
		// A line ending in \r\n keeps the \r after splitting; the trim below removes it.
		String[] lines = options.split("\n");
		if (mode == 1) {
			setLayout(new BorderLayout());
			box = new ComboBox();
			add(box, BorderLayout.CENTER);
		} else {
			setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
		}
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// Blank lines are skipped and create no option.
			if (line.length() == 0) {
				continue;
			}
			String value = line;
			String label = line;
			// Only the first comma splits the line, so "a,b,c" gives value "a" and label "b,c"; a
			// line without a comma serves as both value and label.
			int pos = line.indexOf(',');
			if (pos >= 0) {
				value = line.substring(0, pos);
				label = line.substring(pos + 1);
			}
			if (mode == 1) {
				box.addItem(new ComboItem(value, label));
			} else {
				AbstractButton button = mode == 2 ? (AbstractButton) new JRadioButton(label) : new JCheckBox(label);
				// Only radio buttons join the group, which keeps a single one selected; checkboxes
				// stay independent.
				if (mode == 2) {
					group.add(button);
				}
				buttons.add(button);
				values.add(value);
				add(button);
			}
		}
	}

	public String getValue() {
		if (mode == 1) {
			// With nothing selected the value is an empty string.
			return box.getSelectedItem() == null ? "" : ((ComboItem) box.getSelectedItem()).value;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buttons.size(); i++) {
			if (((AbstractButton) buttons.get(i)).isSelected()) {
				// For example, with values a, b and c where a and c are checked, the result is
				// "a,c".
				sb.append(sb.length() > 0 ? "," : "").append(values.get(i));
			}
		}
		return sb.toString();
	}

	public void setValue(String value) {
		if (mode == 1) {
			// A new ComboItem is passed, so the selection changes only if ComboItem's equals
			// matches an item in the box.
			box.setSelectedItem(new ComboItem(value, value));
			return;
		}
		// Wrapping in commas matches whole values only: ",a,bc," contains ",a," and ",bc," but not
		// ",b,".
		String s = "," + value + ",";
		for (int i = 0; i < buttons.size(); i++) {
			((AbstractButton) buttons.get(i)).setSelected(s.indexOf("," + values.get(i) + ",") >= 0);
		}
	}
}
