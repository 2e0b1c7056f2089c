/*
 * Base for functions called from expressions. invoke checks the argument count, maps positional
 * arguments to the names in defParams, and hands that map to calculate.
 */
package com.hg.sql.func;

import com.hg.sql.DbConnection;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 表达式中可调用的函数。按位置给出的参数依次对应defParams中的参数名。
 */
public abstract class Function {
	public int minParam = 0;
	public int maxParam = 0;
	public ArrayList defParams = new ArrayList();
	public DbConnection conn;
	/** 当前数据：dataStyle为2时是RowSet(当前行为rowIndex)，否则是Row */
	public Object data;
	public int dataStyle = 1;
	public int rowIndex = 0;

	protected abstract Object calculate(HashMap params) throws HgException;

	public Object invoke(ArrayList args) throws HgException {
		// Both bounds default to 0, so a subclass that sets neither accepts only calls without
		// arguments.
		if (args.size() < minParam || args.size() > maxParam) {
			throw new HgException("函数参数个数应在" + minParam + "到" + maxParam + "之间");
		}
		HashMap params = new HashMap();
		// Arguments beyond defParams are dropped, and declared names without an argument are
		// absent from the map.
		for (int i = 0; i < args.size() && i < defParams.size(); i++) {
			params.put(((FuncParam) defParams.get(i)).name, args.get(i));
		}
		return calculate(params);
	}
}
