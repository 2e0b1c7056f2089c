/*
 * A text field with a "..." button on its right, used as a ValueEditor. The value is the text
 * field's text. Pressing the button calls the subclass's chooseValue, which is expected to set the
 * value and call fireChanged so the single listener hears of it.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 文本框加按钮，按钮按下时chooseValue，值改变后fireChanged
 */
public abstract class ButtonField extends JPanel implements ValueEditor {
	public JTextField textField;
	/**
	 * At most one listener; while it is null, change notices are dropped.
	 */
	public ChangeListener listener;

	public ButtonField() {
		super(new BorderLayout());
		textField = new JTextField();
		add(textField, BorderLayout.CENTER);
		JButton button = new JButton("...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseValue();
			}
		});
		add(button, BorderLayout.EAST);
	}

	public String getValue() {
		return textField.getText();
	}

	public void setValue(String value) {
		textField.setText(value);
	}

	protected abstract void chooseValue();

	protected void fireChanged() {
		if (listener != null) {
			listener.stateChanged(new ChangeEvent(this));
		}
	}
}
