package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 执行环境：一段程序(语句列表)及其结果
 */
public class ExprContext {
	public ExprContext parent;
	public ArrayList program = new ArrayList();
	public Object result;
	public int resultCode = 12;

	public ExprContext(ExprContext parent) {
		this.parent = parent;
	}

	/**
	 * 依次执行程序中的语句，结果为最后一句的结果
	 */
	public void run(DbConnection conn) throws HgException {
		for (int i = 0; i < program.size(); i++) {
			CachedCall call = (CachedCall) program.get(i);
			call.run(conn);
			result = call.result;
			resultCode = call.resultCode;
		}
	}
}
