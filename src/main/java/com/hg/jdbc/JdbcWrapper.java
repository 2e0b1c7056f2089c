/*
 * Exposes a DbConnection as a JDBC connection whose URL is jdbc:hg:loc: followed by its connId.
 */
package com.hg.jdbc;

import com.hg.sql.DbConnection;

import java.sql.SQLException;

/**
 * 把引擎连接(如文档的后台连接)包装为JDBC的Connection
 */
public class JdbcWrapper extends HgLocDriver.LocConnection {
	public JdbcWrapper(DbConnection context) throws SQLException {
		super(context, "jdbc:hg:loc:" + context.connId);
	}
}
