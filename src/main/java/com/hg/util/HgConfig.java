/*
 * Opens a configuration file named by a system setting. A classpath resource is used only when the
 * default name was taken and no file of that name is found.
 */
package com.hg.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 配置文件
 */
public class HgConfig {
	/**
	 * 打开系统属性key指定的配置文件，没有指定时为def，相对路径在系统目录下；
	 * 没有指定且系统目录下没有def时，读取类路径中的缺省文件/def
	 */
	public static InputStream getConfIn(String key, String def) throws IOException {
		String path = SysMgr.getProperty(key, def);
		try {
			return new FileOutput(path).getInputStream();
		} catch (FileNotFoundException e) {
			InputStream in = path.equals(def) ? HgConfig.class.getResourceAsStream("/" + def) : null;
			if (in == null)
				throw e;
			return in;
		}
	}
}
