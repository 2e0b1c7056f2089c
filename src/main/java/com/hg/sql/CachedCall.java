package com.hg.sql;

import com.hg.util.HgException;

import java.sql.Statement;

/**
 * 一条语句，交给连接所在实例的H2数据库执行
 */
public class CachedCall {
	public ExprContext context;
	public String sql;
	public Object result;
	public int resultCode = 12;
	public boolean newlyCreated = false;
	public int callMode = 0;

	public CachedCall(ExprContext context, String sql) {
		this.context = context;
		this.sql = sql;
	}

	/**
	 * 执行语句：查询结果为RowSet(9001)，否则为更新行数(-5)。自动提交时随后提交。
	 */
	public void run(DbConnection conn) throws HgException {
		try {
			Statement st = conn.pool.getLink(conn).createStatement();
			try {
				if (st.execute(sql)) {
					result = DbPool.readRows(st.getResultSet(), null);
					resultCode = 9001;
				} else {
					result = Long.valueOf(st.getLargeUpdateCount());
					resultCode = -5;
				}
			} finally {
				st.close();
			}
		} catch (java.sql.SQLException e) {
			throw new HgException(e);
		}
		if (conn.isAutoCommit()) {
			conn.commit();
		}
	}
}
