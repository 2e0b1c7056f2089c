/*
 * Caches fonts by name and style at size 1 and also records fonts loaded from files. Both maps are
 * guarded by the fonts lock. removeFont drops a file's font together with its cache entries, so
 * later getFont calls build fresh fonts.
 */
package com.ralritia;

import com.hg.util.LogUtil;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.HashMap;

/**
 * 字体缓存,字体名为空时为缺省字体
 */
public class FontCache {
	private static HashMap fonts = new HashMap();

	public static Font getFont(String name, int style, float size) {
		if (name == null || name.length() == 0)
			name = Font.DIALOG;
		// Size is not part of the key; deriveFont makes a new font at the requested size from the
		// cached one.
		String key = name + "," + style;
		Font f;
		synchronized (fonts) {
			f = (Font) fonts.get(key);
			if (f == null) {
				f = new Font(name, style, 1);
				fonts.put(key, f);
			}
		}
		return f.deriveFont(size);
	}

	/**
	 * 系统中可用的字体名称
	 */
	public static String[] getFontNames() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	}

	/** 从文件装入的字体:路径到字体 */
	private static HashMap files = new HashMap();

	/**
	 * 装入目录中的字体文件(ttf、otf)
	 */
	public static void loadFonts(String dir) {
		File[] fs = new File(dir).listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			String n = fs[i].getName().toLowerCase();
			if (n.endsWith(".ttf") || n.endsWith(".otf")) {
				try {
					Font f = Font.createFont(Font.TRUETYPE_FONT, fs[i]);
					// Registering lets the font be found by name when getFont constructs a Font.
					GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f);
					synchronized (fonts) {
						files.put(fs[i].getPath(), f);
					}
				} catch (Exception e) {
					LogUtil.warn("字体" + fs[i].getPath() + "装入失败:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * 装入的第一种字体的名称,没有时为空串
	 */
	public static String getDefaultFont() {
		synchronized (fonts) {
			// The first font follows HashMap iteration order, not load order.
			return files.size() > 0 ? ((Font) files.values().iterator().next()).getFontName() : "";
		}
	}

	/**
	 * 字体文件改变或删除后,不再使用其缓存
	 */
	public static void removeFont(String path) {
		synchronized (fonts) {
			Font f = (Font) files.remove(new File(path).getPath());
			if (f != null) {
				Object[] keys = fonts.keySet().toArray();
				for (int i = 0; i < keys.length; i++) {
					// Keys are name,style, so that font's entries for every style are removed.
					if (((String) keys[i]).startsWith(f.getFontName() + ","))
						fonts.remove(keys[i]);
				}
			}
		}
	}
}
