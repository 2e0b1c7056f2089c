/*
 * A block drawn as a polygon from a text list of vertices, keeping that list in the "points"
 * attribute so it survives copy, clone and attribute round-trips.
 */
package com.ralritia;

import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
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
		// Raw attributes are put last, so an entry there under "points" overrides pointsText in
		// the returned map.
		m.putAll(attributes);
		return m;
	}

	/**
	 * 各顶点组成的多边形
	 */
	protected Shape computeShape(Graphics2D g) {
		Polygon p = new Polygon();
		// Trims, then splits on runs of whitespace; e.g. "0,0 40,0 20,30" gives three tokens, and
		// a token is used only if it splits into exactly two comma parts, so "5,6,7" or "5" adds
		// no vertex.
		String[] pts = pointsText.trim().split("\\s+");
		for (int i = 0; i < pts.length; i++) {
			String[] xy = pts[i].split(",");
			if (xy.length == 2)
				p.addPoint(NumberUtil.toInt(xy[0], 0), NumberUtil.toInt(xy[1], 0));
		}
		return p;
	}
}
