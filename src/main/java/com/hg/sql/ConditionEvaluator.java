/*
 * Evaluates a condition string by recursive splitting: first at OR, then at AND, then a leading
 * NOT, then one pair of enclosing parentheses, and finally a single comparison whose two sides are
 * evaluated as Expressions. Splitting happens only outside parentheses and quotes, which gives AND
 * the tighter binding.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.NumberUtil;

import java.sql.Types;

/**
 * 条件，表操作中作为SQL条件使用；evaluate以表达式求出条件的真假(比较、AND、OR、NOT及括号)
 */
public class ConditionEvaluator {
	public ExprContext context;
	public String condition;

	public ConditionEvaluator(ExprContext context, String condition) {
		this.context = context;
		this.condition = condition;
	}

	public boolean evaluate(DbConnection conn) throws HgException {
		return test(conn, condition.trim());
	}

	private boolean test(DbConnection conn, String s) throws HgException {
		// Splitting at the first top-level OR makes "a OR b AND c" evaluate as a OR (b AND c);
		// both operators short-circuit.
		int p = find(s, " OR ");
		if (p >= 0)
			return test(conn, s.substring(0, p).trim()) || test(conn, s.substring(p + 4).trim());
		p = find(s, " AND ");
		if (p >= 0)
			return test(conn, s.substring(0, p).trim()) && test(conn, s.substring(p + 5).trim());
		if (s.toUpperCase().startsWith("NOT "))
			return !test(conn, s.substring(4).trim());
		// Parentheses are stripped only when the first top-level ")" after the opening one is the
		// last character: "(a=1)" is unwrapped, "(a) = (b)" is not.
		if (s.startsWith("(") && find(s.substring(1), ")") == s.length() - 2)
			return test(conn, s.substring(1, s.length() - 1).trim());
		String[] ops = {"<>", "!=", ">=", "<=", "=", ">", "<"};
		int at = -1;
		String op = null;
		// The earliest operator wins, and at equal positions the earlier list entry does, so in
		// "x>=1" ">=" beats ">", and "<>" beats "<".
		for (int i = 0; i < ops.length; i++) {
			p = find(s, ops[i]);
			if (p >= 0 && (at < 0 || p < at)) {
				at = p;
				op = ops[i];
			}
		}
		if (op == null)
			return isTrue(value(conn, s));
		Object a = value(conn, s.substring(0, at));
		Object b = value(conn, s.substring(at + op.length()));
		// Both sides numeric, e.g. "10" and "9", compare as doubles so 10 > 9; if either side is
		// not numeric both compare as text.
		int type = isNumber(a) && isNumber(b) ? Types.DOUBLE : Types.VARCHAR;
		int c = type == Types.DOUBLE ? ValueOps.compareValues(a, b, type)
				: ValueOps.compareValues(NumberUtil.asString(a), NumberUtil.asString(b), type);
		if (op.equals("=")) return c == 0;
		if (op.equals(">")) return c > 0;
		if (op.equals("<")) return c < 0;
		if (op.equals(">=")) return c >= 0;
		if (op.equals("<=")) return c <= 0;
		// Anything left here is "<>" or "!=".
		return c != 0;
	}

	private Object value(DbConnection conn, String s) throws HgException {
		Expression e = new Expression(context, s.trim());
		e.evaluate(conn);
		return e.result;
	}

	/**
	 * 数,或可作为数的文字
	 */
	private static boolean isNumber(Object o) {
		if (o instanceof Number)
			return true;
		try {
			// Text such as " 3.5 " counts as a number; null becomes "null" and does not.
			Double.parseDouble(String.valueOf(o).trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean isTrue(Object o) {
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		if (o instanceof Number)
			return ((Number) o).doubleValue() != 0;
		// Any other value is judged by NumberUtil.toBoolean on its text.
		return NumberUtil.toBoolean(String.valueOf(o));
	}

	/**
	 * token在括号和引号之外第一次出现的位置(不分大小写)，没有时为-1
	 */
	private static int find(String s, String token) {
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			// Quoted sections are skipped whole, so an operator inside a string literal is never
			// matched.
			int end = SqlNames.quoteEnd(s, i);
			if (end > i) {
				i = end;
				continue;
			}
			char c = s.charAt(i);
			// Only positions outside all parentheses match, so "(a OR b)" has no top-level OR.
			if (depth == 0 && s.regionMatches(true, i, token, 0, token.length()))
				return i;
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
		}
		return -1;
	}
}
