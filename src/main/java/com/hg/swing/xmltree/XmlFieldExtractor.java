/*
 * Builds a query field list for a dom4j node. Each attribute becomes "/@name" with alias name;
 * each child element becomes "/name", or "/name[k]" with alias name_k when the name repeats, with
 * k counted from 1. If neither exists, a single "/" field named after the node is returned. Fields
 * are VARCHAR SqlColumns with the alias in the ALISE property that QueryDialog reads.
 */
package com.hg.swing.xmltree;

import com.hg.sql.SqlColumn;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 取XML结点的字段：属性为/@名称，子元素为/名称(同名时/名称[序号])，都没有时为/；别名存于ALISE
 */
public class XmlFieldExtractor {
	public static List fieldsOf(Node node) {
		ArrayList list = new ArrayList();
		// A null node gives an empty list.
		if (node == null) {
			return list;
		}
		if (node instanceof Element) {
			Element e = (Element) node;
			List as = e.attributes();
			for (int i = 0; i < as.size(); i++) {
				String name = ((Attribute) as.get(i)).getName();
				list.add(column("/@" + name, name));
			}
			List el = e.elements();
			for (int i = 0; i < el.size(); i++) {
				String name = ((Element) el.get(i)).getName();
				int count = 0;
				int index = 0;
				// Counts siblings with the same name and this child's position among them;
				// children a, b, a give /a[1] a_1, /b b, /a[2] a_2.
				for (int j = 0; j < el.size(); j++) {
					if (((Element) el.get(j)).getName().equals(name)) {
						count++;
						if (j <= i) {
							index++;
						}
					}
				}
				if (count > 1) {
					list.add(column("/" + name + "[" + index + "]", name + "_" + index));
				} else {
					list.add(column("/" + name, name));
				}
			}
		}
		if (list.size() == 0) {
			// Reached for non-element nodes and for elements without attributes or child elements.
			list.add(column("/", node.getName()));
		}
		return list;
	}

	private static SqlColumn column(String name, String alias) {
		SqlColumn c = new SqlColumn(name, java.sql.Types.VARCHAR);
		c.properties.put("ALISE", alias);
		return c;
	}
}
