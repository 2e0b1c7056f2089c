/*
 * Parses and evaluates a function call such as f(a,(b,c),'x,y') inside an expression. parse splits
 * the text into a name and argument Expressions. evaluate first evaluates every argument against
 * the same row or row set. It then either folds one argument into a single value for
 * SUM/COUNT/AVG/MAX/MIN, or calls the function once per row. Each per-row call runs either a
 * Function class looked up in FunctionRegistry, or a SELECT statement sent through the connection
 * pool. Callers set row and rowMode before evaluate, and parse must run before evaluate, because
 * evaluate reads args and name.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.hg.sql.func.Function;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 函数调用节点。聚合函数(SUM/COUNT/AVG/MAX/MIN)对一列值求一个值；其它函数先找FunctionRegistry中登记的函数，
 * 再交给实例的数据库，列模式下逐行调用。
 */
public class FunctionExpression extends BaseExpression {
	/**
	 * Names are wrapped in commas so a lookup of ",SUM," cannot match part of a longer name.
	 */
	private static final String AGGREGATES = ",SUM,COUNT,AVG,MAX,MIN,";
	public String name;
	public ArrayList args = new ArrayList();

	public FunctionExpression(ExprContext context, String text) {
		super(context, text);
	}

	public void parse() throws HgException {
		String s = text.trim();
		int pos = s.indexOf('(');
		name = s.substring(0, pos).trim();
		// Everything between the first '(' and the last ')' is the argument text, so nested calls
		// stay inside one argument.
		String inner = s.substring(pos + 1, s.lastIndexOf(')')).trim();
		int depth = 0;
		boolean quote = false;
		int start = 0;
		// The loop runs one step past the end, and that extra step acts as a closing comma so the
		// last argument is added. Empty text skips the loop, so f() gets no arguments. For
		// example, a,(b,c),'x,y' yields the arguments a, (b,c) and 'x,y', because commas inside
		// brackets or quotes are ignored.
		for (int i = 0; i <= inner.length() && inner.length() > 0; i++) {
			char ch = i < inner.length() ? inner.charAt(i) : ',';
			if (ch == '\'') {
				quote = !quote;
			} else if (!quote && ch == '(') {
				depth++;
			} else if (!quote && ch == ')') {
				depth--;
			} else if (!quote && depth == 0 && ch == ',') {
				Expression arg = new Expression(context, inner.substring(start, i));
				arg.parse();
				args.add(arg);
				start = i + 1;
			}
		}
		parsed = true;
	}

	/**
	 * 是否聚合函数，或参数中含聚合函数
	 */
	public boolean isTrue() throws HgException {
		if (!parsed) {
			parse();
		}
		// The result is true when this call is an aggregate, or when any argument contains one;
		// the search stops at the first hit.
		boolean res = AGGREGATES.indexOf("," + name.toUpperCase() + ",") >= 0;
		for (int i = 0; !res && i < args.size(); i++) {
			res = ((Expression) args.get(i)).isTrue();
		}
		return res;
	}

