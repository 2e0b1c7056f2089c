package com.ralritia;

import java.awt.Font;
import java.util.HashMap;

/**
 * 字体缓存,字体名为空时为缺省字体
 */
public class FontCache {
	private static HashMap fonts = new HashMap();

	public static Font getFont(String name, int style, float size) {
		if (name == null || name.length() == 0)
			name = Font.DIALOG;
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
}
