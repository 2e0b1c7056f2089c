/*
 * One page of a Document2: render draws its image stretched to the document's page size, and the
 * hit tests find the link or tip area under a point in page units.
 */
package com.hg.pdfviewer;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * 文档的一页:页面图片及其上的链接和提示区域(各为{文字, 区域},以页面单位)
 */
public class Page {
	private Document2 document;
	private int index;
	ArrayList links = new ArrayList();
	ArrayList tips = new ArrayList();

	Page(Document2 document, int index) {
		this.document = document;
		this.index = index;
	}

	/**
	 * 在页面单位的坐标系中绘制页面
	 */
	public void render(Graphics2D g, boolean print) {
		BufferedImage image = document.getImage(index);
		if (image != null) {
			// With no image nothing is drawn, leaving whatever the caller painted beneath.
			g.drawImage(image, 0, 0, document.pageWidth, document.pageHeight, null);
		}
	}

	public Object[] getLinkAt(int x, int y) {
		return findArea(links, x, y);
	}

	public Object[] getTooltipAt(int x, int y) {
		return findArea(tips, x, y);
	}

	private static Object[] findArea(ArrayList areas, int x, int y) {
		// Areas are tried in insertion order and the first one containing the point wins; the
		// result is null when none does.
		for (int i = 0; i < areas.size(); i++) {
			Object[] area = (Object[]) areas.get(i);
			if (((Shape) area[1]).contains(x, y)) {
				return area;
			}
		}
		return null;
	}
}
