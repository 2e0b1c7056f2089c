/*
 * Block element that draws the image named by src stretched over the block and can size itself to
 * that image; loading goes through GraphicsSetup.loadImage with caching on and no recoloring.
 */
package com.ralritia;

import com.hg.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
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
		// The url key is read first and src second, so src wins when a map has both.
		src = MapUtil.getString(m, "url", src);
		src = MapUtil.getString(m, "src", src);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("src", src);
		// Entries from attributes are added last and override any key with the same name,
		// including src.
		m.putAll(attributes);
		return m;
	}

	/**
	 * 图片缩放到块的大小
	 */
	protected void paintContent(Graphics2D g, Shape s) {
		// An empty src skips loading, and a failed load draws no image; the inherited content is
		// painted afterwards in both cases.
		BufferedImage bi = src.length() == 0 ? null : GraphicsSetup.loadImage(document, null, src, null, null, true);
		if (bi != null)
			g.drawImage(bi, 0, 0, width, height, null);
		super.paintContent(g, s);
	}

	/**
	 * 自动大小时为图片的大小
	 */
	public void autoSize() {
		// Only the autosize mode takes the image's pixel size; other modes, an empty src or a
		// failed load fall back to the inherited sizing.
		BufferedImage bi = sizeMode.equals("autosize") && src.length() > 0 ? GraphicsSetup.loadImage(document, null, src, null, null, true) : null;
		if (bi != null) {
			width = bi.getWidth();
			height = bi.getHeight();
		} else {
			super.autoSize();
		}
	}
}
