/*
 * Schema and stored table name, as built by DbSchema.getTable.
 */
package com.hg.sql;

/**
 * 模式中的表
 */
public class DbTable {
	public String schema;
	public String name;

	public DbTable(String schema, String name) {
		this.schema = schema;
		this.name = name;
	}
}
