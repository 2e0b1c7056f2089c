/*
 * A SqlStatement with no behaviour of its own beyond the base parse and execute.
 */
package com.hg.sql;

/**
 * 服务器命令语句
 */
public class ServerCommand extends SqlStatement {
	public ServerCommand(ExprContext context, String sql) {
		super(context, sql);
	}
}
