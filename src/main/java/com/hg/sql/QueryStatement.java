/*
 * Runs a query and produces a RowSet. parse decides whether the engine can run the query itself;
 * that holds when it has no WHERE and its FROM source is a call to a registered function or a
 * bracketed subquery of the same kind. For such queries parse also records the select columns, the
 * aliases and the GROUP BY and ORDER BY text. execute then either builds the result in select or
 * hands the whole SQL to the pool. select reads the source rows, groups them, evaluates each
 * column once per group, and insertion-sorts the groups by the ORDER BY value.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 查询语句，结果为RowSet。来源为已登记函数的调用(如xs('/a/b'))或这样的子查询时由引擎执行：
 * [select 列 [别名],...] from 来源 [group by 表达式] [order by 表达式]；其它查询交给H2
 */
public class QueryStatement extends SqlStatement {
	/**
	 * Non-null only when the engine runs the query itself. This is the flag execute checks.
	 */
	private String source;
	private QueryStatement subquery;
	/**
	 * columns and names run in parallel: the expression text and its upper-case output name. Both
	 * stay empty for select * or a bare from.
	 */
	private ArrayList columns = new ArrayList();
	private ArrayList names = new ArrayList();
	private String groupBy;
	private String orderBy;

	public QueryStatement(ExprContext context, String sql) {
		super(context, sql);
	}

	public void parse() throws HgException {
		String s = sql.trim();
		int from = find(s, "FROM", 0);
		int group = find(s, "GROUP BY", 0);
		int order = find(s, "ORDER BY", 0);
		// A WHERE anywhere outside quotes and brackets sends the query to the pool.
		if (from >= 0 && find(s, "WHERE", 0) < 0) {
			String src = s.substring(from + 4, group > from ? group : order > from ? order : s.length()).trim();
			int open = src.indexOf('(');
			if (open == 0 && find(src, ")", 1) == src.length() - 1) {
				subquery = new QueryStatement(context, src.substring(1, src.length() - 1));
				subquery.parse();
				// A subquery the engine cannot run leaves source null, so the outer query also
				// goes to the pool.
				source = subquery.source == null ? null : src;
			} else if (open > 0 && find(src, ")", open + 1) == src.length() - 1
					&& FunctionRegistry.functionMap.containsKey(src.substring(0, open).trim().toUpperCase())) {
				source = src;
			}
		}
		if (source != null) {
			if (group > from) {
				groupBy = s.substring(group + 8, order > group ? order : s.length()).trim();
			}
			if (order > from) {
				orderBy = s.substring(order + 8).trim();
			}
			String list = s.substring(0, from).trim();
			// The first 6 characters are the select keyword, and text after it is split on
			// top-level commas.
			if (list.length() > 6 && !list.substring(6).trim().equals("*")) {
				list = list.substring(6);
				for (int start = 0; start < list.length();) {
					int end = find(list, ",", start);
					String col = list.substring(start, end < 0 ? list.length() : end).trim();
					int sp = find(col, " ", 0);
					// The alias is the text after the first top-level space, and only when that
					// text is one word. For example, A x gives column A with name X, while B + 1
					// keeps B + 1 as both the column and its name.
					String alias = sp > 0 ? col.substring(sp + 1).trim() : col;
					if (sp > 0 && alias.matches("\\w+")) {
						col = col.substring(0, sp);
					} else {
						alias = col;
					}
					columns.add(col);
					names.add(alias.toUpperCase());
					start = end < 0 ? list.length() : end + 1;
				}
			}
		}
		parsed = true;
	}

	/**
	 * s中从from起、引号和括号外的word(不分大小写；字母开头的前后须不连着名称字符)的位置，没有时为-1
	 */
	private static int find(String s, String word, int from) {
		int depth = 0;
		// Quoted spans are jumped over as a whole, and matches are taken only at bracket depth 0.
		// A word that starts with a letter must not touch identifier characters, so FROM is not
		// found inside FROMX or A_FROM.
		for (int i = from; i < s.length(); i++) {
			int end = SqlNames.quoteEnd(s, i);
			if (end > i) {
				i = end;
			} else if (depth == 0 && s.regionMatches(true, i, word, 0, word.length())
					&& (!Character.isLetter(word.charAt(0)) || (i == 0 || !Character.isJavaIdentifierPart(s.charAt(i - 1)))
							&& (i + word.length() == s.length() || !Character.isJavaIdentifierPart(s.charAt(i + word.length()))))) {
				return i;
			} else if (s.charAt(i) == '(') {
				depth++;
			} else if (s.charAt(i) == ')') {
				depth--;
			}
		}
		return -1;
	}

