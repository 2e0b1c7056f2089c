/*
 * A routine in a schema, called with the caller's argument text in a CALL statement; the first
 * cell of the result is returned.
 */
package com.hg.sql;

import com.hg.util.HgException;

/**
 * 模式中的过程(H2的ALIAS)
 */
public class DbProcedure extends SqlCall {
	public String schema;
	public String name;

	public DbProcedure(String schema, String name) {
		this.schema = schema;
		this.name = name;
	}

	public Object invoke(DbConnection conn, String expr) throws HgException {
		return conn.queryRows("CALL " + schema + "." + name + "(" + expr + ")").getCellValue(0, 0);
	}
}
