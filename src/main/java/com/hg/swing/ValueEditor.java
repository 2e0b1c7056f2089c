/*
 * For composite editors read and written as one string; FormField checks this type before any
 * other.
 */
package com.hg.swing;

/**
 * 可以按字串取值、赋值的输入组件
 */
public interface ValueEditor {
	public String getValue();

	public void setValue(String value);
}
