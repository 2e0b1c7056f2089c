/*
 * Wraps a dom4j Attribute as a tree node's user object; toString gives the label "@name = value".
 */
package com.hg.swing.xmltree;

import org.dom4j.Attribute;

/**
 * 树结点中的属性
 */
public class AttributeItem {
	public Attribute attribute;

	public AttributeItem(Attribute attribute) {
		this.attribute = attribute;
	}

	public String toString() {
		return "@" + attribute.getName() + " = " + attribute.getValue();
	}
}
