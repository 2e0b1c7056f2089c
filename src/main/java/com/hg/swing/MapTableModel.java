/*
 * Table model over a list of Maps, one map per row. Column i reads and writes the map entry under
 * keys[i], shows titles[i] as its header, and reports types[i] as its class, or Object when types
 * is null.
 */
package com.hg.swing;

import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * 表格模型：每行一个Map，keys为各列的键，titles为列标题，types为列类型(null时都是Object)
 */
public class MapTableModel extends AbstractTableModel {
	/**
	 * Public and read live: callers who change the list must fire a table change event themselves.
	 */
	public List rows;
	/**
	 * A single switch that applies to every cell.
	 */
	public boolean editable = true;
	private String[] keys;
	private String[] titles;
	private Class[] types;

	public MapTableModel(String[] keys, String[] titles, Class[] types, List rows) {
		this.keys = keys;
		this.titles = titles;
		this.types = types;
		this.rows = rows;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return keys.length;
	}

	public String getColumnName(int column) {
		return titles[column];
	}

	public Class getColumnClass(int column) {
		return types == null ? Object.class : types[column];
	}

	public Object getValueAt(int row, int column) {
		// A row map without the key gives null for that cell.
		return ((Map) rows.get(row)).get(keys[column]);
	}

	public boolean isCellEditable(int row, int column) {
		return editable;
	}

	public void setValueAt(Object value, int row, int column) {
		((Map) rows.get(row)).put(keys[column], value);
		// Tells listening tables that only this one cell changed.
		fireTableCellUpdated(row, column);
	}
}
