/*
 * Base outline user object: empty label, not a leaf, and no children unless a subclass overrides
 * buildChildren.
 */
package com.hg.doc.outline;

import java.util.ArrayList;

/**
 * 大纲结点的用户对象；子类在buildChildren中给出子结点(OutlineTreeNode)
 */
public class OutlineNode {
	public String label = "";
	public boolean leaf = false;

	public ArrayList buildChildren() {
		return new ArrayList();
	}

	public String toString() {
		return label;
	}
}
