/*
 * Base for expression nodes holding the source text, declared SQL type and computed result.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.sql.Types;

/**
 * 表达式节点的基类。resultShape：3为单值，4为一列值(ValueList)；rowMode：1为单行(row是Row)，否则row是RowSet。
 */
public class BaseExpression {
	public ExprContext context;
	public String text;
	public int type = Types.VARCHAR;
	public Object value;
	public Object result;
	public int resultShape = 3;
	public Object row;
	public int rowMode = 1;
	public boolean parsed = false;

	public BaseExpression(ExprContext context, String text) {
		this.context = context;
		this.text = text;
	}

	public void parse() throws HgException {
		parsed = true;
	}

	/**
	 * Only makes sure parse has run once before evaluation; parsing here just sets the flag.
	 */
	public void evaluate(DbConnection conn) throws HgException {
		if (!parsed) {
			parse();
		}
	}
}
