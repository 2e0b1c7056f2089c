/*
 * Converts between Color and text. A name is first looked up in a table of hex strings, #rgb is
 * widened to #rrggbb, and six or eight hex digits are parsed; toHex goes the other way.
 */
package com.hg.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * 颜色文本：#rrggbb、#rgb、#aarrggbb或颜色名
 */
public class ColorUtil {
	/** 颜色名(小写)到#rrggbb：HTML的16色及Word突出显示的颜色 */
	public static final Map NAMES = new HashMap();

	static {
		String[] names = { "black", "#000000", "white", "#ffffff", "red", "#ff0000", "lime", "#00ff00", "blue", "#0000ff",
				"yellow", "#ffff00", "aqua", "#00ffff", "fuchsia", "#ff00ff", "silver", "#c0c0c0", "gray", "#808080",
				"maroon", "#800000", "olive", "#808000", "green", "#008000", "purple", "#800080", "teal", "#008080",
				"navy", "#000080", "cyan", "#00ffff", "magenta", "#ff00ff", "darkblue", "#00008b",
				"darkcyan", "#008b8b", "darkgreen", "#006400", "darkmagenta", "#8b008b", "darkred", "#8b0000",
				"darkyellow", "#808000", "darkgray", "#a9a9a9", "lightgray", "#d3d3d3" };
		// The array alternates name and value, so stepping by two pairs them; aqua and cyan share
		// a value.
		for (int i = 0; i < names.length; i += 2) {
			NAMES.put(names[i], names[i + 1]);
		}
	}

	/**
	 * 不能识别时为def
	 */
	public static Color parse(String s, Color def) {
		if (s == null) {
			return def;
		}
		s = s.trim();
		if (!s.startsWith("#")) {
			// The text is trimmed and lowercased before lookup, so " Red " gives #ff0000; every
			// table value starts with #, which the substring below drops.
			s = (String) NAMES.get(s.toLowerCase());
			if (s == null) {
				return def;
			}
		}
		String hex = s.substring(1);
		// Each of the three digits is doubled, so abc becomes aabbcc.
		if (hex.length() == 3) {
			hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
					.append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
		}
		try {
			if (hex.length() == 6) {
				return new Color(Integer.parseInt(hex, 16));
			} else if (hex.length() == 8) {
				// Eight digits go through Long because values like ff000000 exceed int range; the
				// cast keeps the low 32 bits, and true makes the top byte alpha.
				return new Color((int) Long.parseLong(hex, 16), true);
			}
		} catch (NumberFormatException e) {
		}
		// Any other length, such as #12345 or a bare #, falls back to def.
		return def;
	}

	/**
	 * #rrggbb，alpha为真时为#aarrggbb；null为null
	 */
	public static String toHex(Color c, boolean alpha) {
		if (c == null) {
			return null;
		}
		// Setting bit 32 forces exactly nine hex digits, so leading zeros are kept: opaque blue
		// gives 1ff0000ff, then ff0000ff, or 0000ff without alpha.
		String s = Long.toHexString(0x100000000L | (c.getRGB() & 0xffffffffL)).substring(1);
		return "#" + (alpha ? s : s.substring(2));
	}
}
