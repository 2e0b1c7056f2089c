/*
 * Looks up a named connection setting in the registry. When none is registered, it builds one with
 * the HgLocDriver class and a jdbc:hg:loc: URL for that name, logging in with doc.dbuser and
 * doc.dbpass, which both default to hg.
 */
package com.hg.util;

import com.ralritia.ConnectionRegistry;

/**
 * 有名称的数据库连接设置:登记的连接(设置doc.dbConns),其次为同名的引擎数据库实例,
 * 以设置doc.dbuser、doc.dbpass登录
 */
public class DbConfigs {
	public static ConnectionConfig load(String name) {
		ConnectionConfig c = (ConnectionConfig) ConnectionRegistry.getConnections().get(name);
		if (c == null) {
			c = new ConnectionConfig();
			c.driver = "com.hg.jdbc.HgLocDriver";
			c.url = "jdbc:hg:loc:" + name;
			c.user = SysMgr.getProperty("doc.dbuser", "hg");
			c.password = SysMgr.getProperty("doc.dbpass", "hg");
		}
		return c;
	}
}
