/*
 * A DataSource element labelled "crosstable" that adds nothing beyond its label; copies and clones
 * are rebuilt from its attribute map.
 */
package com.ralritia;

import java.util.HashMap;

/**
 * 交叉表
 */
public class ViewModel extends DataSource {
	public ViewModel(XDoc doc) {
		super(doc);
	}

	public ViewModel(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new ViewModel(doc, getAttMap());
	}

	public Object clone() {
		return new ViewModel(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "crosstable";
	}
}
