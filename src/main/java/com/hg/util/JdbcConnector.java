/*
 * Keeps open JDBC connections in a static table keyed by random UUID strings, so callers hold only
 * an id between calls. connect registers a connection and returns its id. query, queryStr and
 * execute look the id up and run the SQL on a new Statement, which is closed in finally. close
 * removes the entry after closing the connection. toXml turns result sets into XML, maps column
 * types onto three names and can limit the rows by offset and count. The one-argument connect
 * skips the table and returns the Connection itself.
 */
package com.hg.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.UUID;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 按id登记的JDBC连接。驱动类由线程的上下文类加载器加载，因此也可以来自运行时加载的程序库。
 */
public class JdbcConnector {
	/**
	 * Maps id strings to Connection objects; Hashtable synchronizes each single put, get and
	 * remove.
	 */
	private static Hashtable conns = new Hashtable();

	/**
	 * 打开连接，返回连接id
	 */
	public static String connect(String driver, String url, String user, String pass) throws Exception {
		Connection conn = DbUtil.getConnection(driver, url, user, pass);
		// Because the id is a random UUID, repeated connects with the same arguments give separate
		// entries.
		String id = UUID.randomUUID().toString();
		conns.put(id, conn);
		return id;
	}

	/**
	 * 以JDBC连接串打开连接
	 */
	public static Connection connect(String url) throws Exception {
		return DriverManager.getConnection(url);
	}

	public static boolean hello(String id) throws Exception {
		Connection conn = (Connection) conns.get(id);
		// An unknown id gives false instead of the exception that getConnection would throw.
		return conn != null && !conn.isClosed();
	}

	public static void close(String id) throws Exception {
		// The entry is removed only after close returns, so if close throws, the id stays
		// registered.
		getConnection(id).close();
		conns.remove(id);
	}

	private static Connection getConnection(String id) throws HgException {
		Connection conn = (Connection) conns.get(id);
		if (conn == null) {
			throw new HgException("无效连接");
		}
		return conn;
	}

	/**
	 * 查询，返回从offset行起的count行(-1为全部)的XML：
	 * &lt;resultset&gt;&lt;fields&gt;&lt;field name type/&gt;&lt;/fields&gt;&lt;rows&gt;&lt;row&gt;&lt;c&gt;值&lt;/c&gt;&lt;/row&gt;&lt;/rows&gt;&lt;/resultset&gt;
	 */
	public static Object query(String id, String sql, int offset, int count) throws Exception {
		Statement st = getConnection(id).createStatement();
		try {
			return toXml(st.executeQuery(sql), offset, count);
		} finally {
			st.close();
		}
	}

	/**
	 * 查询结果第一行第一列的文本，没有行时为空串
	 */
	public static String queryStr(String id, String sql) throws Exception {
		Statement st = getConnection(id).createStatement();
		try {
			ResultSet rs = st.executeQuery(sql);
			// A SQL NULL in the first cell is also returned as an empty string.
			String s = rs.next() ? rs.getString(1) : "";
			return s == null ? "" : s;
		} finally {
			st.close();
		}
	}

	/**
	 * 执行语句，返回更新行数，或结果集的XML
	 */
	public static String execute(String id, String sql) throws Exception {
		Statement st = getConnection(id).createStatement();
		try {
			// A true result means the first result is a result set, which is then written whole,
			// with no offset or count.
			if (st.execute(sql)) {
				return toXml(st.getResultSet(), -1, -1);
			}
			return String.valueOf(st.getUpdateCount());
		} finally {
			st.close();
		}
	}

	/**
	 * 字段类型写为BIGINT(整数)、DOUBLE(其它数值)或VARCHAR，与HttpConnection读取的一致
	 */
	private static String toXml(ResultSet rs, int offset, int count) throws Exception {
		Element root = DocumentHelper.createElement("resultset");
		Element fields = root.addElement("fields");
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String type = "VARCHAR";
			// For example, a SMALLINT column is written as BIGINT, a DECIMAL as DOUBLE, and a DATE
			// or any other type as VARCHAR.
			switch (md.getColumnType(i)) {
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.BIGINT:
				type = JDBCType.BIGINT.getName();
				break;
			case java.sql.Types.REAL:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
				type = JDBCType.DOUBLE.getName();
				break;
			}
			fields.addElement("field").addAttribute("name", md.getColumnLabel(i)).addAttribute("type", type);
		}
		Element rows = root.addElement("rows");
		// A negative offset is treated as zero.
		offset = Math.max(offset, 0);
		// With offset 2 and count 3, rows 0 and 1 are read but skipped, rows 2 to 4 are written,
		// and the loop ends when r reaches 5; a negative count writes every row from offset on.
		for (int r = 0; rs.next() && (count < 0 || r < offset + count); r++) {
			if (r >= offset) {
				Element row = rows.addElement("row");
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String v = rs.getString(i);
					// Null values become empty elements, so this XML does not tell null apart from
					// an empty string.
					row.addElement("c").setText(v == null ? "" : v);
				}
			}
		}
		// The result set is closed here, before the caller closes its statement.
		rs.close();
		return root.asXML();
	}
}
