/*
 * Parses DROP type name [FORCE] by splitting the text on whitespace.
 */
package com.hg.sql;

import com.hg.util.HgException;

/**
 * DROP 对象类型 名称 [FORCE]
 */
public class DropStatement extends SqlStatement {
	public String objectType = "";
	public String name = "";
	public boolean force = false;

	public DropStatement(ExprContext context, String sql) {
		super(context, sql);
	}

	public void parse() throws HgException {
		String[] ws = sql.trim().split("\\s+");
		if (ws.length < 3) {
			throw new HgException("DROP语句缺少对象名");
		}
		objectType = ws[1].toUpperCase();
		name = ws[2];
		// FORCE counts only as the last word, so "DROP TABLE t1 FORCE" gives objectType TABLE,
		// name t1 and force true.
		force = ws[ws.length - 1].equalsIgnoreCase("FORCE");
		parsed = true;
	}
}
