/*
 * Model of a form input element: a Block that also carries a control type, a value, an option
 * list, a text style and a format. setAttMap and getAttMap move these fields to and from an
 * attribute map, with the style stored under the key "font", and both copy methods build the new
 * element from that map. toPlainElement turns an input into ordinary output content showing the
 * chosen option's label.
 */
package com.ralritia;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 表单输入元素,options为每行一个的"值,标签"
 */
public class ControlElement extends Block {
	public String controlType, value, options;
	/** 文字样式"name=..;size=..;color=..;style=..;align=.."(属性font)和值的格式 */
	public String style, format;
	/** 设计时是否画焦点 */
	public boolean showFocus;

	public ControlElement(XDoc doc) {
		super(doc);
	}

	public ControlElement(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new ControlElement(doc, getAttMap());
	}

	public Object clone() {
		return new ControlElement(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "textfield";
		controlType = "text";
		value = "";
		options = "";
		style = "";
		format = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		controlType = MapUtil.getString(m, "controlType", controlType);
		value = MapUtil.getString(m, "value", value);
		options = MapUtil.getString(m, "options", options);
		style = MapUtil.getString(m, "font", style);
		format = MapUtil.getString(m, "format", format);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("controlType", controlType);
		m.put("value", value);
		m.put("options", options);
		m.put("font", style);
		m.put("format", format);
		m.putAll(attributes);
		return m;
	}

	/**
	 * 运行时输入元素转为普通元素:在容器中为带文字的块,在段落中为文字
	 */
	public static DocElement toPlainElement(XDoc doc, ControlElement c, boolean inContainer) {
		String text = c.value;
		String[] opts = c.options.split("\n");
		// The shown text is the label of the option whose value matches. With value "2" and
		// options "1,Yes\n2,No", the line "2,No" starts with "2," and the text becomes "No". When
		// no option matches, the raw value is kept, and when several match, the last one wins.
		for (int i = 0; i < opts.length; i++) {
			if (opts[i].startsWith(c.value + ","))
				text = opts[i].substring(c.value.length() + 1);
		}
		if (!inContainer) {
			TextRun2 t = new TextRun2(doc);
			t.text = text;
			return t;
		}
		Block b = new Block(doc, c.getAttMap());
		Block.setText(b, text);
		return b;
	}
}
