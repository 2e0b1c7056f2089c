/*
 * Splits a CREATE statement into object type, name, an OR REPLACE flag and the remaining
 * definition text.
 */
package com.hg.sql;

import com.hg.util.HgException;

/**
 * CREATE [OR REPLACE] 对象类型 名称 [定义]
 */
public class CreateStatement extends SqlStatement {
	public String objectType = "";
	public String name = "";
	public boolean replace = false;
	public String definition = "";

	public CreateStatement(ExprContext context, String sql) {
		super(context, sql);
	}

	public void parse() throws HgException {
		// For "CREATE OR REPLACE DATABASE d USER sa PASSWORD p", i becomes 3, the type DATABASE
		// and the name d.
		String[] ws = sql.trim().split("\\s+", 6);
		int i = 1;
		if (ws.length > 3 && ws[1].equalsIgnoreCase("OR") && ws[2].equalsIgnoreCase("REPLACE")) {
			replace = true;
			i = 3;
		}
		if (ws.length < i + 2) {
			throw new HgException("CREATE语句缺少对象名");
		}
		objectType = ws[i].toUpperCase();
		name = ws[i + 1];
		// A second split with limit i+3 keeps the tail's own spacing, so the definition above is
		// "USER sa PASSWORD p"; with no tail it is empty.
		String[] rest = sql.trim().split("\\s+", i + 3);
		definition = rest.length > i + 2 ? rest[i + 2] : "";
		parsed = true;
	}
}
