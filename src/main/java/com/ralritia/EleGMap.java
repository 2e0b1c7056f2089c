/*
 * Renders a map element from 256-pixel Web Mercator tiles fetched over the network, overlaid with
 * text labels for listed points. paint turns the center and zoom into a pixel origin, draws tiles
 * and labels into an off-screen image, and caches it with the parameters used. Link areas for
 * labeled points are registered on every paint.
 */
package com.ralritia;

import com.hg.util.ColorUtil;
import com.hg.util.FileOutput;
import com.hg.util.NumberUtil;
import com.hg.util.SysMgr;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class EleGMap extends ExtEle {

	private BufferedImage tileImage = null;
	private double[] lastParams = { 0, 0, 0, 0, 0 };
	private Point origin = new Point(0, 0);
	private int zoom = 10;

	/**
	 * Takes the first two comma-separated fields as latitude in x and longitude in y; a missing
	 * field is read from 0.
	 */
	private Point2D parseLatLng(String text) {
		String[] ps = text.split(",");
		return new Point2D.Double(NumberUtil.toDouble(ps.length > 0 ? ps[0] : "0"),
				NumberUtil.toDouble(ps.length > 1 ? ps[1] : "0"));
	}

	public void paint(Graphics g) {
		Point2D c = parseLatLng(getAttribute("center"));
		double[] params = { c.getX(), c.getY(),
				NumberUtil.toDouble(getAttribute("zoom")), getWidth(), getHeight() };
		// Stays true only when all five values match the previous rebuild; any difference forces a
		// rebuild.
		boolean repaint = true;
		for (int i = 0; i < params.length; i++) {
			if (lastParams[i] != params[i]) {
				repaint = false;
				break;
			}
		}
		if (tileImage == null || !repaint) {
			setCenter(new Point2D.Double(params[0], params[1]),
					(int) params[2]);
			tileImage = new BufferedImage(getWidth(), getHeight(),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D tg = (Graphics2D) tileImage.getGraphics();
			tg.setRenderingHints(((Graphics2D) g).getRenderingHints());
			tg.setColor(Color.WHITE);
			tg.fillRect(0, 0, getWidth(), getHeight());
			tg.setFont(new Font("", Font.PLAIN, 14));
			// paint tiles
			Point offset = new Point(origin.x % 256, origin.y % 256);
			// Division gives the first tile index and the remainder the offset into it, e.g.
			// origin.x 131000 gives tile 511 at offset 184.
			int x1 = origin.x / 256;
			int y1 = origin.y / 256;
			// One extra tile plus the inclusive loop bound covers partial edge tiles, e.g. width
			// 500 fetches columns 0 to 2.
			int nx2 = (int) Math.ceil(getWidth()) / 256 + 1;
			int ny2 = (int) Math.ceil(getHeight()) / 256 + 1;
			String server = SysMgr.getProperty("doc.mapServer", getAttribute("server"));
			if (server.length() == 0)
				server = "http://mt1.google.cn";
			String lang = getAttribute("language");
			if (lang.length() == 0)
				lang = "zh-CN";
			for (int y = 0; y <= ny2; y++)
				for (int x = 0; x <= nx2; x++) {
					BufferedImage image = fetchTile(server, lang, x1 + x, y1
							+ y, zoom);
					if (image != null)
						tg.drawImage(image, x * 256 - offset.x, y * 256
								- offset.y, null);
				}
			// paint points
			String[] lines = getAttribute("points").split("\n");
			for (int i = 0; i < lines.length; i++) {
				String[] ps = lines[i].split(",");
				// Each line is lat,lng[,color[,label[,link]]]; only the label is drawn, 6 pixels
				// below the point.
				if (ps.length > 1) {
					Point p = toPixel(parseLatLng(ps[0] + "," + ps[1]));
					p.x -= origin.x;
					p.y -= origin.y;
					if (p.x > 0 && p.x < getWidth() && p.y > 0
							&& p.y < getHeight()) {
						tg.setColor(Color.BLACK);
						if (ps.length > 2)
							tg.setColor(ColorUtil.parse(ps[2], Color.BLACK));
						if (ps.length > 3) {
							Point p2 = new Point(p.x, p.y + 6);
							tg.drawString(ps[3], p2.x, p2.y);
						}
					}
				}
			}
			tg.dispose();
			lastParams = params;
		}
		g.drawImage(tileImage, 0, 0, getWidth(), getHeight(), null);
		// register links for point labels
		String[] lines = getAttribute("points").split("\n");
		// Runs even when the cached image is reused, with the same strict bounds filter as the
		// labels.
		for (int i = 0; i < lines.length; i++) {
			String[] ps = lines[i].split(",");
			if (ps.length > 1) {
				Point p = toPixel(parseLatLng(ps[0] + "," + ps[1]));
				p.x -= origin.x;
				p.y -= origin.y;
				if (p.x > 0 && p.x < getWidth() && p.y > 0 && p.y < getHeight()) {
					if (ps.length > 3) {
						Point p2 = new Point(p.x, p.y + 6);
						if (ps.length > 4) {
							// The link area is the label's string bounds moved to the label's
							// baseline position.
							Rectangle2D r = new Font("", Font.PLAIN, 14).getStringBounds(ps[3],
									((Graphics2D) g).getFontRenderContext());
							r.setFrame(p2.x, p2.y + r.getY(), r.getWidth(), r
									.getHeight());
							addHref((Graphics2D) g, r, ps[4]);
						}
					}
				}
			}
		}
	}

	private BufferedImage fetchTile(String server, String lang, int x, int y,
			int zoom) {
		BufferedImage image = null;
		InputStream hi = null;
		try {
			hi = new FileOutput(server + "/vt/lyrs=m@146000000&hl="
					+ lang + "&x=" + x + "&y=" + y + "&z=" + zoom).getInputStream();
			// Any failure to fetch or decode a tile yields null, leaving that square white.
			image = ImageIO.read(hi);
		} catch (Exception ex) {
		} finally {
			if (hi != null) {
				try {
					hi.close();
				} catch (Exception ex) {
				}
			}
		}
		return image;
	}

	private void setCenter(Point2D latLon, int zoom) {
		this.zoom = zoom;
		origin = toPixel(latLon);
		origin.translate(-getWidth() / 2, -getHeight() / 2);
	}

	private Point toPixel(Point2D latLon) {
		return new Point(lonToPixelX(latLon.getY(), zoom), latToPixelY(latLon
				.getX(), zoom));
	}

	private static int lonToPixelX(double lon, int zoom) {
		// Longitude maps linearly onto a world 256 << zoom pixels wide, e.g. lon 0 at zoom 10
		// gives 131072.
		return (int) ((lon + 180) * (256 << zoom) / 360);
	}

	private static int latToPixelY(double lat, int zoom) {
		// Latitude 0 gives sin 0, mercN 0 and y 128 << zoom, the vertical middle of the world.
		double sin = Math.sin(lat * Math.PI / 180.0);
		double mercN = Math.log((1 + sin) / (1 - sin));
		return (int) ((128 << zoom) * (1 - mercN / (2 * Math.PI)));
	}

}
