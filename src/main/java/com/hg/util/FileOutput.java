/*
 * Wraps a path that is either a URL or a local file, and resolves a relative file path against
 * SysMgr.homePath. The constructor picks the mode once: for a URL, file stays null and both
 * getInputStream and open work through URLConnection instead. Reading a URL stores the server's
 * charset in options, so getOptions returns it only after getInputStream has run. For HTTP writes,
 * open returns a wrapper whose close reads the response, which is what sends the request.
 */
package com.hg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * 文件或地址(如http://、ftp://、file:/)，相对路径在系统目录下
 */
public class FileOutput {
	/** 构造时给出的路径或地址 */
	public String path;
	/**
	 * Null when path is a URL, and every stream method branches on this.
	 */
	private File file;
	private String options = "";

	public FileOutput(String path) {
		this.path = path;
		if (StringUtil.isUrl(path)) {
			return;
		}
		file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(SysMgr.homePath, path);
		}
	}

	/**
	 * 目录路径：分隔符为/，以/结尾
	 */
	public static String normalizePath(String path) {
		path = path.replace('\\', '/');
		// For example, C:\tmp becomes C:/tmp/, and a/b/ only has its separators changed.
		return path.endsWith("/") ? path : path + "/";
	}

	public InputStream getInputStream() throws IOException {
		if (file != null) {
			return new FileInputStream(file);
		}
		URLConnection conn = new URL(path).openConnection();
		InputStream in = conn.getInputStream();
		// 服务器给出的编码作为选项
		String type = conn.getContentType();
		int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		if (i >= 0) {
			// For a Content-Type of text/xml; charset=UTF-8; x=y, the text after charset= up to
			// the next semicolon, UTF-8, becomes the options.
			options = type.substring(i + 8).split(";")[0].trim();
		}
		return in;
	}

	public OutputStream open() throws HgException {
		try {
			if (file != null) {
				return new FileOutputStream(file);
			}
			final URLConnection conn = new URL(path).openConnection();
			conn.setDoOutput(true);
			// Connections that are not HTTP, such as ftp or file URLs, return their raw stream
			// with nothing wrapped around it.
			if (!(conn instanceof HttpURLConnection)) {
				return conn.getOutputStream();
			}
			// 关闭时读取响应，请求才真正发出
			return new FilterOutputStream(conn.getOutputStream()) {
				// Overridden because FilterOutputStream's own array write passes bytes on one at a
				// time.
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				public void close() throws IOException {
					super.close();
					conn.getInputStream().close();
				}
			};
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	/** 扩展名(小写)，不含地址的查询部分 */
	public String getFormat() {
		String s = path;
		if (s.indexOf('?') > 0) {
			s = s.substring(0, s.indexOf('?'));
		}
		return FileLauncher.getExtension(s);
	}

	/**
	 * 选项：读取地址后为服务器给出的编码，否则为空串
	 */
	public String getOptions() {
		return options;
	}
}
