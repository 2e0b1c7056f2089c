package com.hg.vdb;

/**
 * 数据库实例取外部连接的途径
 */
public class PoolAdapter {
	public ConnectionFactory connectionProvider;
}
