/*
 * Keeps CLOB text in a StringBuffer, reads it with bounds clamped to the length, and writes by
 * overwriting from a position, growing at the end.
 */
package com.hg.jdbc;

import java.sql.SQLException;

/**
 * CLOB的文本，位置从0开始
 */
public class ClobData {
	private StringBuffer text = new StringBuffer();

	/**
	 * 从pos开始最多len个字符；pos在末尾之后时为空串
	 */
	public String getSubString(long pos, int len) throws SQLException {
		int start = (int) Math.min(pos, text.length());
		return text.substring(start, Math.min(text.length(), start + len));
	}

	/**
	 * 从pos开始写入，覆盖原有字符
	 */
	public void setString(long pos, String str) throws SQLException {
		if (pos > text.length()) {
			throw new SQLException("位置" + pos + "超出CLOB长度" + text.length());
		}
		int start = (int) pos;
		// With "abcdef", setString(4, "XYZ") replaces positions 4 to 6 and gives "abcdXYZ".
		text.replace(start, Math.min(text.length(), start + str.length()), str);
	}
}
