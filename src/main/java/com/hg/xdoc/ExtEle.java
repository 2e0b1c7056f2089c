package com.hg.xdoc;

import com.hg.swing.ToolTipArea;
import com.ralritia.ExtEleElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * 扩展元件的实现:由ExtEleElement创建,按元素的属性和大小绘制
 */
public abstract class ExtEle {
	protected ExtEleElement ele;

	public void setEle(ExtEleElement ele) {
		this.ele = ele;
	}

	/**
	 * 元件的外形,null为矩形
	 */
	public Shape getShape(Graphics2D g) {
		return null;
	}

	public void paint(Graphics g) {
	}

	/**
	 * 首选尺寸,0为无
	 */
	public Dimension getPreferredSize() {
		return new Dimension(0, 0);
	}

	public int getWidth() {
		return ele.width;
	}

	public int getHeight() {
		return ele.height;
	}

	public String getAttribute(String name) {
		return getAttribute(name, "");
	}

	public String getAttribute(String name, String def) {
		Object o = ele.getAttMap().get(name);
		return o == null ? def : o.toString();
	}

	public Color getColor() {
		return ele.strokeColor;
	}

	/**
	 * 在打印的页面上登记链接区域
	 */
	public void addHref(Graphics2D g, Rectangle2D r, String url) {
		if (ele.document.print != null)
			ele.document.print.hrefs.add(new ToolTipArea(url, g.getTransform().createTransformedShape(r)));
	}
}
