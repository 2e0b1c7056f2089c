package com.ralritia;

import com.hg.util.FileOutput;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * 绘图的公用设置和转换
 */
public class GraphicsSetup {
	/** 能否读取和度量图片 */
	public static boolean available = ImageIO.getReaderFormatNames().length > 0;

	/** 用于度量文字和图形的画布 */
	public static Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	static {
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

	private static String point(double[] c, int i) {
		return Math.round(c[i]) + "," + Math.round(c[i + 1]);
	}

	/**
	 * 图片的data地址(PNG)
	 */
	public static String toImageData(BufferedImage image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			return "";
		}
		return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/**
	 * 读取图片:data地址、网址或文件(相对于doc的地址或base);fore和back给出时将黑色和白色换为这两种颜色。
	 * 不能读取时为null
	 */
	public static BufferedImage loadImage(XDoc doc, String base, String src, Color fore, Color back, boolean cache) {
		String key = src + "," + fore + "," + back;
		BufferedImage bi = (BufferedImage) images.get(key);
		if (bi != null)
			return bi;
		try {
			if (src.startsWith("data:")) {
				bi = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(src.substring(src.indexOf(',') + 1))));
			} else {
				if (base == null && doc != null && doc.url.length() > 0)
					base = new File(doc.url).getParent();
				String path = src.indexOf(':') > 1 || base == null || new File(src).isAbsolute() ? src : new File(base, src).getPath();
				InputStream in = new FileOutput(path).getInputStream();
				try {
					bi = ImageIO.read(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			return null;
		}
		if (bi == null)
			return null;
		if (fore != null && back != null) {
			bi = replaceColor(replaceColor(bi, Color.BLACK, fore), Color.WHITE, back);
		}
		if (cache)
			images.put(key, bi);
		return bi;
	}

	private static HashMap images = new HashMap();

	/**
	 * 将图片中颜色from的像素换为to
	 */
	public static BufferedImage replaceColor(BufferedImage image, Color from, Color to) {
		BufferedImage ret = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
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
		g.setColor(back);
		g.fillRect(0, 0, ret.getWidth(), ret.getHeight());
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return ret;
	}
}
