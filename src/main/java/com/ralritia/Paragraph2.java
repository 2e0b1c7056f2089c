/*
 * Holds one paragraph's layout settings and its children, text runs and embedded elements. It
 * converts the settings to and from a string attribute map, and copies and clones are rebuilt from
 * getAttMap. It also supplies the plain text of its runs and a bullet run built from prefix.
 */
package com.ralritia;

import com.hg.util.MapUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 段落,子元素为文字和嵌入的图形
 */
public class Paragraph2 extends DocElement {
	public int lineSpacing, indent, headingLevel, kind, height;
	public boolean breakable, pageBreak;
	public String align, prefix, title;
	public Color backColor;

	public Paragraph2(XDoc doc) {
		super(doc);
	}

	public Paragraph2(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new Paragraph2(doc, getAttMap());
	}

	public Object clone() {
		return new Paragraph2(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "para";
		breakable = true;
		align = "left";
		prefix = "";
		title = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		lineSpacing = MapUtil.getInt(m, "lineSpacing", lineSpacing);
		indent = MapUtil.getInt(m, "indent", indent);
		// Here the keys differ from the field names: headingLevel uses heading, and below,
		// pageBreak uses breakPage.
		headingLevel = MapUtil.getInt(m, "heading", headingLevel);
		kind = MapUtil.getInt(m, "kind", kind);
		breakable = MapUtil.getBoolean(m, "breakable", breakable);
		pageBreak = MapUtil.getBoolean(m, "breakPage", pageBreak);
		align = MapUtil.getString(m, "align", align);
		prefix = MapUtil.getString(m, "prefix", prefix);
		title = MapUtil.getString(m, "title", title);
		backColor = Block.getColor(m, "backColor", backColor);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("lineSpacing", String.valueOf(lineSpacing));
		m.put("indent", String.valueOf(indent));
		m.put("heading", String.valueOf(headingLevel));
		m.put("kind", String.valueOf(kind));
		m.put("breakable", String.valueOf(breakable));
		m.put("breakPage", String.valueOf(pageBreak));
		m.put("align", align);
		m.put("prefix", prefix);
		m.put("title", title);
		m.put("backColor", Block.toText(backColor));
		// Raw attributes are copied last and override the named settings above.
		m.putAll(attributes);
		return m;
	}

	/**
	 * 项目符号:以第一个文字的格式显示prefix
	 */
	public ArrayList getLeadingItems() {
		ArrayList l = new ArrayList();
		// An empty prefix gives an empty list. Otherwise the bullet takes a copy of the first text
		// run's attributes, or a default run when there is none, with prefix as its text.
		if (prefix.length() > 0) {
			TextRun2 t = null;
			for (int i = 0; i < children.size() && t == null; i++) {
				if (children.get(i) instanceof TextRun2)
					t = new TextRun2(document, ((TextRun2) children.get(i)).getAttMap());
			}
			if (t == null)
				t = new TextRun2(document);
			t.text = prefix;
			l.add(t);
		}
		return l;
	}

	/**
	 * 在段落末尾加入一个文字
	 */
	public TextRun2 createRun() {
		TextRun2 t = new TextRun2(document);
		children.add(t);
		return t;
	}

	/**
	 * 段落的纯文本
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Only TextRun2 children count, so embedded blocks add nothing; the PDF and RTF readers
		// use this text as a fallback title.
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof TextRun2)
				sb.append(((TextRun2) children.get(i)).text);
		}
		return sb.toString();
	}
}
