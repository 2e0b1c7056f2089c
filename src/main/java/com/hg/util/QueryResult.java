/*
 * A plain holder for one named result whose public fields are set by the constructor.
 */
package com.hg.util;

/**
 * 一项执行结果：名称、类型(java.sql.Types，9001为结果集)和值
 */
public class QueryResult {
	public String name;
	public int type;
	public Object value;

	public QueryResult(String name, int type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}
}
