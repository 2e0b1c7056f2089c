/*
 * Pairs a column name with a java.sql.Types code; a field built without them has an empty name and
 * VARCHAR.
 */
package com.hg.data;

/**
 * 字段：名称和java.sql.Types类型
 */
public class Field {
	public String name = "";
	public int type = java.sql.Types.VARCHAR;

	public Field() {
	}

	public Field(String name) {
		this.name = name;
	}

	public Field(String name, int type) {
		this.name = name;
		this.type = type;
	}
}
