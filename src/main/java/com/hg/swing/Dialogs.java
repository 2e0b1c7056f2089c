/*
 * Shows an exception in a modal error dialog.
 */
package com.hg.swing;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * 常用对话框
 */
public class Dialogs {
	public static void showError(Exception e) {
		showError(null, e);
	}

	public static void showError(Component parent, Exception e) {
		String msg = e.getMessage();
		// The cause's message is appended on a new line only when both the cause and its message
		// exist.
		if (e.getCause() != null && e.getCause().getMessage() != null) {
			msg = msg + "\n" + e.getCause().getMessage();
		}
		JOptionPane.showMessageDialog(parent, msg, "错误", JOptionPane.ERROR_MESSAGE);
	}
}
