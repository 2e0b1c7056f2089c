/*
 * A DataSource subclass that adds nothing beyond the label "pageset" and copies built as PagedList
 * from the attribute map.
 */
package com.ralritia;

import java.util.HashMap;

/**
 * 分页列表
 */
public class PagedList extends DataSource {
	public PagedList(XDoc doc) {
		super(doc);
	}

	public PagedList(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new PagedList(doc, getAttMap());
	}

	public Object clone() {
		return new PagedList(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "pageset";
	}
}
