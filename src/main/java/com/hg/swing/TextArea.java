/*
 * A multi-line text input that starts with the given text.
 */
package com.hg.swing;

import javax.swing.JTextArea;

/**
 * 多行文本输入框
 */
public class TextArea extends JTextArea {
	public TextArea(String text) {
		super(text);
	}
}
