/*
 * For components that hold text without being a JTextComponent; FormField checks it before
 * JTextComponent.
 */
package com.hg.swing;

/**
 * 持有文本的组件
 */
public interface TextHolder {
	public String getText();

	public void setText(String text);
}
