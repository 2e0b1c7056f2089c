/*
 * Replaces every occurrence of a search string; a null text or an empty search string returns the
 * text unchanged.
 */
package com.ralritia;

import com.hg.util.StringUtil;

/**
 * 查找替换时对文字和属性值的替换
 */
public class TextReplacer {
	/**
	 * 将s中所有的find替换为replacement;mode只决定调用者替换哪些字段名,对文本的替换都相同
	 */
	public static String replaceAll(String s, String find, String replacement, int mode) {
		if (s == null || find.length() == 0) {
			return s;
		}
		return StringUtil.replace(s, find, replacement);
	}
}
