/*
 * Graphics2D that draws onto one page image through FreeHEP's PixelGraphics2D while collecting
 * links, anchors, tips and form fields in image pixel coordinates. Jpd.close later rescales these
 * to page units and hands them to the document.
 */
package com.hg.pdfviewer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

import org.freehep.graphics2d.PixelGraphics2D;

/**
 * Jpd的一页:画在页面图片上的Graphics,同时记下页面上的链接、命名位置、表单项和提示(页面图片的坐标)
 */
public class JpdPage extends PixelGraphics2D {
	BufferedImage image;
	ArrayList links = new ArrayList();
	ArrayList anchors = new ArrayList();
	ArrayList tips = new ArrayList();
	/** 表单项:{名称, 区域, 输入类型, 属性} */
	ArrayList fields = new ArrayList();

	JpdPage(BufferedImage image) {
		super(image.createGraphics());
		this.image = image;
		Graphics2D g = (Graphics2D) hostGraphics;
		// Antialiasing is set on the wrapped Graphics, so shapes and text drawn through this page
		// are smoothed.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	public void addLink(String href, Shape area) {
		links.add(new Object[] { href, area });
	}

	public void addAnchor(String name, Shape area) {
		anchors.add(new Object[] { name, area });
	}

	public void addFormField(String name, Rectangle bounds, String inputType, Map attributes) {
		fields.add(new Object[] { name, bounds, inputType, attributes });
	}

	public void addTip(Shape area, String text) {
		// Stored with the text first, as {text, area}, matching the order used for links and the
		// entry that Page.findArea returns.
		tips.add(new Object[] { text, area });
	}

	/**
	 * 覆盖在页面上的提示,与addTip一样显示
	 */
	public void addOverlay(Shape area, String text) {
		addTip(area, text);
	}
}
