package com.ralritia;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 表格,rowHeights和colWidths为逗号分隔的行高和列宽
 */
public class Table2 extends Block {
	public String rowHeights, colWidths;

	public Table2(XDoc doc) {
		super(doc);
	}

	public Table2(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new Table2(doc, getAttMap());
	}

	public Object clone() {
		return new Table2(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "table2";
		rowHeights = "";
		colWidths = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		rowHeights = MapUtil.getString(m, "rowHeights", rowHeights);
		colWidths = MapUtil.getString(m, "colWidths", colWidths);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("rowHeights", rowHeights);
		m.put("colWidths", colWidths);
		m.putAll(attributes);
		return m;
	}
}
