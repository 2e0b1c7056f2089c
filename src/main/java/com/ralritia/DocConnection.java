package com.ralritia;

import com.hg.data.RowSet;
import com.hg.sql.DbPool;
import com.hg.util.HgException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 文档使用的JDBC连接
 */
public class DocConnection {
	private Connection conn;

	public DocConnection(Connection conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		return conn;
	}

	/**
	 * 连接已关闭或失效
	 */
	public boolean isStale() {
		try {
			return conn.isClosed() || !conn.isValid(5);
		} catch (SQLException e) {
			return true;
		}
	}

	public RowSet query(String sql) throws HgException {
		try {
			Statement st = conn.createStatement();
			try {
				return DbPool.readRows(st.executeQuery(sql), null);
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	public void close() {
		try {
			conn.close();
		} catch (SQLException e) {
		}
	}
}
