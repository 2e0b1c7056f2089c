/*
 * A role name as returned by DbPool.findRole.
 */
package com.hg.sql;

/**
 * 角色
 */
public class DbRole {
	public String name;

	public DbRole(String name) {
		this.name = name;
	}
}
