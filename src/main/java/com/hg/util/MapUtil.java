/*
 * Reads typed values from a map by key, converting each one through its string form with
 * NumberUtil; a missing key or null value gives the default.
 */
package com.hg.util;

import java.util.Map;

/**
 * 按类型取Map中的值，没有该键时为缺省值
 */
public class MapUtil {
	public static Object getObject(Map map, String key, Object def) {
		Object v = map.get(key);
		return v == null ? def : v;
	}

	public static String getString(Map map, String key, String def) {
		Object v = map.get(key);
		return v == null ? def : v.toString();
	}

	/** 不是整数时也为def */
	public static int getInt(Map map, String key, int def) {
		Object v = map.get(key);
		return v == null ? def : NumberUtil.toInt(v.toString(), def);
	}

	/** 不是数值时也为def */
	public static double getDouble(Map map, String key, double def) {
		Object v = map.get(key);
		return v == null ? def : NumberUtil.toDouble(v.toString(), def);
	}

	/** true或1为真 */
	public static boolean getBoolean(Map map, String key, boolean def) {
		Object v = map.get(key);
		// Here a non-null value that is neither true nor 1 gives false rather than def, so "yes"
		// gives false.
		return v == null ? def : NumberUtil.toBoolean(v.toString().trim());
	}
}
