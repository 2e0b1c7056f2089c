/*
 * Fills a rectangle with a one-pixel dot or line pattern. The background is painted first when one
 * is given. The pattern is then drawn in fore through a child graphics that is translated and
 * clipped to the rectangle, so its coordinates start at 0,0.
 */
package com.ralritia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * 图案填充:0点，1横线，2竖线，3斜线，4网格；variant为疏密或方向
 */
public class PatternDrawer {
	public static void drawPattern(Graphics2D g, int pattern, int variant, Rectangle r, Color fore, Color back) {
		if (back != null) {
			g.setColor(back);
			g.fill(r);
		}
		Graphics2D g2 = (Graphics2D) g.create(r.x, r.y, r.width, r.height);
		g2.setColor(fore);
		g2.setStroke(new BasicStroke(1));
		// Spacing for dots and straight lines: variant 0 marks every second pixel, variant 3 every
		// fifth.
		int step = 2 + variant;
		if (pattern == 0) {
			// 点:variant越大越稀
			for (int y = 0; y < r.height; y += step) {
				// Dot rows alternate between starting at 0 and 1, which staggers the dots: with
				// step 2, row 0 has x 0,2,4 and row 2 has x 1,3,5.
				for (int x = (y / step) % 2; x < r.width; x += step) {
					g2.fillRect(x, y, 1, 1);
				}
			}
		} else if (pattern == 1) {
			for (int y = 0; y < r.height; y += step) {
				g2.drawLine(0, y, r.width, y);
			}
		} else if (pattern == 2) {
			for (int x = 0; x < r.width; x += step) {
				g2.drawLine(x, 0, x, r.height);
			}
		} else if (pattern == 3) {
			// 0、2为“\”，1、3为“/”，后两种较稀
			step = variant < 2 ? 4 : 6;
			int n = r.width + r.height;
			// Offsets run from -height to width plus height so that the diagonals also cover the
			// corners of the rectangle.
			for (int d = -r.height; d < n; d += step) {
				if (variant % 2 == 0) {
					g2.drawLine(d, 0, d + r.height, r.height);
				} else {
					g2.drawLine(d + r.height, 0, d, r.height);
				}
			}
		} else {
			// 0为方格，1为斜格
			step = 4;
			// Any pattern number outside 0 to 3 lands in this branch: an even variant draws a
			// square grid, an odd one both diagonals, each 4 pixels apart.
			if (variant % 2 == 0) {
				for (int y = 0; y < r.height; y += step) {
					g2.drawLine(0, y, r.width, y);
				}
				for (int x = 0; x < r.width; x += step) {
					g2.drawLine(x, 0, x, r.height);
				}
			} else {
				int n = r.width + r.height;
				for (int d = -r.height; d < n; d += step) {
					g2.drawLine(d, 0, d + r.height, r.height);
					g2.drawLine(d + r.height, 0, d, r.height);
				}
			}
		}
		g2.dispose();
	}
}