	public void collectIdentifiers(ArrayList list) throws HgException {
		for (int i = 0; i < args.size(); i++) {
			((Expression) args.get(i)).collectIdentifiers(list);
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof FunctionExpression)) {
			return false;
		}
		FunctionExpression f = (FunctionExpression) obj;
		return name.equalsIgnoreCase(f.name) && args.equals(f.args);
	}

	public void evaluate(DbConnection conn) throws HgException {
		super.evaluate(conn);
		// rowMode 1 means a single row and needs no count. Otherwise the count starts at the row
		// set size and grows to the longest list-valued argument. Example: with 3 rows and scalar
		// arguments, the function is called 3 times.
		int rows = rowMode == 1 ? 0 : ((RowSet) row).size();
		for (int i = 0; i < args.size(); i++) {
			Expression arg = (Expression) args.get(i);
			arg.row = row;
			arg.rowMode = rowMode;
			arg.evaluate(conn);
			if (arg.resultShape == 4) {
				rows = Math.max(rows, ((ValueList) arg.result).size());
			}
		}
		String fname = name.toUpperCase();
		if (AGGREGATES.indexOf("," + fname + ",") >= 0) {
			aggregate(fname, conn);
		} else if (rowMode == 1) {
			result = call(conn, 0);
			type = ValueOps.sqlTypeOf(result);
			resultShape = 3;
		} else {
			ValueList list = new ValueList();
			for (int r = 0; r < rows; r++) {
				list.addObj(call(conn, r));
			}
			// An empty list cannot give a type from its first value, so it is typed VARCHAR.
			type = list.size() > 0 ? ValueOps.sqlTypeOf(list.getObj(0)) : java.sql.Types.VARCHAR;
			list.type = type;
			result = list;
			resultShape = 4;
		}
	}

	/**
	 * A list-shaped argument gives its r-th value; a scalar argument gives the same value for
	 * every r.
	 */
	private static Object valueAt(Expression arg, int r) {
		return arg.resultShape == 4 ? ((ValueList) arg.result).getObj(r) : arg.result;
	}

	private void aggregate(String fname, DbConnection conn) throws HgException {
		Expression arg = (Expression) args.get(0);
		// 文档中的写法sum(s('d'),PRICE):第一个参数是行集,第二个参数对其各行求值
		if (arg.left != null && arg.left.result instanceof RowSet && args.size() > 1) {
			Expression col = (Expression) args.get(1);
			col.row = arg.left.result;
			col.rowMode = 2;
			col.evaluate(conn);
			arg = col;
		}
		// A scalar argument counts as one value, so COUNT of a scalar is 1.
		int n = arg.resultShape == 4 ? ((ValueList) arg.result).size() : 1;
		Object acc = null;
		for (int r = 0; r < n; r++) {
			Object v = valueAt(arg, r);
			// The first value seeds the accumulator. Later values go through max, min, or add;
			// COUNT and AVG use the add path too.
			if (acc == null) {
				acc = v;
			} else if (fname.equals("MAX")) {
				acc = ValueOps.max(acc, v, arg.type);
			} else if (fname.equals("MIN")) {
				acc = ValueOps.min(acc, v, arg.type);
			} else {
				acc = ValueOps.add(acc, v, arg.type);
			}
		}
		if (fname.equals("COUNT")) {
			result = new Long(n);
		} else if (fname.equals("AVG")) {
			// AVG is the sum divided by the count. Example: 2, 4 and 9 give 15 divided by 3.
			result = ValueOps.divide(acc, new Long(n));
		} else {
			result = acc;
		}
		type = ValueOps.sqlTypeOf(result);
		resultShape = 3;
	}

	/**
	 * 以第r行的参数值调用函数
	 */
	private Object call(DbConnection conn, int r) throws HgException {
		ArrayList values = new ArrayList();
		// Each argument becomes a typed placeholder. For two arguments the text reads SELECT
		// name(CAST(? AS t1),CAST(? AS t2)).
		StringBuffer sql = new StringBuffer("SELECT ").append(name).append("(");
		for (int i = 0; i < args.size(); i++) {
			Expression arg = (Expression) args.get(i);
			values.add(valueAt(arg, r));
			String typeName = "VARCHAR";
			try {
				// A type code that JDBCType does not know leaves the cast type as VARCHAR.
				typeName = java.sql.JDBCType.valueOf(arg.type).getName();
			} catch (IllegalArgumentException e) {
			}
			sql.append(i > 0 ? "," : "").append("CAST(? AS ").append(typeName).append(")");
		}
		String cls = (String) FunctionRegistry.functionMap.get(name.toUpperCase());
		// A registered function is created fresh for each call and receives the connection, the
		// data, the data style and the row index, so it never goes through SQL.
		if (cls != null) {
			Function f;
			try {
				f = (Function) Class.forName(cls).newInstance();
			} catch (Exception e) {
				throw new HgException(e);
			}
			f.conn = conn;
			f.data = row;
			f.dataStyle = rowMode == 1 ? 1 : 2;
			f.rowIndex = r;
			return f.invoke(values);
		}
		// 引擎中NULL即空串：空串作为NULL交给数据库，结果NULL为空串
		for (int i = 0; i < values.size(); i++) {
			if ("".equals(values.get(i))) {
				values.set(i, null);
			}
		}
		// The function's result is the first cell of the first row of the query.
		Object v = conn.pool.select(conn, sql.append(")").toString(), values.toArray()).getCellValue(0, 0);
		return v == null ? "" : v;
	}
}
