/*
 * Looks up a named value for a given connection.
 */
package com.hg.sql;

/**
 * $变量的取值
 */
public interface VariableStore {
	Object getValue(DbConnection conn, String name);
}
