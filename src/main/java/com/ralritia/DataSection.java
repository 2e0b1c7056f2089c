/*
 * Dialog section that lists the fields of a row set and writes the chosen fields into an element
 * as references. bindEditor sets the target element and an optional row set name, loads the field
 * names and preselects them all. apply then writes either a two-row table of headers and data
 * lists or one line of references, and execute wraps both steps in a confirm dialog followed by a
 * refresh.
 */
package com.ralritia;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.swing.Dialogs;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 数据元素的布局：列出数据的字段，选中的字段以引用写入元素。
 * 序号0列表、1分组、2交叉表、3分页列表、4列表表格、5分组表格、6交叉表格
 */
public class DataSection {
	private DocDesigner designer;
	private int kind;
	private ElementPanel editor;
	private String rowSetName;
	private JList fieldList = new JList();
	private JPanel panel = new JPanel(new BorderLayout());

	public DataSection(DocDesigner designer, int kind) {
		this.designer = designer;
		this.kind = kind;
		panel.add(new JLabel("字段"), BorderLayout.NORTH);
		panel.add(new JScrollPane(fieldList), BorderLayout.CENTER);
	}

	public void setEditor(ElementPanel editor) {
		bindEditor(editor, null);
	}

	/**
	 * rowSetName不为null时字段取自文档中该名称的数据集
	 */
	public void bindEditor(ElementPanel editor, String rowSetName) {
		this.editor = editor;
		this.rowSetName = rowSetName;
		DefaultListModel names = new DefaultListModel();
		try {
			RowSet rs = loadRows();
			for (int i = 0; rs != null && i < rs.fieldSize(); i++) {
				names.addElement(rs.fieldAt(i).name);
			}
		} catch (Exception e) {
			Dialogs.showError(e);
		}
		fieldList.setModel(names);
		// Every field starts selected, so confirming without changes uses all fields in their row
		// set order.
		fieldList.setSelectionInterval(0, names.size() - 1);
	}

	/**
	 * Fields come from the first source that applies: the named document row set, then the
	 * connection name and SQL of a table cell, then the element's own rowset, url and sql
	 * attributes. XdocImporter.reloadIfChanged runs on the designer's XML panel before any lookup.
	 */
	private RowSet loadRows() throws HgException {
		XDoc doc = editor.getDocument();
		DbConnection conn = XmlUtils.createConnection(doc);
		XdocImporter.reloadIfChanged(designer.xmlPanel, conn);
		if (rowSetName != null) {
			return doc.getRowSet(conn, rowSetName, true);
		}
		if (editor.model instanceof TableCell2) {
			TableCell2 cell = (TableCell2) editor.model;
			return doc.getRowSet(conn, cell.connName, cell.sql);
		}
		HashMap m = editor.model.getAttMap();
		return doc.getRowSet(conn, MapUtil.getString(m, "rowset", ""), MapUtil.getString(m, "url", ""), MapUtil.getString(m, "sql", ""), true);
	}

	public Component getPanel() {
		return panel;
	}

	/**
	 * 表格为标题行和字段行，其它元素为一行字段
	 */
	public void apply() {
		Object[] fields = fieldList.getSelectedValues();
		// References name the bound row set when there is one, and the element's name otherwise.
		String domain = rowSetName != null ? rowSetName : editor.getName();
		// Kinds 5 and above turn the element's table into two rows: field names as headers, and in
		// the second row a data list per field. The column count is the field count but at least
		// one, so an empty selection still gives a 2x1 grid.
		if (kind >= 5) {
			Table2 table = (Table2) editor.model;
			table.setGrid(2, Math.max(fields.length, 1), 20, 80);
			for (int i = 0; i < fields.length; i++) {
				// Header cells are children 0 to n-1 and data cells n to 2n-1, so with three
				// fields the data cell for field 0 is child 3.
				Block.setText((Block) table.children.get(i), fields[i].toString());
				// 字段单元放一个取该数据集的数据列表,运行时逐行生成单元大小的行
				Block cell = (Block) table.children.get(fields.length + i);
				DataSource list = new DataSource(table.document);
				list.rowset = domain;
				list.width = cell.width;
				list.height = cell.height;
				Block.setText(list, DocUtils.buildVarRef(designer, list.id, fields[i].toString(), true));
				cell.children.add(list);
			}
			((Selection) editor).loadCells();
			editor.updateBounds();
			return;
		}
		DataSource list = null;
		if (editor.model instanceof TableCell2) {
			// 列表表格:单元的连接和SQL交给单元中的数据列表,运行时由它逐行生成
			list = new DataSource(editor.model.document);
			list.url = ((TableCell2) editor.model).connName;
			list.sql = ((TableCell2) editor.model).sql;
			domain = list.id;
		}
		// References are joined with single spaces, so fields a and b give the two references
		// separated by one space.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			sb.append(i > 0 ? " " : "").append(DocUtils.buildVarRef(designer, domain, fields[i].toString(), true));
		}
		if (list != null) {
			Block.setText(list, sb.toString());
			editor.model.children.add(list);
		} else
			editor.setPlainText(sb.toString());
	}

	/**
	 * 重新选择已有元素的字段
	 */
	public void execute(ElementPanel editor) {
		setEditor(editor);
		if (JOptionPane.showConfirmDialog(designer, panel, "数据", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			apply();
			designer.refreshCurrent();
		}
	}
}
