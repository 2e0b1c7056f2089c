package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.NumberUtil;

/**
 * 条件，表操作中作为SQL条件使用
 */
public class ConditionEvaluator {
	public ExprContext context;
	public String condition;

	public ConditionEvaluator(ExprContext context, String condition) {
		this.context = context;
		this.condition = condition;
	}

	/**
	 * 条件作为表达式求值的真假:布尔值,非0的数,或文字true
	 */
	public boolean evaluate(DbConnection conn) throws HgException {
		Expression e = new Expression(context, condition);
		e.evaluate(conn);
		if (e.value instanceof Boolean)
			return ((Boolean) e.value).booleanValue();
		if (e.value instanceof Number)
			return ((Number) e.value).doubleValue() != 0;
		return NumberUtil.toBoolean(String.valueOf(e.value));
	}
}
