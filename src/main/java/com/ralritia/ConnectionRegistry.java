package com.ralritia;

import com.hg.util.ConnectionConfig;
import com.hg.util.DbUtil;
import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.util.HashMap;

/**
 * 登记的数据库连接,来自设置doc.dbConns:以分号分隔的"名称,驱动,连接串,用户,口令"
 */
public class ConnectionRegistry {
	public static HashMap getConnections() {
		HashMap m = new HashMap();
		String[] items = SysMgr.getProperty("doc.dbConns", "").split(";");
		for (int i = 0; i < items.length; i++) {
			String[] a = (items[i] + ",,,,").split(",", -1);
			if (a[0].trim().length() == 0)
				continue;
			ConnectionConfig c = new ConnectionConfig();
			c.driver = a[1].trim();
			c.url = a[2].trim();
			c.user = a[3].trim();
			c.password = a[4].trim();
			m.put(a[0].trim(), c);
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
		return new DocConnection(DbUtil.getConnection(c.driver, c.url, c.user, c.password));
	}
}
