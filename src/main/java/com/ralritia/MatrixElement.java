/*
 * A Block with no drawing or attributes of its own, differing only in its label "cross" and in
 * copying itself as a MatrixElement.
 */
package com.ralritia;

import java.util.HashMap;

/**
 * 交叉线
 */
public class MatrixElement extends Block {
	public MatrixElement(XDoc doc) {
		super(doc);
	}

	public MatrixElement(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new MatrixElement(doc, getAttMap());
	}

	public Object clone() {
		return new MatrixElement(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "cross";
	}
}
