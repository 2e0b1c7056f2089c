package com.hg.util;

import com.hg.data.Field;
import com.hg.data.RowSet;

import java.util.ArrayList;

/**
 * 值转换
 */
public class NumberUtil {
	public static boolean toBoolean(String s) {
		return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
	}

	public static String toStr(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * RowSet原样返回，其它值放入只有一个单元格的RowSet
	 */
	public static RowSet toRowSet(Object obj) {
		if (obj instanceof RowSet) {
			return (RowSet) obj;
		}
		ArrayList fields = new ArrayList();
		fields.add(new Field("VALUE"));
		RowSet rs = new RowSet(fields);
		rs.add().set(0, obj);
		return rs;
	}
}
