/*
 * Runs a query as an expression node in a child ExprContext. :name values are looked up in the
 * child first and then up through the caller's context.
 */
package com.hg.sql;

import com.hg.util.HgException;

/**
 * 子查询节点：在自己的环境中执行查询，参数(:name)取自环境，结果为RowSet
 */
public class SubqueryExpression extends BaseExpression {
	public String queryText;
	private boolean selectX;

	public SubqueryExpression(ExprContext context, String text, boolean selectX) {
		super(new ExprContext(context), text);
		this.selectX = selectX;
	}

	/**
	 * SELECTX按SELECT执行；#开头的去掉#
	 */
	public void parse() throws HgException {
		queryText = text.trim();
		if (selectX) {
			// Replaces the first seven characters with SELECT, so "SELECTX A FROM T" becomes
			// "SELECT A FROM T".
			queryText = "SELECT" + queryText.substring(7);
		} else if (queryText.startsWith("#")) {
			queryText = queryText.substring(1);
		}
		parsed = true;
	}

	public void evaluate(DbConnection conn) throws HgException {
		super.evaluate(conn);
		// Returns a RowSet for a query, or a Long update count otherwise.
		result = conn.pool.runSql(conn, context, queryText);
		type = 9001;
		resultShape = 3;
	}
}
