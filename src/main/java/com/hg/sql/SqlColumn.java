/*
 * A Field that also carries a map of per-column properties, set up from a name and a type.
 */
package com.hg.sql;

import com.hg.data.Field;

import java.util.HashMap;

/**
 * 查询的列：字段加上列属性(如别名ALISE)
 */
public class SqlColumn extends Field {
	public HashMap properties = new HashMap();

	public SqlColumn(String name, int type) {
		super(name, type);
	}
}
