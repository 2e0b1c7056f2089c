/*
 * User name, password and default schema that a pool connection opens its H2 link with.
 */
package com.hg.sql;

/**
 * 连接的用户设置
 */
public class DbConfig {
	public String user;
	public String password;
	public String defaultSchema;

	public DbConfig(String user, String password, String defaultSchema) {
		this.user = user;
		this.password = password;
		this.defaultSchema = defaultSchema;
	}
}
