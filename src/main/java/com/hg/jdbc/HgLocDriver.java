/*
 * Opens in-process connections to engine instances for URLs with the jdbc:hg:loc: prefix. The rest
 * of the URL names the instance, and user and password come from the connection properties. All
 * connections share one static DatabaseManager. Each LocConnection wraps the engine's DbConnection
 * and runs SQL on it directly, turning HgExceptions into SQLExceptions with the same message and
 * cause.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;
import com.hg.sql.DatabaseManager;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.QueryResult;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * 本机引擎实例的JDBC驱动，URL为jdbc:hg:loc:实例名
 */
public class HgLocDriver implements Driver {
	private static final String PREFIX = "jdbc:hg:loc:";
	/**
	 * Static, so every driver object and every connection it opens go through the same manager.
	 */
	private static DatabaseManager manager = new DatabaseManager();

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		// Other URLs return null, as the Driver contract asks, so DriverManager can try other
		// drivers.
		if (!acceptsURL(url)) {
			return null;
		}
		try {
			// For jdbc:hg:loc:demo, the instance name passed on is demo.
			return new LocConnection(manager.connect(url.substring(PREFIX.length()), info.getProperty("user"), info.getProperty("password")), url);
		} catch (HgException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 8;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * 直接使用引擎连接的Connection
	 */
	static class LocConnection extends NetConnection {
		private DbConnection conn;

		LocConnection(DbConnection conn, String url) throws SQLException {
			this.conn = conn;
			// The user comes from the engine connection's config, not from the properties given to
			// connect.
			this.user = conn.config.user;
			this.url = url;
		}

		public QueryResult execute(String sql) throws SQLException {
			try {
				conn.execute(sql);
			} catch (HgException e) {
				throw new SQLException(e.getMessage(), e);
			}
			// Only resultCode 9001 is treated as a RowSet result and wrapped in a NetResultSet;
			// any other code carries the result as text from String.valueOf, which gives "null"
			// for a null result.
			if (conn.resultCode == 9001) {
				return new QueryResult("res", 9001, new NetResultSet(this, (RowSet) conn.result));
			}
			return new QueryResult("res", conn.resultCode, String.valueOf(conn.result));
		}

		public ResultSet executeQuery(String sql) throws SQLException {
			try {
				return new NetResultSet(this, conn.queryRows(sql));
			} catch (HgException e) {
				throw new SQLException(e.getMessage(), e);
			}
		}

		/**
		 * Nothing is held for the result id, so this returns an empty string.
		 */
		public String closeResult(String resid) {
			return "";
		}

		/**
		 * closed is set only after the engine close succeeds, so a failed close leaves the
		 * connection open and can be tried again; a second close does nothing.
		 */
		public void close() throws SQLException {
			if (closed) {
				return;
			}
			try {
				conn.close();
			} catch (HgException e) {
				throw new SQLException(e.getMessage(), e);
			}
			closed = true;
		}
	}
}
