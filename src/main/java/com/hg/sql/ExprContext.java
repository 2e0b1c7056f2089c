/*
 * A scope of variables and parameters that falls back to a parent scope. It also holds a program
 * of CachedCall steps whose last outcome is kept.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 执行环境：一段程序(语句列表)及其结果
 */
public class ExprContext {
	public ExprContext parent;
	public String label = "";
	public HashMap variables = new HashMap();
	public HashMap parameters = new HashMap();
	public ArrayList program = new ArrayList();
	public Object result;
	public int resultCode = 12;

	public ExprContext(ExprContext parent) {
		this.parent = parent;
	}

	/**
	 * 变量或参数的值，先按原名再按大写名找，找不到时到上级环境中找
	 */
	public Object getValue(String name) {
		// Checks variables, then parameters, for the exact name and then for its upper case, so a
		// parameter "id" wins over a variable "ID".
		String[] names = { name, name.toUpperCase() };
		for (int i = 0; i < names.length; i++) {
			if (variables.containsKey(names[i])) {
				return variables.get(names[i]);
			}
			if (parameters.containsKey(names[i])) {
				return parameters.get(names[i]);
			}
		}
		// The parent receives the original name and repeats the same two-spelling search.
		return parent == null ? null : parent.getValue(name);
	}

	/**
	 * 依次执行程序中的语句，结果为最后一句的结果
	 */
	public void run(DbConnection conn) throws HgException {
		for (int i = 0; i < program.size(); i++) {
			CachedCall call = (CachedCall) program.get(i);
			call.run(conn);
			// Each step overwrites result and resultCode, so an empty program leaves both
			// unchanged.
			result = call.result;
			resultCode = call.resultCode;
		}
	}
}
