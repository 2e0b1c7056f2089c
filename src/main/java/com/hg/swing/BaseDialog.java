/*
 * Base for form dialogs. Subclasses fill fields, build the form and button panels, then call
 * layoutDialog. confirm, finish and cancel set the confirmed and cancelled flags and hide the
 * dialog, so the code that showed the dialog reads the flags afterwards. Values are read and
 * written by field name through getField.
 */
package com.hg.swing;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 表单对话框：fields中的输入项排成表单，确定、取消按钮在下方
 */
public class BaseDialog extends JDialog {
	public ArrayList fields = new ArrayList();
	public boolean confirmed = false;
	/**
	 * The flags are always set as a pair, so after closing exactly one of them is true. Before
	 * closing, both are false.
	 */
	public boolean cancelled = false;

	public BaseDialog() {
		// Closing the window counts as cancelling.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
	}

	/**
	 * Returns the first field with this name, or null when none matches; getValue and setValue
	 * expect the name to exist.
	 */
	public FormField getField(String name) {
		for (int i = 0; i < fields.size(); i++) {
			FormField field = (FormField) fields.get(i);
			if (field.name.equals(name)) {
				return field;
			}
		}
		return null;
	}

	public String getValue(String name) {
		return getField(name).getValue();
	}

	public void setValue(String name, String value) {
		getField(name).setValue(value);
	}

	/**
	 * When two fields share a name, the later field's value is the one kept.
	 */
	public HashMap getValues() {
		HashMap values = new HashMap();
		for (int i = 0; i < fields.size(); i++) {
			FormField field = (FormField) fields.get(i);
			values.put(field.name, field.getValue());
		}
		return values;
	}

	/**
	 * 标签在左，输入组件在右，每项一行
	 */
	protected JPanel createFormPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		for (int i = 0; i < fields.size(); i++) {
			FormField field = (FormField) fields.get(i);
			c.gridy = i;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.NORTHWEST;
			JLabel label = new JLabel(field.label);
			// The label is shown or hidden to match its component.
			label.setVisible(field.component.isVisible());
			panel.add(label, c);
			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.ipady = 0;
			if (field.height > 0) {
				// ipady pads the component up to the requested height. Example: a height of 60
				// with a preferred height of 20 gives 40.
				c.ipady = field.height - field.component.getPreferredSize().height;
			}
			panel.add(field.component, c);
			// The padding is reset so it does not carry over to the next row's label.
			c.ipady = 0;
		}
		// 余下的高度留在最后，输入项靠上
		c.gridy = fields.size();
		c.weighty = 1;
		panel.add(new JPanel(), c);
		return panel;
	}

	protected JPanel createButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		ArrayList buttons = createButtons();
		for (int i = 0; i < buttons.size(); i++) {
			panel.add((JButton) buttons.get(i));
		}
		return panel;
	}

	/**
	 * 确定、取消按钮，子类可增减
	 */
	protected ArrayList createButtons() {
		ArrayList buttons = new ArrayList();
		JButton okButton = new JButton("确定");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
		buttons.add(okButton);
		buttons.add(createCancelButton());
		return buttons;
	}

	protected JButton createCancelButton() {
		JButton button = new JButton("取消");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		return button;
	}

	/**
	 * 内容加好、大小设好后调用：放到屏幕中间
	 */
	protected void layoutDialog() {
		// 设的高度放不下输入项时加高
		setSize(getWidth(), Math.max(getHeight(), getPreferredSize().height));
		setLocationRelativeTo(null);
	}

	/**
	 * 按确定时调用，子类检查、保存后调用super.confirm()关闭
	 */
	protected void confirm() {
		finish();
	}

	/**
	 * 不经检查按确定关闭
	 */
	protected void finish() {
		confirmed = true;
		cancelled = false;
		setVisible(false);
	}

	private void cancel() {
		confirmed = false;
		cancelled = true;
		setVisible(false);
	}

	protected void showError(Exception e) {
		Dialogs.showError(this, e);
	}
}
