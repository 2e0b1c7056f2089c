/*
 * A button whose press calls the subclass's showPopup. The subclass stores the choice with
 * setIndex and then calls hidePopup, which closes open menus and notifies the listener. The value
 * is the stored index string, which starts out empty; setValue only stores it and sends no
 * notification.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 按钮弹出选项，值为选中项的序号；子类在showPopup中弹出，选定后setIndex并hidePopup
 */
public abstract class PopupButton extends JPanel implements ValueEditor {
	public JButton button;
	public ChangeListener listener;
	/**
	 * Kept as a string so it fits ValueEditor; it stays empty until set.
	 */
	private String index = "";

	public PopupButton() {
		super(new BorderLayout());
		button = new JButton();
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPopup();
			}
		});
		add(button, BorderLayout.CENTER);
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getValue() {
		return index;
	}

	public void setValue(String value) {
		// Sends no listener notice, so setting the value from code does not echo back as a user
		// change.
		setIndex(value);
	}

	protected abstract void showPopup();

	/**
	 * 关闭弹出的菜单，通知listener
	 */
	protected void hidePopup() {
		// clearSelectedPath closes every menu open under the default MenuSelectionManager, not
		// only this button's popup.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		if (listener != null) {
			listener.stateChanged(new ChangeEvent(this));
		}
	}
}
