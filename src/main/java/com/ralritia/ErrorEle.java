/*
 * Draws its message in red, in a 10-point default font, near the top-left corner.
 */
package com.ralritia;

import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Graphics;

/**
 * 不能创建的扩展元件,显示错误信息
 */
public class ErrorEle extends ExtEle {
	private String message;

	public ErrorEle(String message) {
		this.message = message;
	}

	public void paint(Graphics g) {
		g.setColor(Color.RED);
		g.setFont(FontCache.getFont("", 0, 10.0F));
		g.drawString(message, 2, 12);
	}
}
