/*
 * A block drawn as an ellipse filling its width and height, with copies and clones rebuilt from
 * its attribute map.
 */
package com.ralritia;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.HashMap;

/**
 * 椭圆
 */
public class XEllipse extends Block {
	public XEllipse(XDoc doc) {
		super(doc);
	}

	public XEllipse(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new XEllipse(doc, getAttMap());
	}

	public Object clone() {
		return new XEllipse(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "ellipse";
	}

	protected Shape computeShape(Graphics2D g) {
		// Placed at 0,0 and sized width by height; e.g. a 100 by 50 block gives an ellipse 100
		// wide and 50 tall.
		return new Ellipse2D.Double(0, 0, width, height);
	}
}
