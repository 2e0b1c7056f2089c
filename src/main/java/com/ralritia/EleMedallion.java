/*
 * Builds an element outline with a wavy edge. A shape loaded from the "shape" attribute, or the
 * element rectangle if none loads, goes through GraphicsSetup.waveShape. The result is then fitted
 * to the element's size with its top-left corner at the origin.
 */
package com.ralritia;

import com.hg.util.NumberUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class EleMedallion extends ExtEle {

	public Shape getShape(Graphics2D g) {
		String file = getAttribute("shape");
		Shape shape = null;
		if (file.length() > 0)
			shape = GraphicsSetup.loadShape(file);
		if (shape == null)
			shape = new Rectangle(0, 0, getWidth(), getHeight());
		shape = GraphicsSetup.waveShape(shape, NumberUtil.toDouble(getAttribute(
				"amplitude", "0.5")), NumberUtil.toInt(getAttribute(
				"density", "20")));
		Rectangle2D r = shape.getBounds2D();
		AffineTransform tx = new AffineTransform();
		// Scaling comes first because it also scales the bounds' offset; the translate below then
		// uses the scaled bounds to move them to 0,0.
		tx.scale(getWidth() / r.getWidth(), getHeight() / r.getHeight());
		shape = tx.createTransformedShape(shape);
		r = shape.getBounds2D();
		tx = new AffineTransform();
		tx.translate(-r.getX(), -r.getY());
		return tx.createTransformedShape(shape);
	}

}
