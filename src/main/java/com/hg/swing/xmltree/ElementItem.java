/*
 * Wraps a dom4j Element as a tree node's user object. toString supplies the tree label, and
 * QueryDialog and XmlTree read element directly.
 */
package com.hg.swing.xmltree;

import org.dom4j.Element;

/**
 * 树结点中的元素
 */
public class ElementItem {
	public Element element;

	public ElementItem(Element element) {
		this.element = element;
	}

	/**
	 * 没有子元素的元素显示为"名称 = 文本"
	 */
	public String toString() {
		// An element with child elements or blank text shows only its name; <price> 12 </price>
		// shows "price = 12" with the text trimmed.
		if (element.elements().size() == 0 && element.getTextTrim().length() > 0) {
			return element.getName() + " = " + element.getTextTrim();
		}
		return element.getName();
	}
}
