/*
 * Collects each attribute of a dom4j element into a new HashMap keyed by attribute name and
 * holding its string value; an element with no attributes gives an empty map.
 */
package com.ralritia;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 读取XML元素的属性
 */
public class ShapeParser {
	public static HashMap readAttributes(Element e) {
		HashMap m = new HashMap();
		List l = e.attributes();
		for (int i = 0; i < l.size(); i++) {
			Attribute a = (Attribute) l.get(i);
			m.put(a.getName(), a.getValue());
		}
		return m;
	}
}
