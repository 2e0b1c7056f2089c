/*
 * Implements java.sql.Statement on top of NetConnection. Each execute call forwards the SQL text
 * to the connection and records either the returned ResultSet or an update count, which
 * getResultSet and getUpdateCount then report. Only one result is kept per statement, and the
 * overloads taking key or column hints ignore them and call the plain forms. Batches, cancel,
 * generated keys and closeOnCompletion throw SQLFeatureNotSupportedException, while the other
 * setters keep nothing and the matching getters return fixed values.
 */
package com.hg.jdbc;

import com.hg.util.NumberUtil;
import com.hg.util.QueryResult;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;

/**
 * 服务器连接的Statement，语句交给连接执行
 */
public class NetStatement implements java.sql.Statement {
	protected NetConnection conn;
	/**
	 * Outcome of the last execution: after a query resultSet holds it and updateCount is -1; after
	 * an update resultSet is null and updateCount holds the count.
	 */
	private ResultSet resultSet;
	private int updateCount = -1;
	/**
	 * close only sets this flag, which isClosed reports.
	 */
	private boolean closed = false;

	public NetStatement(NetConnection conn) {
		this.conn = conn;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		resultSet = conn.executeQuery(sql);
		// -1 is the JDBC value of getUpdateCount when the current result is a result set.
		updateCount = -1;
		return resultSet;
	}

	public int executeUpdate(String sql) throws SQLException {
		resultSet = null;
		updateCount = conn.executeUpdate(sql);
		return updateCount;
	}

	/**
	 * @return 结果是否结果集
	 */
	public boolean execute(String sql) throws SQLException {
		QueryResult qr = conn.execute(sql);
		// A result of type 9001 is taken to carry a ResultSet in its value; any other type is read
		// as an update count.
		if (qr.type == 9001) {
			resultSet = (ResultSet) qr.value;
			updateCount = -1;
			return true;
		}
		resultSet = null;
		// The value is converted through its string form, with 0 given as NumberUtil.toInt's
		// default argument.
		updateCount = NumberUtil.toInt(String.valueOf(qr.value), 0);
		return false;
	}

	public ResultSet getResultSet() throws SQLException {
		return resultSet;
	}

	public int getUpdateCount() throws SQLException {
		return updateCount;
	}

	public boolean getMoreResults() throws SQLException {
		// Each execution yields a single result, so moving on clears it; false with a count of -1
		// tells JDBC callers there are no more results.
		resultSet = null;
		updateCount = -1;
		return false;
	}

	public Connection getConnection() throws SQLException {
		return conn;
	}

	public void close() throws SQLException {
		closed = true;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	public int getResultSetConcurrency() throws SQLException {
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getResultSetType() throws SQLException {
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getResultSetHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/**
	 * No other object is wrapped, so unwrap can only return this statement itself, and only when
	 * it implements iface.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("不是" + iface.getName());
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this);
	}

	public void addBatch(String string) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void cancel() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Nothing to clear, since addBatch never stores a statement.
	 */
	public void clearBatch() throws SQLException {
	}

	public void clearWarnings() throws SQLException {
	}

	public void closeOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The generated-key hint is ignored, as in the other execute and executeUpdate overloads
	 * below.
	 */
	public boolean execute(String string, int[] is) throws SQLException {
		return execute(string);
	}

	public boolean execute(String string, String[] strings) throws SQLException {
		return execute(string);
	}

	public boolean execute(String string, int i) throws SQLException {
		return execute(string);
	}

	public int[] executeBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int executeUpdate(String string, int[] is) throws SQLException {
		return executeUpdate(string);
	}

	public int executeUpdate(String string, String[] strings) throws SQLException {
		return executeUpdate(string);
	}

	public int executeUpdate(String string, int i) throws SQLException {
		return executeUpdate(string);
	}

	/**
	 * Fixed values: 0 here and in the other size, row and timeout getters means no limit in JDBC
	 * terms.
	 */
	public int getFetchSize() throws SQLException {
		return 0;
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxFieldSize() throws SQLException {
		return 0;
	}

	public int getMaxRows() throws SQLException {
		return 0;
	}

	/**
	 * Unlike getMoreResults(), this form leaves the current result and count in place.
	 */
	public boolean getMoreResults(int i) throws SQLException {
		return false;
	}

	public int getQueryTimeout() throws SQLException {
		return 0;
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return false;
	}

	public boolean isPoolable() throws SQLException {
		return false;
	}

	/**
	 * These setters keep nothing, so the matching getters above keep returning their fixed values.
	 */
	public void setCursorName(String string) throws SQLException {
	}

	public void setEscapeProcessing(boolean b) throws SQLException {
	}

	public void setFetchDirection(int i) throws SQLException {
	}

	public void setFetchSize(int i) throws SQLException {
	}

	public void setMaxFieldSize(int i) throws SQLException {
	}

	public void setMaxRows(int i) throws SQLException {
	}

	public void setPoolable(boolean b) throws SQLException {
	}

	public void setQueryTimeout(int i) throws SQLException {
	}
}
