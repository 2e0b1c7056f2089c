/*
 * Supplies the home directory and the settings read from hg.properties inside it. homePath comes
 * from the hg.home system property or the working directory, with forward slashes and a trailing
 * slash. The static block loads the file once, and init can be called again to load it into the
 * same table, where earlier keys remain unless the file replaces them. getProperty lets a system
 * property override the file value, and the file value override the default.
 */
package com.hg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 系统配置：系统目录及其下的hg.properties，系统属性优先
 */
public class SysMgr {
	/**
	 * With hg.home unset and a working directory of /opt/app, homePath is /opt/app/.
	 */
	public static String homePath = System.getProperty("hg.home", new File("").getAbsolutePath()).replace('\\', '/') + "/";
	private static Properties props = new Properties();

	static {
		init();
	}

	public static synchronized void init() {
		File f = new File(homePath, "hg.properties");
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			} catch (Exception e) {
				// A file that cannot be read is logged, and the settings loaded so far stay in
				// place.
				LogUtil.error(HgException.getStackTraceMsg(e));
			}
		}
	}

	public static String getProperty(String key, String def) {
		return System.getProperty(key, props.getProperty(key, def));
	}

	/**
	 * 属性key配置的路径，相对路径在系统目录下；没有配置时为系统目录
	 */
	public static String getConfPath(String key) {
		File f = new File(getProperty(key, ""));
		// With the key unset, the empty path is relative and so resolves to the home directory.
		return (f.isAbsolute() ? f : new File(homePath, f.getPath())).getPath();
	}

	/** 临时目录，以/结尾 */
	public static String getTmpPath() {
		return FileOutput.normalizePath(System.getProperty("java.io.tmpdir"));
	}
}
