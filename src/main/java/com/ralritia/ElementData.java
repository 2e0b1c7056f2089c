/*
 * HTML template element: a Block with format, kind, expression and target-type strings. setAttMap
 * reads them from the map, keeping the current values as defaults. getAttMap writes them back with
 * the same keys.
 */
package com.ralritia;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * HTML模板元素
 */
public class ElementData extends Block {
	public String format, kind, expression, targetType;

	public ElementData(XDoc doc) {
		super(doc);
	}

	public ElementData(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new ElementData(doc, getAttMap());
	}

	public Object clone() {
		return new ElementData(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "html";
		format = "";
		kind = "";
		expression = "";
		targetType = "rect";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		format = MapUtil.getString(m, "format", format);
		kind = MapUtil.getString(m, "kind", kind);
		expression = MapUtil.getString(m, "expression", expression);
		// The target type is stored under the key tarType, in both directions.
		targetType = MapUtil.getString(m, "tarType", targetType);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("format", format);
		m.put("kind", kind);
		m.put("expression", expression);
		m.put("tarType", targetType);
		// attributes is merged last, so an entry there with the same key replaces the field values
		// written above.
		m.putAll(attributes);
		return m;
	}
}
