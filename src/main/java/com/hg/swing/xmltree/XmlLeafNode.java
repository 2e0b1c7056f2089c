/*
 * A tree node for an attribute. It is a leaf, and its reload does nothing, so it never gains
 * children.
 */
package com.hg.swing.xmltree;

/**
 * 属性结点
 */
public class XmlLeafNode extends XmlTreeNode {
	public XmlLeafNode(AttributeItem item) {
		super(item);
	}

	public boolean isLeaf() {
		return true;
	}

	/**
	 * This empty override stops XmlTreeNode's lazy loading from adding children.
	 */
	public void reload() {
	}
}
