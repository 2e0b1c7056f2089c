/*
 * A button that opens a picker holding a string value. A press calls the subclass's showPicker;
 * after a choice, the subclass calls setValue and then fireValueChanged to tell the single
 * listener.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 按钮弹出选择面板的输入项，子类在showPicker中弹出，选定后setValue并fireValueChanged
 */
public abstract class PopupField extends JPanel implements ValueEditor {
	public JButton button;
	public ChangeListener listener;
	/**
	 * Empty until set.
	 */
	private String value = "";

	public PopupField() {
		super(new BorderLayout());
		button = new JButton();
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPicker();
			}
		});
		add(button, BorderLayout.CENTER);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		// Only stores the value; it neither changes the button nor notifies the listener, which
		// the subclass does through fireValueChanged.
		this.value = value;
	}

	protected abstract void showPicker();

	protected void fireValueChanged() {
		if (listener != null) {
			listener.stateChanged(new ChangeEvent(this));
		}
	}
}
