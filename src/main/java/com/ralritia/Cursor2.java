/*
 * A DataSource whose only difference is the label "group", which picks the tag used when saving
 * and loading it.
 */
package com.ralritia;

import java.util.HashMap;

/**
 * 分组明细
 */
public class Cursor2 extends DataSource {
	public Cursor2(XDoc doc) {
		super(doc);
	}

	public Cursor2(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new Cursor2(doc, getAttMap());
	}

	public Object clone() {
		return new Cursor2(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "group";
	}
}
