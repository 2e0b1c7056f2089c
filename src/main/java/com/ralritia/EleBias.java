/*
 * Outlines an element as its bounding rectangle plus straight lines fanning out from the top-left
 * corner. The line count comes from the "num" attribute, default 1.
 */
package com.ralritia;

import com.hg.util.NumberUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

public class EleBias extends ExtEle {

	public Shape getShape(Graphics2D g) {
		GeneralPath poly = new GeneralPath();
		poly.append(new Rectangle(0, 0, getWidth(), getHeight()), true);

		int N = NumberUtil.toInt(getAttribute("num", "1"));
		if (N > 0) {
			// Integer halves of the count end evenly spaced on the bottom edge and on the right
			// edge, and an odd count adds the corner diagonal. For example, N=3 on a 100x60
			// element gives end points (50,60), (100,30) and (100,60).
			for (int i = 1; i <= N / 2; i++) {
				poly.moveTo(0, 0);
				poly.lineTo(getWidth() / (N / 2 + 1) * i, getHeight());
				poly.moveTo(0, 0);
				poly.lineTo(getWidth(), getHeight() / (N / 2 + 1) * i);
			}
			if (N % 2 == 1) {
				poly.moveTo(0, 0);
				poly.lineTo(getWidth(), getHeight());
			}
			return poly;
		}
		return poly;
	}
}
