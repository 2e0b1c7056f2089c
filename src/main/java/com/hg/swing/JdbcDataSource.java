/*
 * Supplies a JDBC connection and runs SQL through it. getConnection opens an HttpConnection or
 * NetConnection lazily from the stored settings and opens a new one when the cached one is closed.
 * execute runs the statement, wraps SQLException in HgException, and passes any result set to
 * toRowSet. toRowSet copies column labels and types into Fields and each value into the rows as a
 * string.
 */
package com.hg.swing;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.jdbc.HttpConnection;
import com.hg.jdbc.NetConnection;
import com.hg.util.HgException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * 通过JDBC客户端连接服务器的数据源：host为主机(HTTP时可带路径)，http为true时经JdbcServlet
 */
public class JdbcDataSource {
	private String host;
	private int port;
	private String instance;
	private String user;
	private String password;
	private boolean http;
	/**
	 * The cached connection is shared by every call and is replaced inside getConnection's lock.
	 */
	private Connection conn;

	public JdbcDataSource(String host, int port, String instance, String user, String password, boolean http) {
		this.host = host;
		this.port = port;
		this.instance = instance;
		this.user = user;
		this.password = password;
		this.http = http;
	}

	/**
	 * 使用已有的连接
	 */
	public JdbcDataSource(Connection conn) {
		this.conn = conn;
	}

	/**
	 * synchronized so that two threads finding no open connection do not both open one.
	 */
	public synchronized Connection getConnection() throws SQLException {
		if (conn == null || conn.isClosed()) {
			conn = http ? new HttpConnection(host, port, instance, user, password) : new NetConnection(host, port, instance, user, password, false, "");
		}
		return conn;
	}

	/**
	 * 执行语句(可以是以分号分隔的脚本)；结果为结果集时返回RowSet，否则返回null
	 */
	public RowSet execute(String sql) throws HgException {
		try {
			Statement st = getConnection().createStatement();
			try {
				// st.execute returns true only when the first result is a result set; an update or
				// a script without a query gives null. Only that first result is read.
				return st.execute(sql) ? toRowSet(st.getResultSet()) : null;
			} finally {
				// The statement is closed even if toRowSet throws; the connection stays open for
				// reuse.
				st.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	private static RowSet toRowSet(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		ArrayList fields = new ArrayList();
		// JDBC columns are 1-based while Row indices are 0-based, hence the i - 1 below.
		for (int i = 1; i <= md.getColumnCount(); i++) {
			fields.add(new Field(md.getColumnLabel(i), md.getColumnType(i)));
		}
		RowSet rows = new RowSet(fields);
		while (rs.next()) {
			com.hg.data.Row row = rows.add();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// Every column is read with getString, so numbers and dates arrive as text and SQL
				// NULL arrives as null.
				row.set(i - 1, rs.getString(i));
			}
		}
		rs.close();
		return rows;
	}
}
