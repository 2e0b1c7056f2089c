/*
 * Keeps the designer's settings in one static Properties object, loaded once during class
 * initialisation from config.properties under .xdoc in the user's home directory. Reads are
 * answered from memory. Every put writes the whole property set back to that file, creating the
 * directory first, and a missing or unreadable file at start-up only leaves the settings empty.
 */
package com.ralritia;

import com.hg.util.HgException;
import com.hg.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 设计器的设置，保存在用户目录下的属性文件中
 */
public class ConfigStore {
	private static File file = new File(System.getProperty("user.home"), ".xdoc/config.properties");
	private static Properties props = new Properties();

	static {
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				LogUtil.error(HgException.getStackTraceMsg(e));
			}
		}
	}

	public static String get(String key, String def) {
		return props.getProperty(key, def);
	}

	public static boolean getBoolean(String key, boolean def) {
		String value = props.getProperty(key);
		// Only the exact stored string "true" counts as true; "TRUE", "yes" or any other stored
		// value gives false, and a missing key gives the default.
		return value == null ? def : value.equals("true");
	}

	/** 设置并立即保存 */
	public static synchronized void put(String key, String value) throws IOException {
		props.setProperty(key, value);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, null);
		} finally {
			out.close();
		}
	}
}
