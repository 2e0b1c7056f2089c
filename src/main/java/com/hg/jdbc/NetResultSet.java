/*
 * Adapts server query results to JDBC through H2's SimpleResultSet in one of two ways. The first
 * constructor copies every row of an already fetched RowSet into memory. The second supplies a row
 * source that pulls pageSize rows at a time from the connection by result id, and asks the
 * connection to close that result when the source closes. Both paths pass each cell through
 * toValue, so text-encoded dates, times, timestamps and CLOBs come back as their column types.
 */
package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.RowSet;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import javax.sql.rowset.serial.SerialClob;

import org.h2.tools.SimpleResultSet;
import org.h2.tools.SimpleRowSource;

/**
 * 服务器结果的ResultSet：或是取回的整个RowSet，或是按页向服务器取行的结果
 */
public class NetResultSet extends SimpleResultSet {
	/** 每次向服务器取的行数 */
	public static int pageSize = 100;

	/**
	 * Columns are declared from cloned fields before any row is added, and each cell is converted
	 * by its own field's SQL type.
	 */
	public NetResultSet(NetConnection conn, RowSet rs) throws SQLException {
		addColumns(rs.cloneFields());
		for (int i = 0; i < rs.size(); i++) {
			Object[] row = new Object[rs.fieldSize()];
			for (int c = 0; c < row.length; c++) {
				row[c] = toValue(rs.fieldAt(c).type, rs.get(i).get(c));
			}
			addRow(row);
		}
	}

	public NetResultSet(final NetConnection conn, final String resid, ArrayList fields, final int count) {
		super(new SimpleRowSource() {
			private int index = 0;
			private RowSet page;
			private int pageStart = 0;

			public Object[] readRow() throws SQLException {
				if (index >= count) {
					return null;
				}
				// A page is fetched when none is loaded yet or index has passed its last row; e.g.
				// with pageSize 100, reading index 100 after rows 0..99 sets pageStart to 100 and
				// fetches rows 100..199.
				if (page == null || index >= pageStart + page.size()) {
					pageStart = index;
					page = conn.fetchRows(resid, index, pageSize);
					// An empty page ends the rows early even if count promised more, because a
					// null from readRow means there are no more rows.
					if (page.size() == 0) {
						return null;
					}
				}
				Object[] row = new Object[page.fieldSize()];
				for (int c = 0; c < row.length; c++) {
					// index - pageStart is the row's offset inside the current page.
					row[c] = toValue(page.fieldAt(c).type, page.get(index - pageStart).get(c));
				}
				index++;
				return row;
			}

			public void close() {
				try {
					conn.closeResult(resid);
				} catch (SQLException e) {
				}
			}

			public void reset() throws SQLException {
				// Dropping the page makes the next readRow fetch again starting at row 0;
				// pageStart is overwritten by that fetch.
				index = 0;
				page = null;
			}
		});
		addColumns(fields);
	}

	/**
	 * 值以文本传来：日期、时间和CLOB列还原为列的类型，供按类型取值
	 */
	static Object toValue(int type, Object value) throws SQLException {
		// Non-text values, null included, pass through unchanged; the valueOf parsers throw
		// IllegalArgumentException on text not in JDBC escape format.
		if (!(value instanceof String)) {
			return value;
		}
		switch (type) {
		case Types.DATE:
			return Date.valueOf((String) value);
		case Types.TIME:
			return Time.valueOf((String) value);
		case Types.TIMESTAMP:
			return Timestamp.valueOf((String) value);
		case Types.CLOB:
			return new SerialClob(((String) value).toCharArray());
		}
		return value;
	}

	private void addColumns(ArrayList fields) {
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			// Precision and scale are passed as 0 for every column.
			addColumn(f.name, f.type, 0, 0);
		}
	}
}
