/*
 * Gives one bounds interface over either an element's component or a plain rectangle, so move and
 * resize code can read and set both alike. shape must be a Component or a Rectangle.
 */
package com.ralritia;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * 移动或改变大小时的边界:元素面板或选择框
 */
public class ShapeBounds {
	/** Component或Rectangle **/
	public Object shape;

	public ShapeBounds(Component shape) {
		this.shape = shape;
	}

	public ShapeBounds(Rectangle shape) {
		this.shape = shape;
	}

	/**
	 * Each accessor calls this again; for a Rectangle it is a fresh copy, so changes to the result
	 * do not move the shape.
	 */
	private Rectangle getBounds() {
		if (shape instanceof Component) {
			return ((Component) shape).getBounds();
		}
		return ((Rectangle) shape).getBounds();
	}

	public int x() {
		return getBounds().x;
	}

	public int y() {
		return getBounds().y;
	}

	public int width() {
		return getBounds().width;
	}

	public int height() {
		return getBounds().height;
	}

	public void set(int x, int y, int w, int h) {
		if (shape instanceof Component) {
			((Component) shape).setBounds(x, y, w, h);
		} else {
			((Rectangle) shape).setBounds(x, y, w, h);
		}
	}
}
