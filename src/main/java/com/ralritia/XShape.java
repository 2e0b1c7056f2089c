/*
 * Block drawn from a path string. It falls back to the inherited shape when the path cannot be
 * loaded, and keeps the path in the attribute map.
 */
package com.ralritia;

import com.hg.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.HashMap;

/**
 * 路径图形
 */
public class XShape extends Block {
	public String path;

	public XShape(XDoc doc) {
		super(doc);
	}

	public XShape(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new XShape(doc, getAttMap());
	}

	public Object clone() {
		return new XShape(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "path";
		path = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		// A map without a "path" key keeps the current path, which starts out empty after init.
		path = MapUtil.getString(m, "path", path);
	}

	/**
	 * 路径按元素内的坐标绘制;不是路径时为矩形
	 */
	protected Shape computeShape(Graphics2D g) {
		Shape s = GraphicsSetup.loadShape(path);
		// The loaded path uses the element's own coordinates.
		return s == null ? super.computeShape(g) : s;
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("path", path);
		// The attributes are added after "path", so an entry there with that key replaces the path
		// field's value.
		m.putAll(attributes);
		return m;
	}
}
