/*
 * Base element that adds a display condition string to the inherited attributes, plus a helper
 * that renders an element into an image.
 */
package com.ralritia;

import com.hg.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * 可包含段落和图形的容器元素,condition为显示条件
 */
public class ContainerElement extends DocElement {
	public String condition;

	public ContainerElement(XDoc doc) {
		super(doc);
	}

	public ContainerElement(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected void init() {
		super.init();
		condition = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		condition = MapUtil.getString(m, "condition", condition);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("condition", condition);
		m.putAll(attributes);
		return m;
	}

	/**
	 * 元素绘制成的图片,大小为元素的宽高
	 */
	public static BufferedImage toImage(ContainerElement e) {
		// The argument must also be a Block, or the cast throws ClassCastException.
		Block b = (Block) e;
		// Each side is at least 1 because BufferedImage rejects zero or negative sizes; the ARGB
		// type leaves undrawn areas transparent.
		BufferedImage bi = new BufferedImage(Math.max(1, b.width), Math.max(1, b.height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		GraphicsSetup.apply(g);
		b.draw(g);
		// The graphics context is released after drawing.
		g.dispose();
		return bi;
	}
}
