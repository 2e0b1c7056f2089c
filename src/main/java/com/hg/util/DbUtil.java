/*
 * Opens a JDBC connection by creating the driver directly rather than through DriverManager, so a
 * driver that was never registered can still connect.
 */
package com.hg.util;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

/**
 * 打开JDBC连接,驱动类由线程的上下文类加载器加载,因此也可以来自运行时加载的程序库
 */
public class DbUtil {
	public static Connection getConnection(String driver, String url, String user, String pass) throws HgException {
		Connection conn;
		try {
			Driver d = (Driver) Class.forName(driver, true, Thread.currentThread().getContextClassLoader()).newInstance();
			Properties info = new Properties();
			if (user != null) {
				info.put("user", user);
			}
			if (pass != null) {
				info.put("password", pass);
			}
			conn = d.connect(url, info);
		} catch (Exception e) {
			throw new HgException(e);
		}
		// Driver.connect returns null instead of throwing when the URL is not its kind, so null is
		// turned into an error here.
		if (conn == null) {
			throw new HgException("驱动" + driver + "不能连接" + url);
		}
		return conn;
	}
}
