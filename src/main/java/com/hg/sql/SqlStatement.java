/*
 * Base for statements the engine handles itself. It holds the context and SQL text, and execute
 * calls parse only while parsed is false, before subclasses act.
 */
package com.hg.sql;

import com.hg.util.HgException;

/**
 * 由引擎自己解析执行的语句的基类
 */
public class SqlStatement {
	public ExprContext context;
	public String sql;
	public boolean parsed = false;
	public Object result = "";
	public int resultCode = 12;

	public SqlStatement(ExprContext context, String sql) {
		this.context = context;
		this.sql = sql;
	}

	public void parse() throws HgException {
		parsed = true;
	}

	public void execute(DbConnection conn) throws HgException {
		if (!parsed) {
			parse();
		}
	}
}
