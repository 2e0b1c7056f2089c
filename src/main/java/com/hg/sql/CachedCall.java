/*
 * Holds one SQL text and classifies it by its first word when parsed. On run it executes the text
 * in one of three ways: as a registered function call, as SQL on the instance's H2 database
 * through the pool, or through its own statement object. The result and result code are stored.
 * run parses first if needed, and commits afterwards when the connection is in auto-commit mode.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;

/**
 * 一条语句。引擎自己执行查询和REVOKE，其它语句交给连接所在实例的H2数据库执行。
 * statementType：2查询(SELECT或只有FROM)，6 CREATE，7 DROP，8服务器命令，0其它；callMode为1时是已登记函数的调用。
 */
public class CachedCall {
	public ExprContext context;
	public String sql;
	public int statementType = 0;
	public SqlStatement statement;
	private boolean parsed = false;
	public Object result;
	public int resultCode = 12;
	public boolean newlyCreated = false;
	public int callMode = 0;

	public CachedCall(ExprContext context, String sql) {
		this.context = context;
		this.sql = sql;
	}

	public void parse() throws HgException {
		// The first word ends at whitespace or an opening parenthesis, so "select(1)" gives
		// SELECT; any other word keeps type 0 and no statement.
		String word = sql.trim().split("[\\s(]", 2)[0].toUpperCase();
		if (word.equals("SELECT") || word.equals("FROM")) {
			statementType = 2;
			statement = new QueryStatement(context, sql);
		} else if (word.equals("CREATE")) {
			statementType = 6;
			statement = new CreateStatement(context, sql);
		} else if (word.equals("DROP")) {
			statementType = 7;
			statement = new DropStatement(context, sql);
		} else if (word.equals("SHOW")) {
			statementType = 8;
			statement = new ServerCommand(context, sql);
		} else if (word.equals("REVOKE")) {
			// REVOKE keeps type 0, so run hands it to this statement object instead of to H2.
			statement = new RevokeStatement(context, sql);
		} else if (FunctionRegistry.functionMap.containsKey(word)) {
			callMode = 1;
		}
		if (statement != null) {
			statement.parse();
		}
		// parsed is set only after statement.parse succeeds, so a failed parse is tried again on
		// the next run.
		parsed = true;
	}

	/**
	 * 执行语句：查询结果为RowSet(9001)，否则为更新行数(-5)。自动提交时随后提交。
	 */
	public void run(DbConnection conn) throws HgException {
		if (!parsed) {
			parse();
		}
		if (callMode == 1) {
			// 已登记函数的调用以表达式求值，行集结果原样返回
			Expression e = new Expression(context, sql);
			e.type = 9001;
			e.evaluate(conn);
			result = e.result;
			resultCode = result instanceof RowSet ? 9001 : 12;
		} else if (statement == null || statementType == 6 || statementType == 7 || statementType == 8) {
			result = conn.pool.runSql(conn, context, sql);
			resultCode = result instanceof RowSet ? 9001 : -5;
		} else {
			statement.execute(conn);
			result = statement.result;
			resultCode = statement.resultCode;
		}
		if (conn.isAutoCommit()) {
			conn.commit();
		}
	}
}
