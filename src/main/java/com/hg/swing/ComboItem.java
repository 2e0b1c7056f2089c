/*
 * A combo box entry that pairs a stored value with the text shown for it.
 */
package com.hg.swing;

/**
 * 下拉框选项：值和显示文字，按值比较
 */
public class ComboItem {
	public String value;
	public String label;

	public ComboItem(String value, String label) {
		this.value = value;
		this.label = label;
	}

	/**
	 * Equality and hashCode both use only the value, so an item with the same value but a
	 * different label still selects the matching entry.
	 */
	public boolean equals(Object obj) {
		return obj instanceof ComboItem && ((ComboItem) obj).value.equals(value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return label;
	}
}
