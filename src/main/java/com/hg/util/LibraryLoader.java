/*
 * A single shared URLClassLoader, with this class's own loader as parent, to which jar files are
 * added at runtime. load first asks isAvailable whether the name, or a known library alias,
 * already resolves; if not, it adds the jar and makes the loader the current thread's context
 * loader. ThreadPool gives its tasks the same loader.
 */
package com.hg.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 运行时加载java程序库，加载后的类可由加载的线程和线程池任务的上下文类加载器取得
 */
public class LibraryLoader extends URLClassLoader {
	static LibraryLoader loader = new LibraryLoader();
	/** 程序库名及其中的一个类 */
	private static final String[][] LIBS = { { "poi", "org.apache.poi.hssf.usermodel.HSSFWorkbook" },
			{ "itext", "com.lowagie.text.Document" }, { "zxing", "com.google.zxing.MultiFormatWriter" },
			{ "bsh", "bsh.Interpreter" }, { "fgio", "org.freehep.graphicsio.VectorGraphicsIO" } };

	private LibraryLoader() {
		super(new URL[0], LibraryLoader.class.getClassLoader());
	}

	/**
	 * 加载jar文件；path为程序库名(如poi)时，该库已在类路径上即可
	 */
	public static void load(String path) throws HgException {
		// A name that already resolves returns without touching the file system.
		if (isAvailable(path)) {
			return;
		}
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

	/**
	 * 程序库名(如zxing)或类名对应的类能否加载
	 */
	public static boolean isAvailable(String name) {
		for (int i = 0; i < LIBS.length; i++) {
			if (LIBS[i][0].equals(name)) {
				name = LIBS[i][1];
			}
		}
		try {
			// The class is not initialized, and any Throwable, linkage errors included, counts as
			// unavailable.
			Class.forName(name, false, loader);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
