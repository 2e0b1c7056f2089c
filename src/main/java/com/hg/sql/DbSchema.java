/*
 * Represents one schema of a DbPool. Table and procedure lookups query INFORMATION_SCHEMA
 * case-insensitively on a borrowed open link. They return objects carrying H2's stored spelling
 * and throw HgException when nothing matches. The transaction methods act on the link that belongs
 * to the given connection.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.sql.SQLException;
import java.util.TreeMap;

/**
 * 模式。表和过程取自H2的INFORMATION_SCHEMA；事务在连接的H2连接上进行。
 */
public class DbSchema {
	public DbPool pool;
	public String name;
	/** 同义词：名称(不分大小写) -> DbObjectRef */
	public TreeMap aliases = new TreeMap(String.CASE_INSENSITIVE_ORDER);

	public DbSchema(DbPool pool, String name) {
		this.pool = pool;
		this.name = name;
	}

	public DbTable getTable(String table) throws HgException {
		// The returned DbTable holds the stored table name, not the spelling passed in.
		return new DbTable(name, find("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=? AND UPPER(TABLE_NAME)=UPPER(?)", table, "表"));
	}

	public DbProcedure getProcedure(String proc) throws HgException {
		return new DbProcedure(name, find("SELECT ROUTINE_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA=? AND UPPER(ROUTINE_NAME)=UPPER(?)", proc, "过程"));
	}

	public SqlCall getCall(String proc) throws HgException {
		return getProcedure(proc);
	}

	/**
	 * 对象是表或过程，否则出错
	 */
	public void checkObject(String obj) throws HgException {
		// Tries a table first and falls back to a procedure; only the procedure lookup's exception
		// escapes.
		try {
			getTable(obj);
		} catch (HgException ex) {
			getProcedure(obj);
		}
	}

	private String find(String sql, String obj, String kind) throws HgException {
		// Binds this schema's name and the object name; the first cell is the stored spelling.
		com.hg.data.RowSet rs = pool.select(null, sql, new Object[] { name, obj });
		if (rs.size() == 0) {
			throw new HgException(kind + name + "." + obj + "不存在");
		}
		return (String) rs.getCellValue(0, 0);
	}

	public void begin(DbConnection conn) throws HgException {
		try {
			// getLink already opens links with auto-commit off, so this only reasserts it.
			pool.getLink(conn).setAutoCommit(false);
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	public void commit(DbConnection conn) throws HgException {
		try {
			// Commits everything pending on this connection's link, across all schemas.
			pool.getLink(conn).commit();
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	public void rollback(DbConnection conn) throws HgException {
		try {
			pool.getLink(conn).rollback();
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	/**
	 * 事务信息在H2连接中，回滚后没有要释放的
	 */
	public void release(DbConnection conn) throws HgException {
	}
}
