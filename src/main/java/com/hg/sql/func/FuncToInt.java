/*
 * Implements TO_INT, which is registered in FunctionRegistry. It declares exactly one parameter
 * named value, reads it back by that name in calculate, and returns NumberUtil.toInt of it as a
 * Long.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;

import java.util.HashMap;

/**
 * TO_INT(值)：数值或数字文本转为整数，其它为0
 */
public class FuncToInt extends Function {
	public FuncToInt() {
		minParam = 1;
		maxParam = 1;
		defParams.add(new FuncParam("value", 12));
	}

	protected Object calculate(HashMap params) throws HgException {
		return new Long(NumberUtil.toInt(params.get("value")));
	}
}
