package com.hg.vdb;

import com.hg.util.HgException;

import java.sql.Connection;

/**
 * 按名称提供外部JDBC连接
 */
public abstract class ConnectionFactory {
	public abstract Connection getConnection(String internalKey) throws HgException;
}
