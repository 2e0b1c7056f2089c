/*
 * Keeps an ordered field list and the rows made against it; each row looks up names and counts
 * here, so all rows share one field list.
 */
package com.hg.data;

import java.util.ArrayList;

/**
 * 行集：字段列表加若干行
 */
public class RowSet {
	private ArrayList fields;
	private ArrayList rows = new ArrayList();

	public RowSet() {
		this(new ArrayList());
	}

	public RowSet(ArrayList fields) {
		// The given list is stored as is, so later changes the caller makes to it also change this
		// RowSet's fields.
		this.fields = fields;
	}

	public int fieldSize() {
		return fields.size();
	}

	public Field fieldAt(int index) {
		return (Field) fields.get(index);
	}

	/** 没有该字段时为null */
	public Field getField(String name) {
		for (int i = 0; i < fields.size(); i++) {
			if (fieldAt(i).name.equalsIgnoreCase(name)) {
				return fieldAt(i);
			}
		}
		return null;
	}

	/**
	 * 字段的序号，忽略大小写；没有该字段时出错
	 */
	int indexOf(String name) {
		// Matching ignores case and the first match wins, so with fields ID and id both names give
		// index 0.
		for (int i = 0; i < fields.size(); i++) {
			if (fieldAt(i).name.equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException("字段" + name + "不存在");
	}

	/**
	 * Shallow copy: the list is new but it holds the same Field objects.
	 */
	public ArrayList cloneFields() {
		return (ArrayList) fields.clone();
	}

	public int size() {
		return rows.size();
	}

	public Row get(int index) {
		return (Row) rows.get(index);
	}

	public Row add() {
		// The new row gets one null slot per field present right now.
		Row row = new Row(this);
		rows.add(row);
		return row;
	}

	public void add(Row row) {
		rows.add(row);
	}

	public Object getCellValue(int row, int col) {
		return get(row).get(col);
	}
}
