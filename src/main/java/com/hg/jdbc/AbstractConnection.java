/*
 * Gives fixed Connection answers for a server that commits each statement on its own: auto-commit
 * is always on, transaction and setting queries return constants, and unsupported features throw
 * SQLFeatureNotSupportedException. The only state is user, url and the closed flag, which
 * subclasses fill in and update. Methods this abstract class leaves out, such as creating
 * statements and close, must come from subclasses.
 */
package com.hg.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * 服务器连接的基类。服务器按语句自动提交，没有事务、存储过程调用等功能。
 */
public abstract class AbstractConnection implements Connection {
	/**
	 * Set by subclasses; DocView reports user and url through getUserName and getURL.
	 */
	protected String user;
	protected String url;
	/**
	 * Subclasses set this when they close; isClosed and isValid read nothing else.
	 */
	protected boolean closed = false;

	public boolean isClosed() throws SQLException {
		return closed;
	}

	/**
	 * timeout is ignored and no round trip is made; the answer comes only from the local flag.
	 */
	public boolean isValid(int timeout) throws SQLException {
		return !closed;
	}

	public boolean getAutoCommit() throws SQLException {
		return true;
	}

	/**
	 * true is accepted as a no-op; only false throws.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (!autoCommit) {
			throw new SQLFeatureNotSupportedException("只能自动提交");
		}
	}

	/** 语句已自动提交 */
	public void commit() throws SQLException {
	}

	/**
	 * Throws instead of returning quietly, since each statement is already committed and nothing
	 * is pending to undo.
	 */
	public void rollback() throws SQLException {
		throw new SQLFeatureNotSupportedException("只能自动提交");
	}

	/**
	 * SQL is passed through unchanged.
	 */
	public String nativeSQL(String sql) throws SQLException {
		return sql;
	}

	/**
	 * No warnings are kept, so this returns null every time and clearWarnings has nothing to
	 * clear.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public boolean isReadOnly() throws SQLException {
		return false;
	}

	/**
	 * The flag is discarded; isReadOnly stays false.
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
	}

	public String getCatalog() throws SQLException {
		return null;
	}

	/**
	 * Catalog and schema setters are ignored, so their getters keep returning null.
	 */
	public void setCatalog(String catalog) throws SQLException {
	}

	public String getSchema() throws SQLException {
		return null;
	}

	public void setSchema(String schema) throws SQLException {
	}

	/**
	 * Fits the no-transaction model; setTransactionIsolation below accepts any level and changes
	 * nothing.
	 */
	public int getTransactionIsolation() throws SQLException {
		return TRANSACTION_NONE;
	}

	public void setTransactionIsolation(int level) throws SQLException {
	}

	/**
	 * A new empty map on each call, so entries put into it are not kept; setTypeMap discards its
	 * argument.
	 */
	public Map getTypeMap() throws SQLException {
		return new HashMap();
	}

	public void setTypeMap(Map map) throws SQLException {
	}

	/**
	 * Fixed value; setHoldability ignores its argument.
	 */
	public int getHoldability() throws SQLException {
		return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public void setHoldability(int holdability) throws SQLException {
	}

	/**
	 * Client info is not stored: the getters return a new empty Properties or null, and the
	 * setters discard their input.
	 */
	public Properties getClientInfo() throws SQLException {
		return new Properties();
	}

	public String getClientInfo(String name) throws SQLException {
		return null;
	}

	public void setClientInfo(Properties properties) {
	}

	public void setClientInfo(String name, String value) {
	}

	/**
	 * Only this object itself can be unwrapped; there is no wrapped delegate to fall back to.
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

	/**
	 * This method and every one after it throws SQLFeatureNotSupportedException: abort, the create
	 * factories, network timeouts, prepareCall and savepoints.
	 */
	public void abort(Executor executor) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Array createArrayOf(String string, Object[] objects) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Blob createBlob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Clob createClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public NClob createNClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Struct createStruct(String string, Object[] objects) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getNetworkTimeout() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public CallableStatement prepareCall(String string, int i, int i1, int i2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public CallableStatement prepareCall(String string, int i, int i1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public CallableStatement prepareCall(String string) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNetworkTimeout(Executor executor, int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Savepoint setSavepoint() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Savepoint setSavepoint(String string) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