	public void execute(DbConnection conn) throws HgException {
		super.execute(conn);
		result = source == null ? conn.pool.runSql(conn, context, sql) : select(conn);
		resultCode = 9001;
	}

	/**
	 * 来源的行按group by分组(没有时每行一组)，每组得一行，各列对组的行求值(rowMode 2)，按order by升序排列
	 */
	private RowSet select(DbConnection conn) throws HgException {
		RowSet rs;
		if (subquery != null) {
			subquery.execute(conn);
			rs = (RowSet) subquery.result;
		} else {
			Expression e = new Expression(context, source);
			e.type = 9001;
			e.evaluate(conn);
			rs = (RowSet) e.result;
		}
		ArrayList groups = new ArrayList();
		ArrayList keys = new ArrayList();
		// The GROUP BY expression is evaluated once over all rows, giving one key per row.
		ValueList values = groupBy == null ? null : (ValueList) evaluate(conn, groupBy, rs).result;
		for (int i = 0; i < rs.size(); i++) {
			// Without GROUP BY, k stays -1, so every row starts its own group. Keys are matched
			// with equals, and groups keep the order in which they were first seen.
			int k = values == null ? -1 : keys.indexOf(values.getObj(i));
			if (k < 0) {
				k = groups.size();
				keys.add(values == null ? null : values.getObj(i));
				groups.add(new RowSet(rs.cloneFields()));
			}
			((RowSet) groups.get(k)).add(rs.get(i));
		}
		ArrayList cols = columns;
		ArrayList fields = new ArrayList();
		// With no select list, each source field becomes both a column expression and an output
		// field.
		if (cols.size() == 0) {
			// select *或只有from：来源的各字段
			cols = new ArrayList();
			for (int i = 0; i < rs.fieldSize(); i++) {
				cols.add(rs.fieldAt(i).name);
				fields.add(new Field(rs.fieldAt(i).name));
			}
		}
		for (int i = 0; i < names.size(); i++) {
			fields.add(new Field((String) names.get(i)));
		}
		ArrayList sorted = new ArrayList();
		ArrayList sortKeys = new ArrayList();
		for (int g = 0; g < groups.size(); g++) {
			RowSet group = (RowSet) groups.get(g);
			Object[] row = new Object[cols.size()];
			for (int c = 0; c < cols.size(); c++) {
				Expression e = evaluate(conn, (String) cols.get(c), group);
				// Each column is evaluated over the group's rows, and only its first value is
				// kept. A field's type comes from the last group evaluated.
				row[c] = e.resultShape == 4 ? ((ValueList) e.result).getObj(0) : e.result;
				((Field) fields.get(c)).type = e.type;
			}
			int pos = sorted.size();
			if (orderBy != null) {
				Expression e = evaluate(conn, orderBy, group);
				Object key = e.resultShape == 4 ? ((ValueList) e.result).getObj(0) : e.result;
				// The loop walks back past keys greater than this one, which gives an ascending
				// order that keeps earlier groups first on equal keys. Example: keys 3, 1, 2 are
				// placed as 1, 2, 3.
				while (pos > 0 && ValueOps.compareValues(sortKeys.get(pos - 1), key, e.type) > 0) {
					pos--;
				}
				sortKeys.add(pos, key);
			}
			sorted.add(pos, row);
		}
		RowSet res = new RowSet(fields);
		for (int i = 0; i < sorted.size(); i++) {
			Object[] row = (Object[]) sorted.get(i);
			Row r = res.add();
			for (int c = 0; c < row.length; c++) {
				r.set(c, row[c]);
			}
		}
		return res;
	}

	private Expression evaluate(DbConnection conn, String text, RowSet rows) throws HgException {
		Expression e = new Expression(context, text);
		e.row = rows;
		e.rowMode = 2;
		e.evaluate(conn);
		return e;
	}
}
