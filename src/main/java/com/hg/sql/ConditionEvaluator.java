package com.hg.sql;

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
}
