/*
 * Stores a line segment as two end points x1,y1 and x2,y2 on top of the Block attributes. It
 * round-trips them through the string attribute map and strokes the segment with the block's
 * stroke color and width.
 */
package com.ralritia;

import com.hg.util.MapUtil;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.util.HashMap;

/**
 * 直线,从(x1,y1)到(x2,y2)
 */
public class HorizontalRule extends Block {
	public int x1, y1, x2, y2;

	public HorizontalRule(XDoc doc) {
		super(doc);
	}

	public HorizontalRule(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new HorizontalRule(doc, getAttMap());
	}

	public Object clone() {
		return new HorizontalRule(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "line";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		// The four coordinates are read after super.setAttMap has applied the block attributes,
		// and each call receives the field's current value as its third argument.
		x1 = MapUtil.getInt(m, "x1", x1);
		y1 = MapUtil.getInt(m, "y1", y1);
		x2 = MapUtil.getInt(m, "x2", x2);
		y2 = MapUtil.getInt(m, "y2", y2);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("x1", String.valueOf(x1));
		m.put("y1", String.valueOf(y1));
		m.put("x2", String.valueOf(x2));
		m.put("y2", String.valueOf(y2));
		// Entries in attributes are copied last, so a key there such as x1 replaces the value
		// written just above.
		m.putAll(attributes);
		return m;
	}

	/**
	 * 直线,不填充
	 */
	public void draw(Graphics2D g) {
		if (!visible || strokeColor == null)
			return;
		g.setColor(strokeColor);
		g.setStroke(new BasicStroke((float) strokeWidth));
		g.draw(new Line2D.Double(x1, y1, x2, y2));
	}
}
