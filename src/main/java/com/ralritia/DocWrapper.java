/*
 * A Block used for columns; copies and clones carry the same attributes, and init sets the label
 * to column.
 */
package com.ralritia;

import java.util.HashMap;

/**
 * 分栏
 */
public class DocWrapper extends Block {
	public DocWrapper(XDoc doc) {
		super(doc);
	}

	public DocWrapper(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new DocWrapper(doc, getAttMap());
	}

	public Object clone() {
		return new DocWrapper(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "column";
	}
}
