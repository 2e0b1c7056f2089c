/*
 * File helpers: opening a file with the desktop's associated program, taking the name and
 * extension from a path, and copying, deleting or emptying directories recursively through
 * single-file copies.
 */
package com.hg.util;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作，及用系统关联的程序打开文件
 */
public class FileLauncher {
	/** 用系统关联的程序打开 */
	public static void open(String path) throws IOException {
		Desktop.getDesktop().open(new File(path));
	}

	/** 扩展名(小写)，没有时为空串 */
	public static String getExtension(String name) {
		int i = name.lastIndexOf('.');
		// A dot before the last separator belongs to a directory, so a/b.c/file gives an empty
		// string, while .bashrc gives bashrc.
		if (i < 0 || name.indexOf('/', i) >= 0 || name.indexOf('\\', i) >= 0) {
			return "";
		}
		return name.substring(i + 1).toLowerCase();
	}

	/** 路径中的文件名 */
	public static String resolveFile(String path) {
		path = path.replace('\\', '/');
		// With no separator, lastIndexOf gives -1 and the whole path is returned; a path ending in
		// / gives an empty name.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static void copyFile(String src, String tar) throws HgException {
		try {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(tar);
				try {
					// The nested finally blocks close the output and then the input, so the input
					// is closed even if opening the output fails.
					StreamUtil.copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	/**
	 * 把目录(或文件)src复制为tar，tar已有的内容保留
	 */
	public static void copyDir(String src, String tar) throws HgException {
		File f = new File(src);
		if (!f.isDirectory()) {
			copyFile(src, tar);
			return;
		}
		new File(tar).mkdirs();
		File[] files = f.listFiles();
		for (int i = 0; i < files.length; i++) {
			// Each child is copied under the same name inside tar; files of the same name there
			// are overwritten.
			copyDir(files[i].getPath(), new File(tar, files[i].getName()).getPath());
		}
	}

	/** 删除目录及其下全部内容，目录不存在时不做什么 */
	public static void deleteDir(String dir) {
		File[] files = new File(dir).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				deleteDir(files[i].getPath());
			} else {
				files[i].delete();
			}
		}
		// The children go first because File.delete fails on a non-empty directory; failed deletes
		// are ignored.
		new File(dir).delete();
	}

	/**
	 * 使dir成为空目录：已有的内容删除，不存在时建立
	 */
	public static void ensureDirectory(String dir) {
		deleteDir(dir);
		new File(dir).mkdirs();
	}
}
