/*
 * A scroll pane around a JTextArea whose getText and setText let FormField read and write it as a
 * string. textArea is public for direct access.
 */
package com.hg.swing;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 多行文本输入框，带滚动条
 */
public class TextArea extends JScrollPane {
	public JTextArea textArea;

	public TextArea() {
		this("");
	}

	public TextArea(String text) {
		textArea = new JTextArea(text);
		// The text area is the viewport view, so scrollbars appear when the text outgrows the
		// pane.
		setViewportView(textArea);
	}

	public String getText() {
		return textArea.getText();
	}

	public void setText(String text) {
		textArea.setText(text);
	}
}
