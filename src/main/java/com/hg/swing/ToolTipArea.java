/*
 * A region on a page holding tooltip text or a link; the constructor does not set the page number.
 */
package com.hg.swing;

import java.awt.Shape;

/**
 * 页面上的热点区域:提示文字或链接
 */
public class ToolTipArea {
	public String text;
	public Shape shape;
	public int page;

	public ToolTipArea(String text, Shape shape) {
		this.text = text;
		this.shape = shape;
	}
}
