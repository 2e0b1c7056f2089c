/*
 * A panel for entering a file path: a text field holds the path and a "..." button opens a file
 * chooser. Pressing Enter in the field and finishing a button press both go through updateState.
 * updateState sends one ChangeEvent to the public listener when one is set. The chooser starts at
 * the current path and writes the chosen path back only when the user approves.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 文件路径输入框，右边的按钮选择文件
 */
public class FileField extends JPanel implements ValueEditor {
	public JButton chooseButton;
	/**
	 * Only one listener is kept, not a list; null means nobody is notified.
	 */
	public ChangeListener listener;
	private JTextField textField;
	/**
	 * Either JFileChooser.OPEN_DIALOG or SAVE_DIALOG; it is applied to each chooser that
	 * pickSource creates.
	 */
	private int dialogType;

	public FileField(int dialogType) {
		this(dialogType, true);
	}

	/**
	 * dialogType为JFileChooser.OPEN_DIALOG或SAVE_DIALOG；不可编辑时只能用按钮选择
	 */
	public FileField(int dialogType, boolean editable) {
		super(new BorderLayout());
		this.dialogType = dialogType;
		textField = new JTextField();
		// When not editable, the field only shows the path and the button is the only way to
		// change it.
		textField.setEditable(editable);
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateState();
			}
		});
		add(textField, BorderLayout.CENTER);
		chooseButton = new JButton("...");
		chooseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pickSource();
				// updateState runs even when the dialog was cancelled, so the listener can be told
				// of a change while the value stayed the same.
				updateState();
			}
		});
		add(chooseButton, BorderLayout.EAST);
	}

	public String getValue() {
		return textField.getText();
	}

	public void setValue(String value) {
		textField.setText(value);
	}

	/**
	 * 按钮按下时选择文件
	 */
	protected void pickSource() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(dialogType);
		// Preselecting the current text opens the chooser at that file; an empty value gives a
		// File with an empty path.
		chooser.setSelectedFile(new File(getValue()));
		// A null approve text lets the chooser label its button from the dialog type set above.
		if (chooser.showDialog(this, null) == JFileChooser.APPROVE_OPTION) {
			setValue(chooser.getSelectedFile().getPath());
		}
	}

	/**
	 * 值改变后通知listener
	 */
	protected void updateState() {
		if (listener != null) {
			listener.stateChanged(new ChangeEvent(this));
		}
	}
}
