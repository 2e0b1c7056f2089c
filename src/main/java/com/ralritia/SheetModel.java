package com.ralritia;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 多边形,pointsText为顶点坐标"x,y"以空格分隔
 */
public class SheetModel extends Block {
	public String pointsText;

	public SheetModel(XDoc doc) {
		super(doc);
	}

	public SheetModel(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new SheetModel(doc, getAttMap());
	}

	public Object clone() {
		return new SheetModel(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "polygon";
		pointsText = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		pointsText = MapUtil.getString(m, "points", pointsText);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("points", pointsText);
		m.putAll(attributes);
		return m;
	}
}
