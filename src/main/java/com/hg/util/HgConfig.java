package com.hg.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * 配置文件
 */
public class HgConfig {
	/**
	 * 打开系统属性key指定的配置文件，没有指定时为def，相对路径在系统目录下
	 */
	public static InputStream getConfIn(String key, String def) throws IOException {
		return new FileOutput(SysMgr.getProperty(key, def)).getInputStream();
	}
}
