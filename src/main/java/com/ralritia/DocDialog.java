/*
 * Modal Swing dialog with a new/open mode flag and a check that shows a message when a required
 * field is empty.
 */
package com.ralritia;

import javax.swing.JOptionPane;

import com.hg.swing.BaseDialog;

public class DocDialog extends BaseDialog {

	public static final int MODE_NEW = 0;
	public static final int MODE_OPEN = 1;

	public int mode = MODE_NEW;

	public DocDialog() {
		setModal(true);
	}

	/**
	 * Returns true when the field is empty, after showing its label in a message and focusing the
	 * field.
	 */
	protected boolean checkRequired(String field) {
		if (getValue(field).length() == 0) {
			JOptionPane.showMessageDialog(this, getField(field).label + "不能为空");
			getField(field).component.requestFocus();
			return true;
		}
		return false;
	}

}
