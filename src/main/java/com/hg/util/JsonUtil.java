/*
 * A small recursive-descent JSON parser. parse reads one value and requires it to be an object
 * followed only by whitespace. value picks a branch from the next character and recurses for
 * objects and arrays, while string decodes quoted text; all of them move the shared pos, which
 * error reports.
 */
package com.hg.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 解析JSON：对象为HashMap，数组为ArrayList，整数为Long，其它数值为Double，另有String、Boolean和null
 */
public class JsonUtil {
	private String text;
	private int pos;

	private JsonUtil(String text) {
		this.text = text;
	}

	/**
	 * 解析JSON对象
	 */
	public static Map parse(String s) throws HgException {
		JsonUtil p = new JsonUtil(s);
		Object v = p.value();
		p.skipSpace();
		// Trailing text, as in {} x, fails because pos stops before the x.
		if (!(v instanceof Map) || p.pos < s.length()) {
			throw p.error();
		}
		return (Map) v;
	}

	private HgException error() {
		return new HgException("JSON格式错误，位置" + pos);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	/** 跳过空白后的下一个字符是c时跳过它 */
	private boolean next(char c) {
		skipSpace();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) throws HgException {
		if (!next(c)) {
			throw error();
		}
	}

	private Object value() throws HgException {
		skipSpace();
		if (next('{')) {
			HashMap map = new HashMap();
			if (!next('}')) {
				do {
					skipSpace();
					// Keys must be quoted strings; this is checked first because string assumes
					// pos is on a quote.
					if (pos >= text.length() || text.charAt(pos) != '"') {
						throw error();
					}
					String key = string();
					expect(':');
					// A repeated key keeps the last value.
					map.put(key, value());
				} while (next(','));
				expect('}');
			}
			return map;
		} else if (next('[')) {
			ArrayList list = new ArrayList();
			if (!next(']')) {
				do {
					list.add(value());
				} while (next(','));
				expect(']');
			}
			return list;
		} else if (pos < text.length() && text.charAt(pos) == '"') {
			return string();
		} else if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		} else if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		} else if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		int start = pos;
		// A number is read as any run of sign, digit, dot or exponent characters and checked by
		// the Java parsers: 12 gives Long 12, 1.5e3 gives Double 1500.0, and 1-2 or an empty run
		// fails.
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String s = text.substring(start, pos);
		try {
			if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
				return Long.valueOf(s);
			}
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			// pos is reset so that the error points to the start of the bad number.
			pos = start;
			throw error();
		}
	}

	/** pos在开头的引号上 */
	private String string() throws HgException {
		StringBuffer sb = new StringBuffer();
		pos++;
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			} else if (c != '\\') {
				sb.append(c);
			} else if (pos < text.length()) {
				c = text.charAt(pos++);
				// A known escape letter maps by position to its control character, so n gives a
				// newline; u takes four hex digits, and any other escaped character is kept as it
				// is.
				int i = "bfnrt".indexOf(c);
				if (i >= 0) {
					sb.append("\b\f\n\r\t".charAt(i));
				} else if (c == 'u' && pos + 4 <= text.length()) {
					try {
						sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					} catch (NumberFormatException e) {
						throw error();
					}
					pos += 4;
				} else {
					sb.append(c);
				}
			}
		}
		// Reaching the end without a closing quote is an error.
		throw error();
	}
}
