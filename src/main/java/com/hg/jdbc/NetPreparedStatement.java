/*
 * Turns a parameterized SQL string into plain SQL text and runs it through the inherited
 * NetStatement execute methods. Each setter stores a ready-made SQL literal in the params map
 * under its 1-based index. bind() then walks the SQL and replaces each ? outside the spans
 * reported by SqlNames.quoteEnd with the stored literal, in order of appearance. Parameters stay
 * set across executions until clearParameters, and setters without a text form throw
 * SQLFeatureNotSupportedException.
 */
package com.hg.jdbc;

import com.hg.sql.SqlNames;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 服务器连接的PreparedStatement。协议只传SQL文本，执行时把参数作为SQL常量(字符串加引号转义)代入?。
 */
public class NetPreparedStatement extends NetStatement implements PreparedStatement {
	/**
	 * Kept unbound, because bind() rebuilds the final text from it on every execution; one
	 * statement can therefore run repeatedly with different parameters.
	 */
	private String sql;
	/**
	 * Maps the Integer parameter index to literal SQL text; setting an index again replaces its
	 * literal, and indexes beyond the placeholder count are never read.
	 */
	private HashMap params = new HashMap();

	public NetPreparedStatement(NetConnection conn, String sql) {
		super(conn);
		this.sql = sql;
	}

