/*
 * Wraps one H2 database URL and gives each DbConnection its own JDBC Connection with auto-commit
 * off, opened on first use and kept in links. Schemas are cached by upper-case name, and their
 * synonyms are reloaded on each lookup. The query, update and delete helpers build SQL text and
 * run it through select or change, and readRows turns result sets into RowSets. Metadata lookups
 * pass a null connection and so borrow any open link, which means at least one DbConnection must
 * have connected first.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.vdb.PoolAdapter;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 数据库实例。每个DbConnection对应实例的H2数据库上的一个连接。
 */
public class DbPool {
	public String name = "";
	/**
	 * DbSchema objects keyed by upper-case schema name, filled by connect and getSchema.
	 */
	public HashMap schemas = new HashMap();
	public HashMap callCache = new HashMap();
	public PoolAdapter provider = new PoolAdapter();
	private String url;
	/**
	 * Maps each DbConnection to its JDBC Connection; every access except isInUse locks on this
	 * map.
	 */
	private HashMap links = new HashMap();

	/**
	 * 不属于任何实例的私有内存数据库，如管理连接所用
	 */
	public DbPool() {
		// An unnamed mem URL gives each JDBC connection its own separate H2 database.
		url = "jdbc:h2:mem:";
	}

	public DbPool(String name, String url) {
		this.name = name;
		this.url = url;
	}

