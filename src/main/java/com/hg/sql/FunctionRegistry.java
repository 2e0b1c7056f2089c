/*
 * Maps upper-case function names to the Function classes that FunctionExpression and
 * QueryStatement instantiate or recognise by name.
 */
package com.hg.sql;

import java.util.HashMap;

/**
 * 表达式中可调用的函数：函数名(大写) -> com.hg.sql.func.Function子类的类名
 */
public class FunctionRegistry {
	public static HashMap functionMap = new HashMap();

	static {
		functionMap.put("TO_INT", "com.hg.sql.func.FuncToInt");
	}
}
