/*
 * Builds named JDBC connection settings from system properties and opens a connection for one
 * name. getConnections rereads the properties on every call, so find uses the current settings.
 */
package com.ralritia;

import com.hg.util.ConnectionConfig;
import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.util.HashMap;

/**
 * 登记的数据库连接:设置doc.dbConns为逗号分隔的连接名称,
 * 每个连接的设置doc.dbConn.名称为"驱动,连接串,用户,口令"
 */
public class ConnectionRegistry {
	public static HashMap getConnections() {
		HashMap m = new HashMap();
		String[] names = SysMgr.getProperty("doc.dbConns", "").split(",");
		for (int i = 0; i < names.length; i++) {
			String name = names[i].trim();
			if (name.length() == 0)
				continue;
			// Three commas are appended and the split keeps empty fields, so a short value still
			// yields indexes 0 to 3; for example "d,u" gives driver d, url u and an empty user and
			// password.
			String[] a = (SysMgr.getProperty("doc.dbConn." + name, "") + ",,,").split(",", -1);
			ConnectionConfig c = new ConnectionConfig();
			c.driver = a[0].trim();
			c.url = a[1].trim();
			c.user = a[2].trim();
			c.password = a[3].trim();
			m.put(name, c);
		}
		return m;
	}

	/**
	 * 没有该名称的连接时为null
	 */
	public static DocConnection find(String name) throws HgException {
		ConnectionConfig c = (ConnectionConfig) getConnections().get(name);
		if (c == null)
			return null;
		return new DocConnection(c);
	}
}
