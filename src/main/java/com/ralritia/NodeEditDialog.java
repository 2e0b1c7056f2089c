/*
 * Modal name-and-value form that either takes a new entry or edits an existing dom4j node in
 * place. showNew and showDialog set mode 0 and show the extra save button. editNode sets mode 1,
 * loads the node's name and text, and hides that button. confirm checks the name, writes the
 * fields back to the node only in mode 1, and then hands off to the base confirm.
 */
package com.ralritia;

import com.hg.swing.FormField;
import com.hg.swing.TextArea;
import com.hg.swing.TextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.dom4j.Element;
import org.dom4j.Node;

public class NodeEditDialog extends DocDialog {
	public Node node;
	private JButton saveButton;
	protected boolean saved;

	public NodeEditDialog() {
		buildUI();
		setModal(true);
	}

	public void buildUI() {
		FormField formfield = new FormField("name", "名称", new TextField());
		fields.add(formfield);
		TextArea textarea = new TextArea();
		FormField formfield1 = new FormField("value", "值", textarea);
		formfield1.height = 100;
		fields.add(formfield1);
		getContentPane().add(createFormPanel(), "Center");
		getContentPane().add(createButtonPanel(), "South");
		setSize(280, 160);
		layoutDialog();
	}

	public void showNew(String s) {
		setValue("name", "");
		setValue("value", "");
		showDialog(s, true);
	}

	public void showDialog(String s, boolean flag) {
		mode = 0;
		saveButton.setVisible(flag);
		saved = false;
		setTitle(new StringBuffer("新建").append(s).toString());
		setVisible(true);
	}

	public void confirm() {
		if (checkRequired("name"))
			return;
		String s = getValue("name");
		// Each listed character found in the name brings up one yes/no prompt. For example, "a
		// b/c" is asked about twice and becomes "a_b_c". Any answer but yes stops without saving.
		char ac[] = { ' ', '<', '>', '"', '&', ':', '/' };
		for (int i = 0; i < ac.length; i++) {
			if (s.indexOf(ac[i]) >= 0) {
				int j = JOptionPane.showConfirmDialog(null,
						new StringBuffer("名称包含无效字符[").append(ac[i]).append(
								"],是否替换为[_]").toString(), "无效名称", 0);
				if (j != 0)
					return;
				s = s.replace(ac[i], '_');
				setValue("name", s);
			}
		}

		if (mode == 1)
			if (node instanceof Element) {
				node.setName(getValue("name"));
				node.setText(getValue("value"));
			} else if (node.getName().equals(getValue("name"))) {
				node.setText(getValue("value"));
			} else {
				node.getParent().addAttribute(getValue("name"), getValue("value"));
				node.getParent().remove(node);
			}
		super.confirm();
	}

	public void editNode(Node node1) {
		mode = 1;
		setTitle(new StringBuffer("编辑")
				.append(node1 instanceof Element ? "元素" : "属性").toString());
		saveButton.setVisible(false);
		node = node1;
		setValue("name", node.getName());
		setValue("value", node.getText());
		setVisible(true);
	}

	protected ArrayList createButtons() {
		ArrayList arraylist = super.createButtons();
		saveButton = new JButton("保存新建");
		saveButton.addActionListener(new ActionListener() {

			// Sets saved after confirm so the caller can tell a save happened, then returns focus
			// to the name field for the next entry.
			public void actionPerformed(ActionEvent actionevent) {
				confirm();
				saved = true;
				getField("name").component.requestFocus();
			}
		});
		arraylist.add(0, saveButton);
		return arraylist;
	}
}
