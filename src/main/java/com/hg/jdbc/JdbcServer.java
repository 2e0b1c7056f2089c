package com.hg.jdbc;

import com.hg.sql.DatabaseManager;
import com.hg.sql.Server;
import com.hg.util.HgException;

/**
 * JDBC服务器：以Server的协议提供引擎的数据库实例
 */
public class JdbcServer extends Server {
	public JdbcServer() throws HgException {
	}

	public void init() throws HgException {
		database = new DatabaseManager();
	}
}
