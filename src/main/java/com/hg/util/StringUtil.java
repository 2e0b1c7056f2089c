package com.hg.util;

/**
 * 字符串工具
 */
public class StringUtil {
	/** 去掉每个元素两端的空白，数组可为null */
	public static void trimAll(String[] ss) {
		for (int i = 0; ss != null && i < ss.length; i++) {
			ss[i] = ss[i].trim();
		}
	}
}
