/*
 * A block whose shape is the outline of its text in its font, stretched separately in width and
 * height to fill the element. text and fontName round-trip through the attribute map. It falls
 * back to the block's default shape when there is no text, no size or an empty outline.
 */
package com.ralritia;

import com.hg.util.MapUtil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * 图形文本:文字的轮廓拉伸到元素大小
 */
public class ShapeTextData extends Block {
	public String text, font;

	public ShapeTextData(XDoc doc) {
		super(doc);
	}

	public ShapeTextData(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new ShapeTextData(doc, getAttMap());
	}

	public Object clone() {
		return new ShapeTextData(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "stxt";
		text = "";
		font = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		text = MapUtil.getString(m, "text", text);
		font = MapUtil.getString(m, "fontName", font);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("text", text);
		m.put("fontName", font);
		m.putAll(attributes);
		return m;
	}

	/**
	 * 文字轮廓按宽高分别缩放,左上角在原点;没有文字时为矩形
	 */
	protected Shape computeShape(Graphics2D g) {
		if (text.length() == 0 || width <= 0 || height <= 0)
			return super.computeShape(g);
		// The outline is taken at size 1000 so that the later scaling mostly shrinks it, keeping
		// curve detail.
		Shape s = FontCache.getFont(font, Font.PLAIN, 1000.0F).createGlyphVector(g.getFontRenderContext(), text).getOutline();
		Rectangle2D r = s.getBounds2D();
		if (r.getWidth() == 0 || r.getHeight() == 0)
			return super.computeShape(g);
		AffineTransform at = new AffineTransform();
		// The translate is applied to points first, then the scale; e.g. bounds at (10, -700) of
		// size 500 by 700 into a 100 by 50 element moves the corner to (0, 0) and scales by 0.2
		// and about 0.071.
		at.scale(width / r.getWidth(), height / r.getHeight());
		at.translate(-r.getX(), -r.getY());
		return at.createTransformedShape(s);
	}
}
