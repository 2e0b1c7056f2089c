/*
 * Wraps one JDBC connection for document queries, with a validity check, two row-capped query
 * forms and a quiet close. query hands the result set to the pool reader, while runQuery uses
 * toRowSet so every value is text.
 */
package com.ralritia;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbPool;
import com.hg.util.ConnectionConfig;
import com.hg.util.DbUtil;
import com.hg.util.HgException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * 文档使用的JDBC连接
 */
public class DocConnection {
	private Connection conn;

	public DocConnection(Connection conn) {
		this.conn = conn;
	}

	public DocConnection(ConnectionConfig c) throws HgException {
		this(DbUtil.getConnection(c.driver, c.url, c.user, c.password));
	}

	public Connection getConnection() {
		return conn;
	}

	/**
	 * 连接已关闭或失效
	 */
	public boolean isStale() {
		try {
			// The validity check waits at most 5 seconds; any SQL error counts as stale.
			return conn.isClosed() || !conn.isValid(5);
		} catch (SQLException e) {
			return true;
		}
	}

	/**
	 * 查询,行数受XmlUtils.rowLimit限制
	 */
	public RowSet query(String sql) throws HgException {
		try {
			Statement st = conn.createStatement();
			// The cap is set per statement, so at most XmlUtils.rowLimit rows are read; under JDBC
			// a limit of 0 means no limit.
			st.setMaxRows(XmlUtils.rowLimit);
			try {
				return DbPool.readRows(st.executeQuery(sql), null);
			} finally {
				// Closing the statement also closes its result set, so rows are read fully before
				// this runs.
				st.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	/**
	 * 查询,结果的各值为文本,行数受XmlUtils.rowLimit限制
	 */
	public RowSet runQuery(String sql) throws HgException {
		try {
			Statement st = conn.createStatement();
			st.setMaxRows(XmlUtils.rowLimit);
			try {
				return toRowSet(st.executeQuery(sql));
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	/**
	 * 结果集转为各值为文本的行集
	 */
	public static RowSet toRowSet(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		ArrayList fields = new ArrayList();
		for (int i = 1; i <= md.getColumnCount(); i++)
			fields.add(new Field(md.getColumnLabel(i)));
		RowSet set = new RowSet(fields);
		while (rs.next()) {
			Row row = set.add();
			for (int i = 1; i <= md.getColumnCount(); i++)
				row.set(i - 1, rs.getString(i));
		}
		return set;
	}

	public void close() {
		try {
			// Errors while closing are ignored.
			conn.close();
		} catch (SQLException e) {
		}
	}
}
