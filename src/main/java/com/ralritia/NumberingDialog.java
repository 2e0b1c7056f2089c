/*
 * Modal dialog that assembles a numbering formula from a prefix, a sequence style and a suffix.
 * setNumber stores the expression to count with and shows the dialog. buildNumbering then wraps
 * that expression in a {% %} template chosen by the sequence list's index, or falls back to the
 * literal selected text for symbols. All three combo boxes are editable, so the user can type
 * values not in the lists.
 */
package com.ralritia;

import com.hg.swing.ComboBox;
import com.hg.swing.FormField;

import java.awt.BorderLayout;

/**
 * 序号和编号格式设置对话框
 */
public class NumberingDialog extends DocDialog {
	/**
	 * Expression inserted into the template; it must be set through setNumber before
	 * buildNumbering runs, or "null" is appended.
	 */
	private String number;

	public NumberingDialog() {
		layoutControls();
		setModal(true);
		setTitle("项目符号和编号");
	}

	/**
	 * The order of the items in seq matters: buildNumbering maps the first five indexes to
	 * templates, so inserting an item earlier shifts every mapping.
	 */
	public void layoutControls() {
		ComboBox pre = new ComboBox();
		pre.setEditable(true);
		pre.addItem("");
		pre.addItem("(");
		pre.addItem("[");
		pre.addItem("<");
		ComboBox post = new ComboBox();
		post.setEditable(true);
		post.addItem("");
		post.addItem("、");
		post.addItem(")");
		post.addItem("]");
		post.addItem(">");
		ComboBox seq = new ComboBox();
		seq.setEditable(true);
		seq.addItem("1,2,3");
		seq.addItem("a,b,c");
		seq.addItem("A,B,C");
		seq.addItem("一,二,三");
		seq.addItem("壹,贰,叁");
		seq.addItem("※");
		seq.addItem("●");
		seq.addItem("○");
		seq.addItem("◆");
		seq.addItem("◇");
		seq.addItem("■");
		seq.addItem("□");
		seq.addItem("★");
		seq.addItem("☆");
		fields.add(new FormField("pre", "前缀", pre));
		fields.add(new FormField("seq", "序号", seq));
		fields.add(new FormField("post", "后缀", post));
		getContentPane().add(createFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(240, 160);
		layoutDialog();
	}

	/**
	 * 生成编号公式
	 * 
	 * @return String
	 */
	public String buildNumbering() {
		StringBuffer sb = new StringBuffer();
		sb.append(getValue("pre"));
		ComboBox seq = (ComboBox) getField("seq").component;
		int index = seq.getSelectedIndex();
		// For number "n", index 0 yields "{%n%}" and index 3 yields "{%to_cnum(n)%}"; the prefix
		// and suffix are plain text around it.
		if (index == 0) {
			sb.append("{%").append(number).append("%}");
		} else if (index == 1) {
			sb.append("{%char(96 + ").append(number).append(")%}"); // 小写
		} else if (index == 2) {
			sb.append("{%char(64 + ").append(number).append(")%}");// 大写
		} else if (index == 3) {
			sb.append("{%to_cnum(").append(number).append(")%}"); // 中文
		} else if (index == 4) {
			sb.append("{%to_cbnum(").append(number).append(")%}"); // 中文数字（大写）
		} else
			// 符号
			sb.append(seq.getSelectedItem());
		sb.append(getValue("post"));
		return sb.toString();
	}

	public void setNumber(String number) {
		this.number = number;
		setVisible(true);
	}
}
