/*
 * The driver class, URL, user and password for a JDBC connection; each is empty by default.
 */
package com.hg.util;

/**
 * JDBC连接的设置
 */
public class ConnectionConfig {
	public String driver = "", url = "", user = "", password = "";
}
