/*
 * Shared drawing helpers for the designer. A 1×1 ARGB canvas with quality hints serves for
 * measuring. Shapes travel to and from a compact path text: toPath writes it, and loadShape and
 * parseShape read it or SVG path data. Images are loaded, recolored, scaled and encoded as PNG
 * data URLs. loadImage keeps decoded images in a static map keyed by source and colors that every
 * caller shares, and nothing in the class removes entries. waveShape flattens a shape and hands
 * each subpath to waveLine, which rebuilds it as a sampled sine wave.
 */
package com.ralritia;

import com.hg.util.FileOutput;
import com.hg.util.StreamUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.batik.parser.AWTPathProducer;

/**
 * 绘图的公用设置和转换
 */
public class GraphicsSetup {
	/** 能否读取和度量图片 */
	public static boolean available = ImageIO.getReaderFormatNames().length > 0;

	/** 用于度量文字和图形的画布 */
	public static Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	static {
		// Runs once at class load, so the measuring canvas has its hints before any caller uses
		// it.
		apply(graphics);
	}

	/**
	 * 抗锯齿及高质量绘制
	 */
	public static void apply(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	}

	/**
	 * 图形的路径文本:m移到,l直线,c曲线,x闭合,e结束
	 */
	public static String toPath(Shape s) {
		StringBuffer sb = new StringBuffer();
		double[] c = new double[6];
		// Last end point, needed to turn a quadratic segment into a cubic; a close segment does
		// not update it.
		double lx = 0, ly = 0;
		for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				sb.append("m").append(point(c, 0));
				lx = c[0];
				ly = c[1];
				break;
			case PathIterator.SEG_LINETO:
				sb.append("l").append(point(c, 0));
				lx = c[0];
				ly = c[1];
				break;
			case PathIterator.SEG_QUADTO:
				// The cubic's control points lie two thirds of the way from each end to the
				// quadratic control point: from (0,0) with control (3,3) to (6,0) this writes
				// c2,2,4,2,6,0.
				double[] q = {lx + 2 * (c[0] - lx) / 3, ly + 2 * (c[1] - ly) / 3, c[2] + 2 * (c[0] - c[2]) / 3,
						c[3] + 2 * (c[1] - c[3]) / 3, c[2], c[3]};
				sb.append("c").append(point(q, 0)).append(",").append(point(q, 2)).append(",").append(point(q, 4));
				lx = c[2];
				ly = c[3];
				break;
			case PathIterator.SEG_CUBICTO:
				sb.append("c").append(point(c, 0)).append(",").append(point(c, 2)).append(",").append(point(c, 4));
				lx = c[4];
				ly = c[5];
				break;
			case PathIterator.SEG_CLOSE:
				sb.append("x");
				break;
			}
		}
		return sb.append("e").toString();
	}

	/**
	 * Coordinates are rounded to whole units, so 2.4 becomes 2 and 2.5 becomes 3, and fractions
	 * are lost on a round trip through parseShape.
	 */
	private static String point(double[] c, int i) {
		return Math.round(c[i]) + "," + Math.round(c[i + 1]);
	}

	/**
	 * 图片的data地址(PNG)
	 */
	public static String toImageData(BufferedImage image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A write failure yields an empty string rather than an exception.
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			return "";
		}
		return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/**
	 * 按比例缩放的图片,长边为size
	 */
	public static BufferedImage scale(BufferedImage image, int size) {
		// This factor brings the longer side to size: 400×200 with size 100 gives 0.25 and a
		// 100×50 result. Smaller images are enlarged the same way, and each side stays at least 1
		// pixel.
		double f = (double) size / Math.max(image.getWidth(), image.getHeight());
		BufferedImage ret = new BufferedImage(Math.max(1, (int) Math.round(image.getWidth() * f)),
				Math.max(1, (int) Math.round(image.getHeight() * f)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = ret.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, ret.getWidth(), ret.getHeight(), null);
		g.dispose();
		return ret;
	}

	/**
	 * 读取图片:data地址、网址或文件(相对于doc的地址或base);fore和back给出时将黑色和白色换为这两种颜色。
	 * 不能读取时为null
	 */
	public static BufferedImage loadImage(XDoc doc, String base, String src, Color fore, Color back, boolean cache) {
		// The key joins the source and both colors, so the same file recolored differently is
		// cached separately; a hit is returned even when cache is false.
		String key = src + "," + fore + "," + back;
		BufferedImage bi = (BufferedImage) images.get(key);
		if (bi != null)
			return bi;
		try {
			if (src.startsWith("data:")) {
				// For a data URL, everything after the first comma is decoded as Base64, whatever
				// media type it names.
				bi = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(src.substring(src.indexOf(',') + 1))));
			} else {
				// Without an explicit base, relative paths resolve against the folder of the
				// document's own url.
				if (base == null && doc != null && doc.url.length() > 0)
					base = new File(doc.url).getParent();
				// A colon past the second character marks a URL-like source, which is used as is,
				// as are absolute paths and any path when there is no base. A drive letter such as
				// C: has its colon at index 1 and falls to the isAbsolute test.
				String path = src.indexOf(':') > 1 || base == null || new File(src).isAbsolute() ? src : new File(base, src).getPath();
				InputStream in = new FileOutput(path).getInputStream();
				try {
					bi = ImageIO.read(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			// Any read or decode failure, including bad Base64, gives null.
			return null;
		}
		// ImageIO.read returns null when no reader recognises the data.
		if (bi == null)
			return null;
		if (fore != null && back != null) {
			// Pure opaque black becomes fore first, then pure white becomes back; the cache stores
			// the recolored image.
			bi = replaceColor(replaceColor(bi, Color.BLACK, fore), Color.WHITE, back);
		}
		if (cache)
			images.put(key, bi);
		return bi;
	}

	/**
	 * Cache from key to BufferedImage with no size limit; entries are only added.
	 */
	private static HashMap images = new HashMap();

	/**
	 * 将图片中颜色from的像素换为to
	 */
	public static BufferedImage replaceColor(BufferedImage image, Color from, Color to) {
		BufferedImage ret = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// Matching uses the exact ARGB value, so a semi-transparent or slightly different pixel is
		// kept; the result is always a new TYPE_INT_ARGB image.
		int f = from.getRGB();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int c = image.getRGB(x, y);
				ret.setRGB(x, y, c == f ? to.getRGB() : c);
			}
		}
		return ret;
	}

	/**
	 * 在背景色上绘制图片
	 */
	public static BufferedImage fillBackground(BufferedImage image, Color back) {
		BufferedImage ret = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = ret.createGraphics();
		// Transparent parts of the image show this color once the image is drawn over the filled
		// rectangle.
		g.setColor(back);
		g.fillRect(0, 0, ret.getWidth(), ret.getHeight());
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return ret;
	}

	/**
	 * 读取图形:路径文本(toPath写出的m,l,c,x,e,或SVG的路径),或内容为路径文本的文件(地址)。
	 * 不能读取时为null
	 */
	public static Shape loadShape(String src) {
		String text = src.trim();
		// The argument is first tried as path text, and only when that fails is it read as a file
		// location whose contents are path text.
		Shape s = parseShape(text);
		if (s != null)
			return s;
		try {
			Reader in = StreamUtil.openReader(new FileOutput(text).getInputStream());
			StringBuffer sb = new StringBuffer();
			char[] b = new char[4096];
			int n;
			try {
				// Reads the whole file into memory before parsing.
				while ((n = in.read(b)) != -1)
					sb.append(b, 0, n);
			} finally {
				in.close();
			}
			return parseShape(sb.toString().trim());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 路径文本转为图形:以e结尾或含x的为toPath的格式(坐标均为绝对坐标),其它按SVG的路径解析。
	 * 不是路径时为null
	 */
	private static Shape parseShape(String text) {
		if (text.length() == 0)
			return null;
		// Text that ends in e or contains x is read as the toPath format; anything else goes to
		// Batik as SVG path data with non-zero winding.
		if (!text.endsWith("e") && text.indexOf('x') < 0) {
			try {
				return AWTPathProducer.createShape(new StringReader(text), PathIterator.WIND_NON_ZERO);
			} catch (Exception e) {
				return null;
			}
		}
		GeneralPath gp = new GeneralPath();
		// Letters are padded with spaces and the text is split on spaces and commas, so
		// m10,20l30,40e becomes the tokens m 10 20 l 30 40 e.
		String[] ts = text.replaceAll("([a-zA-Z])", " $1 ").trim().split("[\\s,]+");
		char cmd = 0;
		double[] c = new double[6];
		int n = 0;
		try {
			for (int i = 0; i < ts.length; i++) {
				String t = ts[i];
				// A letter starts a new command and drops any partial coordinate group; x closes
				// at once, e stops parsing, and any other letter rejects the text.
				if (Character.isLetter(t.charAt(0))) {
					cmd = t.charAt(0);
					n = 0;
					if (cmd == 'x')
						gp.closePath();
					else if (cmd == 'e')
						break;
					else if (cmd != 'm' && cmd != 'l' && cmd != 'c')
						return null;
					continue;
				}
				// Numbers that come before any command leave cmd at 0 and reject the text.
				if (cmd != 'm' && cmd != 'l' && cmd != 'c')
					return null;
				c[n++] = Double.parseDouble(t);
				// After the two numbers of a move, cmd switches to l, so further pairs without a
				// letter draw lines.
				if (cmd == 'm' && n == 2) {
					gp.moveTo((float) c[0], (float) c[1]);
					cmd = 'l';
					n = 0;
				} else if (cmd == 'l' && n == 2) {
					gp.lineTo((float) c[0], (float) c[1]);
					n = 0;
				} else if (cmd == 'c' && n == 6) {
					gp.curveTo((float) c[0], (float) c[1], (float) c[2], (float) c[3], (float) c[4], (float) c[5]);
					n = 0;
				}
			}
		} catch (Exception e) {
			// A malformed number, or an empty token from a leading separator, ends in null.
			return null;
		}
		// Text with commands but no coordinates leaves no current point and counts as not a path.
		return gp.getCurrentPoint() == null ? null : gp;
	}

	/**
	 * 波浪形的轮廓:沿图形的每段轮廓排列count个正弦波,振幅amplitude以波长的一半为1
	 */
	public static Shape waveShape(Shape shape, double amplitude, int count) {
		// A count below 1 returns the original shape unchanged.
		if (count < 1)
			return shape;
		GeneralPath gp = new GeneralPath();
		ArrayList pts = new ArrayList();
		boolean closed = false;
		double[] c = new double[6];
		// Curves are flattened to lines within 0.5 units. The loop has no end test: a finished
		// iterator is treated as one more move, which flushes the last subpath before the break.
		for (PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), 0.5); ; it.next()) {
			int type = it.isDone() ? PathIterator.SEG_MOVETO : it.currentSegment(c);
			if (type == PathIterator.SEG_CLOSE) {
				closed = true;
				continue;
			}
			if (type == PathIterator.SEG_MOVETO) {
				// Each move flushes the points gathered so far; at the first move the list is
				// empty and waveLine draws nothing.
				waveLine(gp, pts, closed, amplitude, count);
				pts = new ArrayList();
				closed = false;
				if (it.isDone())
					break;
			}
			pts.add(new double[] {c[0], c[1]});
		}
		return gp;
	}

	// 一段轮廓(折线的各点)加上波浪:每个波长取16个点,闭合的轮廓回到起点
	private static void waveLine(GeneralPath gp, ArrayList pts, boolean closed, double amplitude, int count) {
		// A closed outline repeats its first point, so the wave also runs along the closing edge.
		if (closed && pts.size() > 0)
			pts.add(pts.get(0));
		double[] lens = new double[pts.size()];
		for (int i = 1; i < pts.size(); i++) {
			double[] p = (double[]) pts.get(i - 1), q = (double[]) pts.get(i);
			// lens[i] is the arc length from the first point to point i.
			lens[i] = lens[i - 1] + Math.hypot(q[0] - p[0], q[1] - p[1]);
		}
		// Fewer than two points or a total length of zero draws nothing.
		if (pts.size() < 2 || lens[lens.length - 1] == 0)
			return;
		double len = lens[lens.length - 1];
		// A 100-unit outline with count 4 gives a 25-unit wavelength, 64 steps of about 1.56 units
		// and 65 sampled points.
		double wave = len / count;
		int n = count * 16;
		int j = 1;
		for (int k = 0; k <= n; k++) {
			double s = len * k / n;
			// Advances to the first segment whose end reaches s and skips zero-length segments; j
			// never moves back, because s grows with k.
			while (j < lens.length - 1 && (lens[j] < s || lens[j] == lens[j - 1]))
				j++;
			double[] p = (double[]) pts.get(j - 1), q = (double[]) pts.get(j);
			double d = lens[j] - lens[j - 1];
			double t = d == 0 ? 0 : (s - lens[j - 1]) / d;
			// Unit normal of the segment, the direction turned by 90 degrees.
			double nx = d == 0 ? 0 : -(q[1] - p[1]) / d, ny = d == 0 ? 0 : (q[0] - p[0]) / d;
			// With amplitude 1 the curve swings half a wavelength to either side. At s equal to
			// len the sine is zero again, because len is count wavelengths, so the wave ends on
			// the outline.
			double off = amplitude * wave / 2 * Math.sin(2 * Math.PI * s / wave);
			float x = (float) (p[0] + (q[0] - p[0]) * t + nx * off);
			float y = (float) (p[1] + (q[1] - p[1]) * t + ny * off);
			if (k == 0)
				gp.moveTo(x, y);
			else
				gp.lineTo(x, y);
		}
		if (closed)
			gp.closePath();
	}
}
