/*
 * Holds one form entry (name, label and input component) and reads or writes its value as a
 * string. It picks the access path by checking the component type in a fixed order: ValueEditor,
 * TextArea, TextHolder, any JTextComponent, then JComboBox. PropertyEditor lays out these entries
 * and collects their values by name.
 */
package com.hg.swing;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * 表单中的一项：名称、标签和输入组件，值都是字串
 */
public class FormField {
	public String name;
	public String label;
	public JComponent component;
	/**
	 * 大于0时为输入组件的高度
	 */
	public int height;

	public FormField(String name, String label, JComponent component) {
		this.name = name;
		this.label = label;
		this.component = component;
	}

	public String getValue() {
		// The order matters: a component that is both a ValueEditor and a text component is read
		// through getValue.
		if (component instanceof ValueEditor) {
			return ((ValueEditor) component).getValue();
		} else if (component instanceof TextArea) {
			return ((TextArea) component).getText();
		} else if (component instanceof TextHolder) {
			return ((TextHolder) component).getText();
		} else if (component instanceof JTextComponent) {
			return ((JTextComponent) component).getText();
		} else if (component instanceof JComboBox) {
			Object item = ((JComboBox) component).getSelectedItem();
			// A ComboItem entry yields its stored value, not the label it displays.
			if (item instanceof ComboItem) {
				return ((ComboItem) item).value;
			}
			return item == null ? "" : item.toString();
		}
		// Components of any other type read as an empty string, and setValue leaves them
		// untouched.
		return "";
	}

	public void setValue(String value) {
		if (component instanceof ValueEditor) {
			((ValueEditor) component).setValue(value);
		} else if (component instanceof TextArea) {
			((TextArea) component).setText(value);
		} else if (component instanceof TextHolder) {
			((TextHolder) component).setText(value);
		} else if (component instanceof JTextComponent) {
			((JTextComponent) component).setText(value);
		} else if (component instanceof JComboBox) {
			// Selects the first ComboItem whose value equals the string. Otherwise the raw string
			// goes to setSelectedItem, which changes the selection only if the box holds an equal
			// item or is editable.
			JComboBox box = (JComboBox) component;
			for (int i = 0; i < box.getItemCount(); i++) {
				if (box.getItemAt(i) instanceof ComboItem && ((ComboItem) box.getItemAt(i)).value.equals(value)) {
					box.setSelectedIndex(i);
					return;
				}
			}
			box.setSelectedItem(value);
		}
	}
}