	/**
	 * 以用户身份打开H2连接，用户的默认模式为H2连接的当前模式
	 */
	public DbConnection connect(String user, String pass) throws HgException {
		DbConnection conn = new DbConnection(this, new DbConfig(user, pass, ""));
		try {
			// Opening the link here checks the user and password at once, since a failed login
			// raises an HgException before any connection is returned.
			conn.config.defaultSchema = getLink(conn).getSchema();
		} catch (SQLException e) {
			throw new HgException(e);
		}
		// Every schema except INFORMATION_SCHEMA is loaded into the cache together with its
		// synonyms.
		RowSet rs = select(conn, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME<>'INFORMATION_SCHEMA'", new Object[0]);
		for (int i = 0; i < rs.size(); i++) {
			getSchema((String) rs.getCellValue(i, 0));
		}
		return conn;
	}

	/**
	 * 连接的H2连接，第一次使用时以连接的用户打开；conn为null时取任一打开的连接
	 */
	public Connection getLink(DbConnection conn) throws HgException {
		synchronized (links) {
			Connection link = (Connection) links.get(conn);
			if (link == null && conn != null) {
				try {
					link = DriverManager.getConnection(url, conn.config.user, conn.config.password);
					// Auto-commit is off, so changes stay open on the link until the connection
					// commits.
					link.setAutoCommit(false);
				} catch (SQLException e) {
					throw new HgException(e);
				}
				links.put(conn, link);
			} else if (link == null) {
				if (links.isEmpty()) {
					throw new HgException("实例" + name + "没有打开的连接");
				}
				// Which link is taken is unspecified: it is simply the first one in HashMap order.
				link = (Connection) links.values().iterator().next();
			}
			return link;
		}
	}

	public boolean isInUse() {
		return !links.isEmpty();
	}

	/**
	 * 关闭实例上所有的H2连接
	 */
	public void closeAll() {
		synchronized (links) {
			for (Iterator it = links.values().iterator(); it.hasNext();) {
				// A failure to close one link is ignored so that the remaining links are still
				// closed.
				try {
					((Connection) it.next()).close();
				} catch (SQLException e) {
				}
			}
			links.clear();
		}
	}

	/** 没有该用户时为null */
	public DbConfig findUser(String user) throws HgException {
		// UPPER matches the way H2 stores unquoted names, so alice finds ALICE; the user returned
		// has an empty password and schema.
		RowSet rs = select(null, "SELECT USER_NAME FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME=UPPER(?)", new Object[] { user });
		return rs.size() == 0 ? null : new DbConfig((String) rs.getCellValue(0, 0), "", "");
	}

	/** 没有该角色时为null */
	public DbRole findRole(String role) throws HgException {
		RowSet rs = select(null, "SELECT ROLE_NAME FROM INFORMATION_SCHEMA.ROLES WHERE ROLE_NAME=UPPER(?)", new Object[] { role });
		return rs.size() == 0 ? null : new DbRole((String) rs.getCellValue(0, 0));
	}

	public void revokeRolesFromUsers(String[] users, String[] roles) throws HgException {
		revoke(roles, users);
	}

	public void revokeFromRoles(String[] roles, String[] items) throws HgException {
		revoke(items, roles);
	}

	public void revokeFromUsers(String[] users, String[] items) throws HgException {
		revoke(items, users);
	}

	/**
	 * 对每个被授予者收回每一项(角色，或"权限 ON 表")
	 */
	private void revoke(String[] items, String[] grantees) throws HgException {
		try {
			Statement st = getLink(null).createStatement();
			try {
				for (int i = 0; i < grantees.length; i++) {
					for (int j = 0; j < items.length; j++) {
						// Items and grantees are put into the text as given, so each must already
						// be valid SQL: items {"SELECT ON S.T"} with grantees {U1, U2} run REVOKE
						// SELECT ON S.T FROM U1, then the same statement FROM U2.
						st.execute("REVOKE " + items[j] + " FROM " + grantees[i]);
					}
				}
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	/**
	 * 在连接的H2连接上执行一条SQL。:名称 换成参数，值取自context。
	 * @return 查询为RowSet，否则为更新行数(Long)
	 */
	public Object runSql(DbConnection conn, ExprContext context, String sql) throws HgException {
		ArrayList args = new ArrayList();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			// Text that quoteEnd reports as quoted is copied through unchanged, so a colon inside
			// it is never taken for a parameter.
			int end = SqlNames.quoteEnd(sql, i);
			if (end > i) {
				text.append(sql.substring(i, end + 1));
				i = end;
				continue;
			} else if (context != null && c == ':' && i + 1 < sql.length() && Character.isLetter(sql.charAt(i + 1))) {
				// A parameter is a colon, a letter, then letters, digits or underscores: WHERE
				// ID=:id AND N=:n_2 becomes WHERE ID=? AND N=?, with the values of id and n_2
				// taken from context in that order.
				end = i + 1;
				while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
					end++;
				}
				args.add(context.getValue(sql.substring(i + 1, end)));
				text.append('?');
				i = end - 1;
				continue;
			}
			text.append(c);
		}
		try {
			PreparedStatement ps = getLink(conn).prepareStatement(text.toString());
			try {
				for (int i = 0; i < args.size(); i++) {
					ps.setObject(i + 1, args.get(i));
				}
				// Nothing is committed here; the caller decides when the change is committed.
				Object res = ps.execute() ? (Object) readRows(ps.getResultSet(), null) : Long.valueOf(ps.getLargeUpdateCount());
				return res;
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	public void closeConnection(DbConnection conn) throws HgException {
		Connection link;
		synchronized (links) {
			// The link is removed under the lock but closed after it, so other threads do not wait
			// on the close.
			link = (Connection) links.remove(conn);
		}
		try {
			if (link != null) {
				link.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	public CachedCall getCachedCall(String code) {
		return (CachedCall) callCache.get(code);
	}

	public synchronized DbSchema getSchema(String schema) throws HgException {
		// Lookups ignore case, while the stored schema name is the one H2 reports.
		DbSchema s = (DbSchema) schemas.get(schema.toUpperCase());
		if (s == null) {
			RowSet rs = select(null, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE UPPER(SCHEMA_NAME)=UPPER(?)", new Object[] { schema });
			if (rs.size() == 0) {
				throw new HgException("模式" + schema + "不存在");
			}
			s = new DbSchema(this, (String) rs.getCellValue(0, 0));
			schemas.put(schema.toUpperCase(), s);
		}
		// Synonyms are reloaded even for a cached schema, so each call reflects synonyms created
		// or dropped since the last one.
		s.aliases.clear();
		RowSet syns = select(null, "SELECT SYNONYM_NAME, SYNONYM_FOR_SCHEMA, SYNONYM_FOR FROM INFORMATION_SCHEMA.SYNONYMS WHERE SYNONYM_SCHEMA=?", new Object[] { s.name });
		for (int i = 0; i < syns.size(); i++) {
			DbObjectRef ref = new DbObjectRef();
			ref.schemaName = (String) syns.getCellValue(i, 1);
			ref.objectName = (String) syns.getCellValue(i, 2);
			s.aliases.put(syns.getCellValue(i, 0), ref);
		}
		return s;
	}

	public RowSet query(DbConnection conn, String schema, String table, ArrayList fields, String where, ConditionEvaluator handler) throws HgException {
		StringBuffer sql = new StringBuffer("SELECT ");
		if (fields == null || fields.size() == 0) {
			sql.append("*");
		}
		for (int i = 0; fields != null && i < fields.size(); i++) {
			Object f = fields.get(i);
			// A Field contributes its name and anything else its string form; null or empty fields
			// select every column.
			sql.append(i > 0 ? "," : "").append(f instanceof Field ? ((Field) f).name : f);
		}
		// For example, fields ID and NAME, where A>1 and a condition B=2 give SELECT ID,NAME FROM
		// S.T WHERE (A>1) AND (B=2).
		sql.append(" FROM ").append(schema).append(".").append(table).append(where(where, handler));
		return select(conn, sql.toString(), new Object[0]);
	}

	/**
	 * 按表的字段名把表中的行读入rs
	 */
	public void fill(DbConnection conn, String schema, String table, RowSet rs) throws HgException {
		try {
			PreparedStatement ps = getLink(conn).prepareStatement("SELECT * FROM " + schema + "." + table);
			try {
				// rs supplies the field names, so its fields may be in any order and need not
				// cover every table column.
				readRows(ps.executeQuery(), rs);
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	public int update(DbConnection conn, String schema, String table, HashMap map) throws HgException {
		return update(conn, schema, table, map, null);
	}

	public int update(DbConnection conn, String schema, String table, HashMap map, ConditionEvaluator handler) throws HgException {
		StringBuffer sql = new StringBuffer("UPDATE ").append(schema).append(".").append(table).append(" SET ");
		Object[] args = new Object[map.size()];
		int i = 0;
		// Column names and bound values come from the same pass over the map, so each ? lines up
		// with its key's value.
		for (Iterator it = map.keySet().iterator(); it.hasNext(); i++) {
			Object key = it.next();
			sql.append(i > 0 ? "," : "").append(key).append("=?");
			args[i] = map.get(key);
		}
		// With a null handler there is no WHERE clause, and every row is updated.
		sql.append(where(null, handler));
		return change(conn, sql.toString(), args);
	}

	/**
	 * 删除表中满足条件的行
	 */
	public int execute(DbConnection conn, String schema, String table, ConditionEvaluator handler) throws HgException {
		// The same rule applies here: a null handler deletes every row.
		return change(conn, "DELETE FROM " + schema + "." + table + where(null, handler), new Object[0]);
	}

	private static String where(String where, ConditionEvaluator handler) {
		StringBuffer sb = new StringBuffer();
		if (where != null && where.trim().length() > 0) {
			// Each part is put in parentheses so that an OR inside it cannot bind across the AND.
			sb.append(" WHERE (").append(where).append(")");
		}
		if (handler != null) {
			sb.append(sb.length() > 0 ? " AND (" : " WHERE (").append(handler.condition).append(")");
		}
		return sb.toString();
	}

	RowSet select(DbConnection conn, String sql, Object[] args) throws HgException {
		try {
			PreparedStatement ps = getLink(conn).prepareStatement(sql);
			try {
				for (int i = 0; i < args.length; i++) {
					ps.setObject(i + 1, args[i]);
				}
				RowSet rs = readRows(ps.executeQuery(), null);
				return rs;
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	private int change(DbConnection conn, String sql, Object[] args) throws HgException {
		try {
			PreparedStatement ps = getLink(conn).prepareStatement(sql);
			int n;
			try {
				for (int i = 0; i < args.length; i++) {
					ps.setObject(i + 1, args[i]);
				}
				n = ps.executeUpdate();
			} finally {
				ps.close();
			}
			if (conn.isAutoCommit()) {
				conn.commit();
			}
			return n;
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	/**
	 * 把结果集读入RowSet；into为null时按结果集的列新建
	 */
	public static RowSet readRows(ResultSet rs, RowSet into) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		// A RowSet that is passed in is filled by column name; a new one is filled by position.
		boolean byLabel = into != null;
		if (into == null) {
			ArrayList fields = new ArrayList();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				fields.add(new Field(md.getColumnLabel(i), md.getColumnType(i)));
			}
			into = new RowSet(fields);
		}
		while (rs.next()) {
			Row row = into.add();
			for (int i = 0; i < into.fieldSize(); i++) {
				int col = byLabel ? rs.findColumn(into.fieldAt(i).name) : i + 1;
				Object v = rs.getObject(col);
				// A Clob is read out as a String so that the row holds plain text once the result
				// set is closed.
				row.set(i, v instanceof Clob ? rs.getString(col) : v);
			}
		}
		rs.close();
		return into;
	}
}
