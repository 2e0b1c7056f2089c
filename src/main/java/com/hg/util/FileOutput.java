package com.hg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件，相对路径在系统目录下
 */
public class FileOutput {
	private File file;

	public FileOutput(String path) {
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
		return path.endsWith("/") ? path : path + "/";
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}
}
