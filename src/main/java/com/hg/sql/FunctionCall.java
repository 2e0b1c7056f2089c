/*
 * Holds a function body parsed once into a reusable ExprContext and runs it on a connection each
 * time invoke is called. invoke rebinds the parameters, ROWCOUNT and DATA as variables, runs the
 * program, and reconciles a RowSet or scalar outcome with the declared resultType.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 编译后的函数调用
 */
public class FunctionCall {
	// 表达式
	private ExprContext request;
	public int resultType = 12;
	public ArrayList params = new ArrayList();

	/**
	 * 编译一个函数
	 * @param prog 函数体
	 * @param progName 函数名
	 */
	public FunctionCall(String prog, String progName) throws HgException {
		request = new ExprContext(null);
		request.label = "函数:" + progName;
		request.program = SqlNames.parse(request, prog);
	}

	public ExprContext getRequest() {
		return request;
	}

	public Object invoke(DbConnection conn, HashMap args, Object rowObj) throws HgException {
		// The same context serves every call, so the previous run's variables are cleared; a
		// parameter absent from args is bound to null.
		request.variables.clear();
		for (int pi = 0; pi < params.size(); pi++) {
			FuncParam param = (FuncParam) params.get(pi);
			Object argval = args.get(param.name);
			request.variables.put(param.name, argval);
		}
		request.variables.put("ROWCOUNT", args.get("$$ROWCOUNT"));
		request.variables.put("DATA", rowObj);
		request.run(conn);

		// A RowSet outcome for a scalar function yields its top-left cell, or "" when it has no
		// columns or rows.
		if (request.resultCode == 9001 && resultType != 9001) {
			RowSet rs = (RowSet) request.result;
			if (rs.fieldSize() > 0 && rs.size() > 0) {
				return rs.getCellValue(0, 0);
			} else {
				return "";
			}
		} else if (request.resultCode != 9001 && resultType == 9001) {
			Object result = request.result;
			return NumberUtil.toRowSet(result);
		} else {
			return request.result;
		}
	}
}
