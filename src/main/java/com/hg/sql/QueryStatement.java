/*
 * Runs its SQL through DbPool.runSql, taking :name values from its context, and stores what comes
 * back.
 */
package com.hg.sql;

import com.hg.util.HgException;

/**
 * 查询语句，结果为RowSet
 */
public class QueryStatement extends SqlStatement {
	public QueryStatement(ExprContext context, String sql) {
		super(context, sql);
	}

	public void execute(DbConnection conn) throws HgException {
		super.execute(conn);
		result = conn.pool.runSql(conn, context, sql);
		resultCode = 9001;
	}
}
