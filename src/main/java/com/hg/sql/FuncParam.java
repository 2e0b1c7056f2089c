/*
 * Name and java.sql.Types code of one declared function parameter.
 */
package com.hg.sql;

/**
 * 函数参数：名称和java.sql.Types类型
 */
public class FuncParam {
	public String name;
	public int type;

	public FuncParam(String name, int type) {
		this.name = name;
		this.type = type;
	}
}
