package com.hg.sql;

import com.hg.util.HgException;

/**
 * 可调用的过程或函数
 */
public abstract class SqlCall {
	/**
	 * @param expr 参数表达式
	 */
	public abstract Object invoke(DbConnection conn, String expr) throws HgException;
}
