/*
 * Static helpers that show error, information and warning messages and simple input prompts
 * through JOptionPane, with fixed titles.
 */
package com.hg.swing;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * 常用对话框
 */
public class Dialogs {
	public static void showError(Throwable e) {
		showError(null, e);
	}

	public static void showError(Component parent, Throwable e) {
		String msg = e.getMessage();
		// When the exception has a cause with a message, that message is added on a second line.
		if (e.getCause() != null && e.getCause().getMessage() != null) {
			msg = msg + "\n" + e.getCause().getMessage();
		}
		JOptionPane.showMessageDialog(parent, msg, "错误", JOptionPane.ERROR_MESSAGE);
	}

	public static void showMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "提示", JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showWarning(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "警告", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * 输入文字，初始为value；取消时返回null
	 */
	public static String promptEdit(Component parent, String message, String value) {
		// With no list of choices, this shows a free text box prefilled with value.
		return (String) JOptionPane.showInputDialog(parent, message, "输入", JOptionPane.QUESTION_MESSAGE, null, null, value);
	}

	/**
	 * 在options中选一项，初始为第selected项；返回选中的序号，取消时为-1
	 */
	public static int chooseOption(Component parent, String message, String[] options, int selected) {
		// selected must be a valid index into options. Closing the dialog returns -1.
		return JOptionPane.showOptionDialog(parent, message, "选择", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[selected]);
	}
}
