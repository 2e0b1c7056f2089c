/*
 * Shows a row set in a modal dialog as a read-only table, with the field names as headers and one
 * table row per data row.
 */
package com.hg.swing;

import com.hg.data.RowSet;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * 用表格显示行集
 */
public class DataViewer {
	public static void show(RowSet rs) {
		Object[] names = new Object[rs.fieldSize()];
		for (int i = 0; i < names.length; i++) {
			names[i] = rs.fieldAt(i).name;
		}
		// Editing is turned off for every cell.
		DefaultTableModel model = new DefaultTableModel(names, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for (int i = 0; i < rs.size(); i++) {
			Object[] row = new Object[names.length];
			for (int j = 0; j < names.length; j++) {
				row[j] = rs.getCellValue(i, j);
			}
			model.addRow(row);
		}
		JDialog dialog = new JDialog();
		dialog.setTitle("数据(" + rs.size() + "行)");
		dialog.setModal(true);
		dialog.getContentPane().add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		dialog.setSize(600, 400);
		dialog.setLocationRelativeTo(null);
		// The dialog is modal, so setVisible blocks until the user closes it, and the dialog is
		// disposed only after that.
		dialog.setVisible(true);
		dialog.dispose();
	}
}
