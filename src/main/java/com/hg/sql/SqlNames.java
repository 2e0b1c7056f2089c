/*
 * Static helpers for SQL text. They split scripts on semicolons outside quotes, turn statements
 * into CachedCall steps, quote and unquote string literals, and split schema.name.
 */
package com.hg.sql;

import java.util.ArrayList;

/**
 * SQL文本工具
 */
public class SqlNames {
	/**
	 * 按引号外的分号拆分语句，去掉空语句
	 */
	public static String[] split(String sql) {
		ArrayList list = new ArrayList();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			// Quoted runs are copied whole, so the semicolon in 'a;b' does not split; "SELECT 1;
			// ;SELECT ';'" gives two statements.
			int end = quoteEnd(sql, i);
			if (end > i) {
				sb.append(sql.substring(i, end + 1));
				i = end;
				continue;
			} else if (c == ';') {
				addStatement(list, sb);
				sb = new StringBuffer();
				continue;
			}
			sb.append(c);
		}
		// Text after the last semicolon is kept as a statement too.
		addStatement(list, sb);
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * 在i处的引号开始的字符串或名称的结束引号的位置(没有时为末尾)；i处不是引号时为i
	 */
	public static int quoteEnd(String sql, int i) {
		char c = sql.charAt(i);
		if (c != '\'' && c != '"') {
			return i;
		}
		// An unclosed quote runs to the end; 'it''s' is read as 'it' then 's', which still copies
		// unchanged.
		int end = sql.indexOf(c, i + 1);
		return end < 0 ? sql.length() - 1 : end;
	}

	private static void addStatement(ArrayList list, StringBuffer sb) {
		String s = sb.toString().trim();
		if (s.length() > 0) {
			list.add(s);
		}
	}

	/**
	 * Each non-empty statement becomes one CachedCall sharing the given context.
	 */
	public static ArrayList parse(ExprContext context, String sql) {
		String[] sqls = split(sql);
		ArrayList program = new ArrayList();
		for (int i = 0; i < sqls.length; i++) {
			program.add(new CachedCall(context, sqls[i]));
		}
		return program;
	}

	/**
	 * SQL字符串常量，null为NULL
	 */
	public static String quote(String s) {
		if (s == null) {
			return "NULL";
		}
		// Doubles every single quote, so it's becomes 'it''s'.
		StringBuffer sb = new StringBuffer("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(c);
			if (c == '\'') {
				sb.append(c);
			}
		}
		return sb.append("'").toString();
	}

	/**
	 * 去掉SQL字符串常量的引号，''还原为'
	 */
	public static String unquote(String s) {
		StringBuffer sb = new StringBuffer();
		// Treats the first and last characters as the quotes, so 'it''s' gives it's.
		for (int i = 1; i < s.length() - 1; i++) {
			char c = s.charAt(i);
			sb.append(c);
			if (c == '\'' && s.charAt(i + 1) == '\'') {
				i++;
			}
		}
		return sb.toString();
	}

	/** schema.name中的模式名，没有时为空串 */
	public static String schemaOf(String name) {
		// Splits at the last dot, so "db.s.t" gives schema "db.s"; without a dot nameOf returns
		// the whole name.
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(0, i);
	}

	public static String nameOf(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
