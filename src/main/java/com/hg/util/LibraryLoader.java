package com.hg.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 运行时加载java程序库，加载后的类可由线程的上下文类加载器取得
 */
public class LibraryLoader extends URLClassLoader {
	private static LibraryLoader loader = new LibraryLoader();

	private LibraryLoader() {
		super(new URL[0], LibraryLoader.class.getClassLoader());
	}

	public static void load(String path) throws HgException {
		File f = new File(path);
		if (!f.isFile()) {
			throw new HgException("程序库" + path + "不存在");
		}
		try {
			loader.addURL(f.toURI().toURL());
		} catch (Exception e) {
			throw new HgException(e);
		}
		Thread.currentThread().setContextClassLoader(loader);
	}
}
