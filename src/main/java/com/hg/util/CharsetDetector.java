/*
 * Guesses a text encoding from the first bytes of a stream. A UTF-16 byte-order mark wins;
 * otherwise only well-formed UTF-8 lead and continuation bytes count as UTF-8, and anything else
 * is taken as GBK.
 */
package com.hg.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * 文本的编码：按BOM，否则合乎UTF-8的为UTF-8，其它为GBK
 */
public class CharsetDetector {
	/** 读取的字节数 */
	public static final int SIZE = 8192;

	/**
	 * 读取流开头的SIZE个字节判断编码
	 */
	public static String detect(InputStream in) throws IOException {
		byte[] b = new byte[SIZE];
		int n = 0;
		int k;
		// read may return fewer bytes than asked for, so the loop runs until the buffer is full or
		// the stream ends; those bytes are consumed from the stream.
		while (n < b.length && (k = in.read(b, n, b.length - n)) > 0) {
			n += k;
		}
		if (n >= 2 && ((b[0] == (byte) 0xfe && b[1] == (byte) 0xff) || (b[0] == (byte) 0xff && b[1] == (byte) 0xfe))) {
			return "UTF-16"; // 按BOM区分字节序
		}
		// 逐个检查UTF-8多字节序列，末尾被截断的序列不计
		for (int i = 0; i < n; i++) {
			int c = b[i] & 0xff;
			// more is the number of continuation bytes a lead byte needs: 0xc3 gives 1 and 0xe4
			// gives 2, while 0x80 to 0xc1 and 0xf5 and above are invalid leads.
			int more = c < 0x80 ? 0 : c >= 0xc2 && c < 0xe0 ? 1 : c >= 0xe0 && c < 0xf0 ? 2 : c >= 0xf0 && c < 0xf5 ? 3 : -1;
			if (more < 0) {
				return "GBK";
			}
			for (; more > 0 && ++i < n; more--) {
				if ((b[i] & 0xc0) != 0x80) {
					return "GBK";
				}
			}
		}
		return "UTF-8";
	}
}
