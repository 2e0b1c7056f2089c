package com.hg.util;

/**
 * 服务端SSL设置
 */
public class SslConfig {
	public static String keyStore = SysMgr.getProperty("ssl.keyStore", "");
	public static String keyStorePassword = SysMgr.getProperty("ssl.keyStorePassword", "");
	public static String keyAlias = SysMgr.getProperty("ssl.keyAlias", "");
}
