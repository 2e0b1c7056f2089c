/*
 * Gives the directory part of a URL or path by cutting after its last slash or backslash.
 */
package com.hg.util;

/**
 * URL工具
 */
public class UrlUtil {
	/**
	 * 地址所在的目录，含最后的分隔符，如http://a/b/c.xml为http://a/b/，没有分隔符时为空串
	 */
	public static String basePath(String url) {
		int i = Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\'));
		return i >= 0 ? url.substring(0, i + 1) : "";
	}
}
