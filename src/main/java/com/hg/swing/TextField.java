/*
 * A JTextField subclass that adds only two constructors.
 */
package com.hg.swing;

import javax.swing.JTextField;

/**
 * 文本输入框
 */
public class TextField extends JTextField {
	/**
	 * Starts with no text.
	 */
	public TextField() {
	}

	public TextField(String text) {
		super(text);
	}
}
