/*
 * Converts loosely typed values: text to booleans and numbers, giving zero or a caller default on
 * failure; typed text to Long or Double by JDBC type code; and any value into a one-cell RowSet.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.RowSet;

import java.util.ArrayList;

/**
 * 值转换
 */
public class NumberUtil {
	public static boolean toBoolean(String s) {
		// Only true in any case, or exactly 1, counts as true; yes or 2 give false.
		return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
	}

	/** 数值、数字文本和布尔值转为double，其它为0 */
	public static double toDouble(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).doubleValue();
		} else if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue() ? 1 : 0;
		}
		try {
			// String.valueOf turns null into "null", which fails to parse and gives 0.
			return Double.parseDouble(String.valueOf(obj).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 不是数值时为def */
	public static double toDouble(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long toLong(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).longValue();
		}
		// Other values go through double, so "3.9" gives 3.
		return (long) toDouble(obj);
	}

	public static String asString(Object obj) {
		return toStr(obj);
	}

	public static Comparable toComparable(Object obj) {
		// Values that are not Comparable compare by their toString; a null argument throws
		// NullPointerException.
		return obj instanceof Comparable ? (Comparable) obj : obj.toString();
	}

	/** 数值、数字文本和布尔值转为int(小数部分舍去)，其它为0 */
	public static int toInt(Object obj) {
		return (int) toDouble(obj);
	}

	/** 不是整数时为def */
	public static int toInt(String s, int def) {
		try {
			// Unlike toInt(Object), "3.5" fails here and gives def; a null s also gives def
			// because the exception is caught.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * 按类型把文本转为值：BIGINT为Long，DOUBLE为Double，其它为文本；空的数值为null
	 */
	public static Object parseValue(String s, int type) {
		if (type == java.sql.Types.BIGINT) {
			// Non-empty text that is not a number throws NumberFormatException.
			return s.length() == 0 ? null : (Object) Long.valueOf(s);
		} else if (type == java.sql.Types.DOUBLE) {
			return s.length() == 0 ? null : (Object) Double.valueOf(s);
		}
		return s;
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
		// The single column is named VALUE, and the value goes into the first cell of the one row
		// added.
		rs.add().set(0, obj);
		return rs;
	}
}
