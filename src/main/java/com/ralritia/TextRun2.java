/*
 * Models a run of text with one format: the text, link, tooltip, a font, colours and a set of
 * style flags. setAttMap reads these from an attribute map and getAttMap writes the same keys
 * back. The font's bold and italic and the flags are packed into one comma-separated fontStyle
 * value.
 */
package com.ralritia;

import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;

/**
 * 同一格式的一段文字
 */
public class TextRun2 extends DocElement {
	public String text, href, tooltip, valign, title, format;
	public Font font;
	public Color fontColor, backColor;
	public boolean underline, strikethrough, shadow, stress, outline, circle;

	public TextRun2(XDoc doc) {
		super(doc);
	}

	public TextRun2(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new TextRun2(doc, getAttMap());
	}

	public Object clone() {
		return new TextRun2(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "text";
		text = "";
		href = "";
		tooltip = "";
		valign = "";
		title = "";
		format = "";
		// The default font is plain, size 12, in a fixed family.
		font = new Font("宋体", Font.PLAIN, 12);
		fontColor = Color.BLACK;
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		text = MapUtil.getString(m, TEXT_NAME, text);
		href = MapUtil.getString(m, "href", href);
		tooltip = MapUtil.getString(m, "tooltip", tooltip);
		valign = MapUtil.getString(m, "valign", valign);
		title = MapUtil.getString(m, "title", title);
		format = MapUtil.getString(m, "format", format);
		fontColor = Block.getColor(m, "fontColor", fontColor);
		backColor = Block.getColor(m, "backColor", backColor);
		// A missing fontStyle keeps the current bold and italic and leaves the flags as they are.
		// A present one replaces all of them by substring match, so "bold,underline" sets bold and
		// underline and clears the rest.
		String style = MapUtil.getString(m, "fontStyle", null);
		int fs = font.getStyle();
		if (style != null) {
			fs = (style.indexOf("bold") >= 0 ? Font.BOLD : 0) | (style.indexOf("italic") >= 0 ? Font.ITALIC : 0);
			underline = style.indexOf("underline") >= 0;
			strikethrough = style.indexOf("throughline") >= 0;
			shadow = style.indexOf("shadow") >= 0;
			stress = style.indexOf("stress") >= 0;
			outline = style.indexOf("outline") >= 0;
			circle = style.indexOf("circle") >= 0;
		}
		// The font is built at size 1 and then derived to the float size, which keeps fractional
		// sizes such as 10.5.
		float size = (float) NumberUtil.toDouble(MapUtil.getString(m, "fontSize", ""), font.getSize2D());
		font = new Font(MapUtil.getString(m, "fontName", font.getName()), fs, 1).deriveFont(size);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put(TEXT_NAME, text);
		m.put("href", href);
		m.put("tooltip", tooltip);
		m.put("valign", valign);
		m.put("title", title);
		m.put("format", format);
		m.put("fontColor", Block.toText(fontColor));
		m.put("backColor", Block.toText(backColor));
		m.put("fontName", font.getName());
		float size = font.getSize2D();
		// Whole sizes are written without a decimal, so 12.0 becomes "12" while 10.5 stays "10.5".
		m.put("fontSize", size == (int) size ? String.valueOf((int) size) : String.valueOf(size));
		StringBuffer sb = new StringBuffer();
		if (font.isBold())
			sb.append(",bold");
		if (font.isItalic())
			sb.append(",italic");
		if (underline)
			sb.append(",underline");
		if (strikethrough)
			sb.append(",throughline");
		if (shadow)
			sb.append(",shadow");
		if (stress)
			sb.append(",stress");
		if (outline)
			sb.append(",outline");
		if (circle)
			sb.append(",circle");
		// Each flag adds a leading comma, which is dropped here; bold plus italic gives
		// "bold,italic".
		m.put("fontStyle", sb.length() > 0 ? sb.substring(1) : "");
		m.putAll(attributes);
		return m;
	}

	public String toString() {
		return text;
	}
}
