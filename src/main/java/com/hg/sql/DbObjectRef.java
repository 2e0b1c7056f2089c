/*
 * Target schema and object name of one synonym, filled in by DbPool.getSchema.
 */
package com.hg.sql;

/**
 * 别名所指的对象
 */
public class DbObjectRef {
	public String schemaName;
	public String objectName;
}
