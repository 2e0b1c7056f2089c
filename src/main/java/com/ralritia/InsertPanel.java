/*
 * Toolbar of mutually exclusive toggle buttons. Pressing one stores its DocCanvas type constant in
 * state, and 0 means plain selection. One combo box sets componentType, the kind of input field to
 * insert. The other is filled with the names from ExtEleElement's extension definitions and sets
 * componentName. reset returns the bar to the selection button.
 */
package com.ralritia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * 插入工具栏：选中的元素类型在画布上拖出区域时插入
 */
public class InsertPanel extends JToolBar {
	/** 新表格的行数和列数 */
	public static int[] gridSize = {3, 3};
	/**
	 * Type for the next insertion; 0 is selection mode.
	 */
	public int state = 0;
	/**
	 * This default matches the first entry of the type combo, whose listener fires only when the
	 * choice changes.
	 */
	public String componentType = "text";
	public String componentName = "";
	private ButtonGroup group = new ButtonGroup();
	private JToggleButton none;

	public InsertPanel(DocDesigner editor) {
		super("插入");
		// The selection button is kept so the constructor and reset can select it again.
		none = addType("选择", 0);
		addType("矩形", DocCanvas.TYPE_PATH);
		addType("椭圆", DocCanvas.TYPE_POLYGON);
		addType("直线", DocCanvas.TYPE_RECTANGLE);
		addType("多边形", DocCanvas.TYPE_TEXT);
		addType("路径", DocCanvas.TYPE_IF);
		addType("文字图形", DocCanvas.TYPE_FOR);
		addType("表格", DocCanvas.TYPE_CHART);
		addType("图片", DocCanvas.TYPE_XDOC);
		addType("图表", DocCanvas.TYPE_EXTELE);
		addType("条码", DocCanvas.TYPE_BARCODE);
		addType("子文档", DocCanvas.TYPE_GSHAPE);
		addType("HTML", DocCanvas.TYPE_HTML);
		addType("列表", DocCanvas.TYPE_PAGESET);
		addType("分页", DocCanvas.TYPE_GROUP);
		addType("分组", DocCanvas.TYPE_IMG);
		addType("交叉表", DocCanvas.TYPE_TABLE2);
		addType("分栏", DocCanvas.TYPE_CROSSTABLE);
		addType("如果", DocCanvas.TYPE_WHILE);
		addType("循环", DocCanvas.TYPE_TABLE);
		addType("当", DocCanvas.TYPE_COLUMN);
		addType("输入", DocCanvas.TYPE_TEXTFIELD);
		final JComboBox typeBox = new JComboBox(new String[] {"text", "textarea", "combo", "list", "check", "button", "image", "file"});
		typeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				componentType = (String) typeBox.getSelectedItem();
			}
		});
		add(typeBox);
		// Toolbar order follows the add calls, so the type combo sits after the input button and
		// the name combo after the extension button.
		addType("扩展", DocCanvas.TYPE_CROSS);
		final JComboBox nameBox = new JComboBox();
		// A failure while reading the definitions is ignored and leaves the name combo empty.
		try {
			ArrayList defs = ExtEleElement.getExtDefs();
			for (int i = 0; i < defs.size(); i++) {
				nameBox.addItem(((ExtEleDef) defs.get(i)).name);
			}
		} catch (Exception e) {
		}
		nameBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				componentName = String.valueOf(nameBox.getSelectedItem());
			}
		});
		// The listener was attached after filling the combo, so the first name is copied here by
		// hand.
		if (nameBox.getItemCount() > 0) {
			componentName = (String) nameBox.getItemAt(0);
		}
		add(nameBox);
		none.setSelected(true);
	}

	private JToggleButton addType(String text, final int type) {
		JToggleButton b = new JToggleButton(text);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				state = type;
			}
		});
		// The ButtonGroup keeps only one toggle selected at a time.
		group.add(b);
		add(b);
		return b;
	}

	public void reset() {
		state = 0;
		// setSelected does not fire the action listener, so state is reset directly above it.
		none.setSelected(true);
	}
}
