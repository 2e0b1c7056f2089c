package com.ralritia;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 图片,src为图片地址或图片数据
 */
public class ImageBox extends Block {
	public String src;

	public ImageBox(XDoc doc) {
		super(doc);
	}

	public ImageBox(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new ImageBox(doc, getAttMap());
	}

	public Object clone() {
		return new ImageBox(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "img";
		src = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		src = MapUtil.getString(m, "src", src);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("src", src);
		m.putAll(attributes);
		return m;
	}
}
