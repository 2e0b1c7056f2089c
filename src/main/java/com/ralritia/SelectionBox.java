/*
 * A dashed rectangle on the canvas for rubber-band selection, and a preview frame when several
 * elements are moved or resized together. Its coordinates are the inherited Rectangle fields, and
 * the canvas is asked to paint it.
 */
package com.ralritia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * 画布上拖拽时的选择框,也用作多个元素一起移动或改变大小时的预览框
 */
public class SelectionBox extends Rectangle {
	protected DocCanvas canvas;
	protected boolean active;

	public SelectionBox(DocCanvas canvas, boolean active) {
		this.canvas = canvas;
		this.active = active;
	}

	public void setActive(boolean active) {
		// The canvas is repainted only when the state actually changes.
		if (this.active != active) {
			this.active = active;
			canvas.repaint();
		}
	}

	/**
	 * 只在拖拽中且不为空时绘制虚线框
	 */
	public void paint(Graphics g) {
		// && binds tighter than ||, so drawing is skipped when the box is inactive or when both
		// width and height are zero.
		if (!active || width == 0 && height == 0) {
			return;
		}
		// Drawing happens on a copy of the context, so the dash stroke and colour do not leak into
		// later painting.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.GRAY);
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 4 }, 0));
		g2.drawRect(x, y, width, height);
		g2.dispose();
	}
}
