/*
 * Stores values in insertion order, with one java.sql.Types code for all of them in the public
 * type field, which is 0 unless set.
 */
package com.hg.data;

import java.util.ArrayList;

/**
 * 同一类型的一列值
 */
public class ValueList {
	public int type;
	private ArrayList values = new ArrayList();

	public ValueList() {
	}

	public ValueList(int type) {
		this.type = type;
	}

	public void addObj(Object value) {
		values.add(value);
	}

	public Object getObj(int index) {
		return values.get(index);
	}

	public int size() {
		return values.size();
	}
}
