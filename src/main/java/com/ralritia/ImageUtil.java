/*
 * Small static helpers for the designer: the desktop text antialiasing hint, read once at class
 * load; centered drawing that keeps the aspect ratio; path normalising; and library and
 * preset-name lookups that return empty results.
 */
package com.ralritia;

import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 设计器中的图片工具,绘图质量、读取和编码见GraphicsSetup,滤镜见ImageFilters
 */
public class ImageUtil {
	/** 桌面的文字抗锯齿设置,没有时为null */
	public static Object textAntialias = desktopTextAntialias();

	private static Object desktopTextAntialias() {
		// A headless environment has no desktop properties, so null is returned without touching
		// the toolkit.
		if (GraphicsEnvironment.isHeadless())
			return null;
		Map hints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		return hints == null ? null : hints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
	}

	/**
	 * 按比例缩放到width*height之内,居中绘制
	 */
	public static void drawScaled(Graphics g, Image img, int width, int height) {
		int iw = img.getWidth(null), ih = img.getHeight(null);
		// Scales down or up: a 200×100 image in a 100×100 box gets scale 0.5, size 100×50, and is
		// drawn at (0,25).
		double scale = Math.min((double) width / iw, (double) height / ih);
		int w = (int) (iw * scale), h = (int) (ih * scale);
		g.drawImage(img, (width - w) / 2, (height - h) / 2, w, h, null);
	}

	/**
	 * 选定的图片文件作为图片地址,分隔符统一为"/";未选时为null
	 */
	public static String toImagePath(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	/**
	 * 图片库(XImgLib),未安装时为空
	 */
	public static List getLibraries() {
		// Returns a new empty list on each call.
		return new ArrayList();
	}

	/**
	 * 预置图片的名称:t开头为纹理,p开头为图案,l开头为图标;未带预置图片时为空
	 */
	public static String[] getImageNames() {
		return new String[0];
	}
}
