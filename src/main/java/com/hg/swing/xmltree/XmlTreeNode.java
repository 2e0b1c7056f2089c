/*
 * A tree node for a dom4j element. Its children, attribute leaves first and then child elements,
 * are built by reload on the first getChildCount or getChildAt. isLeaf reads the element directly,
 * so testing for a leaf triggers no loading. reload can be called again to rebuild after the XML
 * changes.
 */
package com.hg.swing.xmltree;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 元素结点，子结点为属性(叶结点)和子元素，第一次展开时建立
 */
public class XmlTreeNode extends DefaultMutableTreeNode {
	/**
	 * False until the first reload, which sets it before building children.
	 */
	private boolean loaded = false;

	public XmlTreeNode(Object userObject) {
		super(userObject);
	}

	/**
	 * && binds tighter than ||, so a node is a leaf when it holds no element, or when its element
	 * has no attributes and no child elements; a text-only element is a leaf.
	 */
	public boolean isLeaf() {
		return !(userObject instanceof ElementItem) || ((ElementItem) userObject).element.attributeCount() == 0
				&& ((ElementItem) userObject).element.elements().size() == 0;
	}

	public int getChildCount() {
		if (!loaded) {
			reload();
		}
		return super.getChildCount();
	}

	public TreeNode getChildAt(int index) {
		if (!loaded) {
			reload();
		}
		return super.getChildAt(index);
	}

	/**
	 * 按元素的当前内容重建子结点
	 */
	public void reload() {
		// Set first because add below calls getChildCount, which would otherwise enter reload
		// again without end.
		loaded = true;
		// Removing old children lets a repeated reload reflect the element's current content.
		removeAllChildren();
		if (userObject instanceof ElementItem) {
			Element e = ((ElementItem) userObject).element;
			List as = e.attributes();
			for (int i = 0; i < as.size(); i++) {
				add(new XmlLeafNode(new AttributeItem((Attribute) as.get(i))));
			}
			List es = e.elements();
			for (int i = 0; i < es.size(); i++) {
				add(new XmlTreeNode(new ElementItem((Element) es.get(i))));
			}
		}
	}
}
