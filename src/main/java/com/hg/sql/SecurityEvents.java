/*
 * Logs a security event naming the target user or role, the acting user and the connection id.
 */
package com.hg.sql;

import com.hg.util.LogUtil;

/**
 * 安全事件，记入系统日志
 */
public class SecurityEvents {
	/**
	 * @param target 事件涉及的用户(DbConfig)或角色(DbRole)
	 */
	public static void fire(DbConnection conn, String event, Object target) {
		// Any target that is not a DbRole is cast to DbConfig.
		String name = target instanceof DbRole ? ((DbRole) target).name : ((DbConfig) target).user;
		LogUtil.info("安全事件" + event + ":" + name + ",用户" + conn.config.user + ",连接" + conn.connId);
	}
}
