/*
 * Serves the engine's database instances over the Server protocol; init creates the
 * DatabaseManager and turns security on when jdbc.ssl is true.
 */
package com.hg.jdbc;

import com.hg.sql.DatabaseManager;
import com.hg.sql.Server;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;
import com.hg.util.SysMgr;

/**
 * JDBC服务器：以Server的协议提供引擎的数据库实例。设置jdbc.ssl为true时使用SSL(密钥库见SslConfig)。
 */
public class JdbcServer extends Server {
	public JdbcServer() throws HgException {
	}

	public void init() throws HgException {
		database = new DatabaseManager();
		setSecurity(NumberUtil.toBoolean(SysMgr.getProperty("jdbc.ssl", "false")));
	}
}
