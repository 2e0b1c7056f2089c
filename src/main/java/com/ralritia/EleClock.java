/*
 * Paints an analog clock with hour, minute and second hands. It uses the current local time unless
 * the "time" attribute gives "h:m:s". Drawing happens on a 200-unit square scaled to the element,
 * whose outline is an ellipse filling its bounds.
 */
package com.ralritia;

import com.hg.xdoc.ExtEle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.Calendar;

public class EleClock extends ExtEle {

	public void paint(Graphics g) {
		Calendar now = Calendar.getInstance();
		// Calendar.HOUR is the 12-hour field, 0 to 11.
		double hour = now.get(Calendar.HOUR);
		double minute = now.get(Calendar.MINUTE);
		double second = now.get(Calendar.SECOND);
		String time = getAttribute("time");
		if (time.length() > 0) {
			// Each part is parsed on its own, and a missing or non-numeric part keeps the current
			// time's value, so "9" sets only the hour.
			String[] ts = time.split(":");
			try {
				hour = Integer.parseInt(ts[0]);
			} catch (Exception ex) {
			}
			try {
				minute = Integer.parseInt(ts[1]);
			} catch (Exception ex) {
			}
			try {
				second = Integer.parseInt(ts[2]);
			} catch (Exception ex) {
			}
		}
		Graphics2D gg = (Graphics2D) g.create(0, 0, getWidth(), getHeight());
		int W = 200;
		// Maps the 200x200 drawing space onto the element, so a non-square element gets an oval
		// face.
		gg.scale(getWidth() / (double) W, getHeight() / (double) W);
		Color c = getColor();
		if (c == null)
			c = Color.BLACK;
		gg.setColor(c);
		gg.setStroke(new BasicStroke(2));
		// Draws twelve ticks, each rotated 30 degrees; after all twelve the transform is back
		// where it started.
		for (int i = 0; i < 12; i++) {
			gg.drawLine((int) (W / 2.0), 0, (int) (W / 2.0), (int) (W / 20.0));
			gg.rotate(Math.PI * 2 / 12, W / 2.0, W / 2.0);
		}
		// The hour hand also moves with minutes and seconds: 3:30:00 gives (3 + 0.5) / 12 ≈ 0.29
		// of a turn, 105 degrees.
		double a = (hour + minute / 60 + second / 3600) / 12.0;
		gg.setStroke(new BasicStroke(4));
		gg.rotate(a * Math.PI * 2, W / 2.0, W / 2.0);
		gg.drawLine(W / 2, W / 2, W / 2, W * 3 / 10);
		// Each rotation is undone right after its hand is drawn, so the next hand starts from
		// twelve o'clock.
		gg.rotate(-a * Math.PI * 2, W / 2.0, W / 2.0);
		a = (minute / 60 + second / 3600);
		gg.setStroke(new BasicStroke(2));
		gg.rotate(a * Math.PI * 2, W / 2.0, W / 2.0);
		gg.drawLine(W / 2, W / 2, W / 2, (int) (W * 2.0 / 10));
		gg.rotate(-a * Math.PI * 2, W / 2.0, W / 2.0);
		a = second / 60.0;
		gg.setStroke(new BasicStroke(1));
		double r = W / 60.0;
		gg.fill(new Ellipse2D.Double(W / 2.0 - r, W / 2.0 - r, r * 2, r * 2));
		gg.rotate(a * Math.PI * 2, W / 2.0, W / 2.0);
		// The second hand runs from below the centre (y 120) to near the top (y 20), which gives
		// it a short tail.
		gg.drawLine(W / 2, (int) (W * 3.0 / 5), W / 2, (int) (W / 10.0));
		gg.rotate(-a * Math.PI * 2, W / 2.0, W / 2.0);
		gg.dispose();
	}

	public Shape getShape(Graphics2D g) {
		return new Ellipse2D.Double(0, 0, getWidth(), getHeight());
	}
}
