package com.hg.util;

import java.util.Base64;
import java.util.UUID;

/**
 * 字符串工具
 */
public class StringUtil {
	/** 去掉每个元素两端的空白，数组可为null */
	public static void trimAll(String[] ss) {
		for (int i = 0; ss != null && i < ss.length; i++) {
			ss[i] = ss[i].trim();
		}
	}

	/** 替换全部，不用正则表达式 */
	public static String replace(String s, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int j;
		while ((j = s.indexOf(from, i)) >= 0) {
			sb.append(s, i, j).append(to);
			i = j + from.length();
		}
		return sb.append(s.substring(i)).toString();
	}

	/** 依次把froms[i]全部替换为tos[i] */
	public static String replaceEach(String s, String[] froms, String[] tos) {
		for (int i = 0; i < froms.length; i++) {
			s = replace(s, froms[i], tos[i]);
		}
		return s;
	}

	public static String repeat(String s, int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	/** 右边补pad直到长度为len，已够长时原样返回 */
	public static String padRight(String s, int len, String pad) {
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < len) {
			sb.append(pad);
		}
		return sb.toString();
	}

	/** 不重复的标识，32位十六进制 */
	public static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String encodeBase64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/** Base64文本转为字节，encodeBase64的逆转换；忽略其中的换行等空白 */
	public static byte[] toBytes(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	/** 带协议的地址，如http://、ftp://、file:/ */
	public static boolean isUrl(String s) {
		int i = s.indexOf(":/");
		if (i < 2) {
			return false;
		}
		for (int j = 0; j < i; j++) {
			if (!Character.isLetter(s.charAt(j))) {
				return false;
			}
		}
		return true;
	}

	/** 以图片扩展名结尾的地址，可为相对地址 */
	public static boolean isImageUrl(String s) {
		String ext = FileLauncher.getExtension(s.trim());
		return ext.equals("gif") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("bmp");
	}

	/**
	 * 许可证的解码。这里是拒绝一切许可证的替代:没有许可证时服务端保持一次一个请求
	 */
	public static byte[] decode(String s) throws java.io.IOException {
		throw new java.io.IOException("许可证无效");
	}
}
