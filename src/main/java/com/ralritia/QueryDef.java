/*
 * Named query that holds a connection name and SQL text and caches its last row set. getRowSet
 * reloads through the document only when a refresh is asked for or nothing is cached. Changing the
 * SQL or the parameters drops the cache.
 */
package com.ralritia;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

public class QueryDef {
	
	public XDoc doc;
	public String name;
	private String sql;
	private String params;
	private RowSet cachedRows;
	
	/**
	 * params为查询所用的连接名称,sql为查询语句或脚本
	 */
	public QueryDef(XDoc doc, String name, String params, String sql) {
		this.doc = doc;
		this.name = name;
		this.sql = sql;
		this.params = params;
	}
	
	public String toString() {
		return name;
	}
	
	/**
	 * With refresh false, a cached row set is returned even if the data has changed since.
	 */
	public RowSet getRowSet(DbConnection conn, boolean refresh) throws HgException {
		if (refresh || cachedRows == null) {
			cachedRows = doc.getRowSet(conn, params, sql);
		}
		
		return cachedRows;
	}
	
	public void clearCache() {
		cachedRows = null;
	}
	
	/**
	 * Same as passing refresh false, so the cached rows are used when present.
	 */
	public RowSet getRowSet(DbConnection conn) throws HgException {
		return getRowSet(conn, false);
	}
	
	public String getSql() {
		return sql;
	}
	
	public String getParams() {
		return params;
	}
	
	public void setSql(String sql) {
		this.sql = sql;
		cachedRows = null;
	}
	
	public void setParams(String params) {
		this.params = params;
		cachedRows = null;
	}
	
}
