/*
 * Holds one row's values by position, and asks the owning RowSet for names, field metadata and the
 * field count; the typed getters convert values as they are read.
 */
package com.hg.data;

import java.util.ArrayList;

/**
 * RowSet中的一行
 */
public class Row {
	private RowSet rowSet;
	/**
	 * One slot per field of the owning RowSet, in field order, so slot i matches fieldAt(i).
	 */
	private ArrayList values = new ArrayList();

	Row(RowSet rowSet) {
		this.rowSet = rowSet;
		// Pre-filling nulls is needed because ArrayList.set only replaces slots that already
		// exist; the row is sized to the field count at the moment it is made.
		for (int i = 0; i < rowSet.fieldSize(); i++) {
			values.add(null);
		}
	}

	public int fieldSize() {
		return rowSet.fieldSize();
	}

	public Field fieldAt(int index) {
		return rowSet.fieldAt(index);
	}

	public String fullFieldNameAt(int index) {
		return rowSet.fieldAt(index).name;
	}

	/** 没有该字段时为null */
	public Field getField(String name) {
		return rowSet.getField(name);
	}

	public Object get(int index) {
		return values.get(index);
	}

	public Object get(String name) {
		return values.get(rowSet.indexOf(name));
	}

	public String getString(String name) {
		return getString(name, null);
	}

	/**
	 * 没有该字段或值为null时为def
	 */
	public String getString(String name, String def) {
		// Checking getField first turns an unknown name into def, because get(name) would throw
		// IllegalArgumentException through indexOf.
		Object v = getField(name) == null ? null : get(name);
		return v == null ? def : v.toString();
	}

	public int getInt(String name) {
		Object v = get(name);
		// A Number is truncated by intValue; anything else is parsed from its text, so "12" gives
		// 12 while "1.5" throws NumberFormatException.
		return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
	}

	public void set(int index, Object value) {
		values.set(index, value);
	}

	public void set(String name, Object value) {
		values.set(rowSet.indexOf(name), value);
	}
}
