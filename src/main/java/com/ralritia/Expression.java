/*
 * Parses an element-attribute reference in either $a.element.attribute or a('element','attribute')
 * form, and writes it back in function form.
 */
package com.ralritia;

import com.hg.sql.SqlNames;

/**
 * 元素属性的引用：$a.元素.属性 或 a('元素','属性')
 */
public class Expression {
	public boolean parsed = false;
	public String element, attribute;

	public void parse(String s) {
		if (s.startsWith("$a.") && s.lastIndexOf('.') > 3) {
			// The last dot splits, so $a.x.y.z gives element x.y and attribute z.
			element = s.substring(3, s.lastIndexOf('.'));
			attribute = s.substring(s.lastIndexOf('.') + 1);
			parsed = true;
		} else if (s.startsWith("a('") && s.endsWith("')") && s.indexOf("','") > 0) {
			// Doubled quotes inside the quoted names are unescaped.
			element = s.substring(3, s.indexOf("','")).replaceAll("''", "'");
			attribute = s.substring(s.indexOf("','") + 3, s.length() - 2).replaceAll("''", "'");
			parsed = true;
		}
	}

	/**
	 * 函数形式的引用
	 */
	public String format() {
		return "{%a(" + SqlNames.quote(element) + "," + SqlNames.quote(attribute) + ")%}";
	}
}