	/**
	 * 代入参数后的SQL；缺少参数时出错
	 */
	private String bind() throws SQLException {
		StringBuffer sb = new StringBuffer();
		int index = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			// When quoteEnd gives a position past i, the span through that position is copied
			// unchanged and skipped, so a ? inside it is neither counted nor replaced; otherwise c
			// is handled alone.
			int end = SqlNames.quoteEnd(sql, i);
			if (end > i) {
				sb.append(sql.substring(i, end + 1));
				i = end;
				continue;
			} else if (c == '?') {
				// Placeholders are numbered by appearance from 1; for "A=? AND B=?" after
				// setInt(1,5) and setInt(2,7), with no spans reported, the result is "A=5 AND
				// B=7".
				Integer key = Integer.valueOf(++index);
				if (!params.containsKey(key)) {
					throw new SQLException("缺少参数" + index);
				}
				// The literal goes in as stored, with no further quoting here.
				sb.append(params.get(key));
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Every working setter ends here, so the map holds final SQL fragments, not Java values.
	 */
	private void set(int index, String literal) {
		params.put(Integer.valueOf(index), literal);
	}

	/**
	 * Each execute variant binds first, so a missing parameter fails with SQLException before the
	 * inherited NetStatement method runs.
	 */
	public ResultSet executeQuery() throws SQLException {
		return executeQuery(bind());
	}

	public int executeUpdate() throws SQLException {
		return executeUpdate(bind());
	}

	public boolean execute() throws SQLException {
		return execute(bind());
	}

	/**
	 * After this, the next execution fails at its first placeholder unless parameters are set
	 * again.
	 */
	public void clearParameters() throws SQLException {
		params.clear();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return null;
	}

	/**
	 * The sqlType argument is ignored, and every null becomes the bare keyword NULL.
	 */
	public void setNull(int index, int sqlType) throws SQLException {
		set(index, "NULL");
	}

	public void setBoolean(int index, boolean x) throws SQLException {
		set(index, x ? "TRUE" : "FALSE");
	}

	public void setByte(int index, byte x) throws SQLException {
		set(index, String.valueOf(x));
	}

	public void setShort(int index, short x) throws SQLException {
		set(index, String.valueOf(x));
	}

	public void setInt(int index, int x) throws SQLException {
		set(index, String.valueOf(x));
	}

	public void setLong(int index, long x) throws SQLException {
		set(index, String.valueOf(x));
	}

	/**
	 * Float and double use Java's String.valueOf text, so 1.5f becomes 1.5 and 1e20 becomes
	 * 1.0E20.
	 */
	public void setFloat(int index, float x) throws SQLException {
		set(index, String.valueOf(x));
	}

	public void setDouble(int index, double x) throws SQLException {
		set(index, String.valueOf(x));
	}

	public void setBigDecimal(int index, BigDecimal x) throws SQLException {
		set(index, x == null ? "NULL" : x.toString());
	}

	/**
	 * Quoting and escaping of the text, including how null is rendered, are left to
	 * SqlNames.quote.
	 */
	public void setString(int index, String x) throws SQLException {
		set(index, SqlNames.quote(x));
	}

	public void setNString(int index, String x) throws SQLException {
		setString(index, x);
	}

	/**
	 * java.sql.Date, Time and Timestamp toString forms (yyyy-mm-dd, hh:mm:ss, or both with a
	 * fraction) are quoted and prefixed by DATE, TIME or TIMESTAMP to make typed literals; null
	 * becomes NULL.
	 */
	public void setDate(int index, Date x) throws SQLException {
		set(index, x == null ? "NULL" : "DATE " + SqlNames.quote(x.toString()));
	}

	public void setTime(int index, Time x) throws SQLException {
		set(index, x == null ? "NULL" : "TIME " + SqlNames.quote(x.toString()));
	}

	public void setTimestamp(int index, Timestamp x) throws SQLException {
		set(index, x == null ? "NULL" : "TIMESTAMP " + SqlNames.quote(x.toString()));
	}

	/**
	 * 数值和布尔值直接代入，日期时间同对应的set方法，二进制和大对象同对应的set方法，其它按字符串
	 */
	public void setObject(int index, Object x) throws SQLException {
		if (x == null) {
			setNull(index, java.sql.Types.NULL);
		} else if (x instanceof Boolean) {
			setBoolean(index, ((Boolean) x).booleanValue());
		} else if (x instanceof Number) {
			set(index, x.toString());
		} else if (x instanceof Date) {
			// Numbers reach the branch above and take their toString text, so BigDecimal, Integer
			// and Double need no separate case; Date, Time and Timestamp are distinct java.sql
			// types, so each gets its own typed literal.
			setDate(index, (Date) x);
		} else if (x instanceof Time) {
			setTime(index, (Time) x);
		} else if (x instanceof Timestamp) {
			setTimestamp(index, (Timestamp) x);
		} else if (x instanceof byte[]) {
			// byte[], Blob and Clob are passed to their own setters, which in this class throw
			// SQLFeatureNotSupportedException.
			setBytes(index, (byte[]) x);
		} else if (x instanceof Blob) {
			setBlob(index, (Blob) x);
		} else if (x instanceof Clob) {
			setClob(index, (Clob) x);
		} else {
			// Any other value, such as a Character or an enum, goes to setString as its toString
			// text.
			setString(index, x.toString());
		}
	}

	/**
	 * targetSqlType is ignored; the Java type of x alone picks the literal form.
	 */
	public void setObject(int index, Object x, int targetSqlType) throws SQLException {
		setObject(index, x);
	}

	public void addBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Every setter from here on throws SQLFeatureNotSupportedException without storing anything,
	 * so an earlier value for that index stays in place.
	 */
	public void setArray(int i, Array array) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setAsciiStream(int i, InputStream inputStream, int i1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setAsciiStream(int i, InputStream inputStream, long l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setAsciiStream(int i, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBinaryStream(int i, InputStream inputStream, int i1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBinaryStream(int i, InputStream inputStream, long l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBinaryStream(int i, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBlob(int i, InputStream inputStream, long l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBlob(int i, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBlob(int i, Blob blob) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setBytes(int i, byte[] bs) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setCharacterStream(int i, Reader reader, int i1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setCharacterStream(int i, Reader reader, long l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setCharacterStream(int i, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setClob(int i, Reader reader, long l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setClob(int i, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setClob(int i, Clob clob) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The Calendar overloads throw, while the two-argument setDate, setTime and setTimestamp store
	 * literals.
	 */
	public void setDate(int i, Date date, Calendar calendar) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNCharacterStream(int i, Reader reader, long l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNCharacterStream(int i, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNClob(int i, Reader reader, long l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNClob(int i, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNClob(int i, NClob nClob) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Only this three-argument form throws; the two-argument setNull stores NULL.
	 */
	public void setNull(int i, int i1, String string) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setObject(int i, Object object, int i1, int i2) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setRef(int i, Ref ref) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setRowId(int i, RowId rowId) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setSQLXML(int i, SQLXML sQLXML) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setTime(int i, Time time, Calendar calendar) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setTimestamp(int i, Timestamp timestamp, Calendar calendar) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setURL(int i, URL uRL) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setUnicodeStream(int i, InputStream inputStream, int i1) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
