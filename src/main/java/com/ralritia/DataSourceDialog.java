/*
 * Single shared dialog for editing a small table of inline data. open parses an XML rowset string
 * into columns and rows and shows the dialog, and the toolbar adds rows, adds named columns and
 * deletes the selected rows. getResult turns the table back into a RowSet, which callers read
 * after checking confirmed.
 */
package com.ralritia;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.Dialogs;
import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 编辑图表自带的数据：&lt;rowset&gt;&lt;row&gt;&lt;字段&gt;值&lt;/字段&gt;...&lt;/row&gt;...&lt;/rowset&gt;
 */
public class DataSourceDialog extends DocDialog {
	private static DataSourceDialog instance;
	private DefaultTableModel model;
	private JTable table;

	public static DataSourceDialog getInstance() {
		// The dialog is built on first use and then reused, so one table model serves every chart
		// until open clears it.
		if (instance == null)
			instance = new DataSourceDialog();
		return instance;
	}

	private DataSourceDialog() {
		setTitle("数据");
		model = new DefaultTableModel();
		table = new JTable(model);
		JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton addRow = new JButton("添加行", Resource.getIcon("add"));
		addRow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				model.addRow(new Object[model.getColumnCount()]);
			}
		});
		JButton addCol = new JButton("添加列", Resource.getIcon("plus"));
		addCol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String name = JOptionPane.showInputDialog(DataSourceDialog.this, "列名");
				if (name != null && name.length() > 0)
					model.addColumn(name);
			}
		});
		JButton delRow = new JButton("删除行", Resource.getIcon("delete"));
		delRow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] rows = table.getSelectedRows();
				// Rows are removed from the highest selected index down, so each removal leaves
				// the lower indexes still valid.
				for (int i = rows.length - 1; i >= 0; i--)
					model.removeRow(rows[i]);
			}
		});
		tools.add(addRow);
		tools.add(addCol);
		tools.add(delRow);
		getContentPane().add(tools, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(500, 360);
		layoutDialog();
	}

	protected void confirm() {
		// A cell still being edited is committed first; without this, its typed value would be
		// missing from the model that getResult reads.
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		super.confirm();
	}

	/**
	 * 显示data中的数据，列为第一行的子元素
	 */
	public void open(String data) {
		// confirmed is reset and the table emptied before parsing, so empty data or a failed parse
		// shows an empty table.
		confirmed = false;
		model.setRowCount(0);
		model.setColumnCount(0);
		if (data != null && data.length() > 0) {
			try {
				List rows = DocumentHelper.parseText(data).getRootElement().elements();
				// Column names come only from the first row's child elements. Later rows are read
				// by those names, so a child missing from a row gives whatever elementText returns
				// for it, and extra children are not shown.
				if (rows.size() > 0) {
					List cells = ((Element) rows.get(0)).elements();
					for (int i = 0; i < cells.size(); i++)
						model.addColumn(((Element) cells.get(i)).getName());
				}
				for (int i = 0; i < rows.size(); i++) {
					Object[] row = new Object[model.getColumnCount()];
					for (int j = 0; j < row.length; j++)
						row[j] = ((Element) rows.get(i)).elementText(model.getColumnName(j));
					model.addRow(row);
				}
			} catch (Exception e) {
				Dialogs.showError(this, e);
			}
		}
		setVisible(true);
	}

	public RowSet getResult() {
		ArrayList fields = new ArrayList();
		for (int j = 0; j < model.getColumnCount(); j++)
			fields.add(new Field(model.getColumnName(j)));
		RowSet rs = new RowSet(fields);
		for (int i = 0; i < model.getRowCount(); i++) {
			Row row = rs.add();
			// Empty cells become empty strings rather than null in the row set.
			for (int j = 0; j < model.getColumnCount(); j++)
				row.set(j, model.getValueAt(i, j) == null ? "" : model.getValueAt(i, j));
		}
		return rs;
	}
}
