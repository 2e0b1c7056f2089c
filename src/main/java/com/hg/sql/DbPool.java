package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 数据库实例。每个DbConnection对应实例的H2数据库上的一个连接。
 */
public class DbPool {
	public String name = "";
	public HashMap schemas = new HashMap();
	public HashMap callCache = new HashMap();
	private String url;
	private HashMap links = new HashMap();

	public DbPool() {
	}

	public DbPool(String name, String url) {
		this.name = name;
		this.url = url;
	}

	/**
	 * 以用户身份打开H2连接，用户的默认模式为H2连接的当前模式
	 */
	public DbConnection connect(String user, String pass) throws HgException {
		try {
			Connection link = DriverManager.getConnection(url, user, pass);
			link.setAutoCommit(false);
			DbConnection conn = new DbConnection(this, new DbConfig(user, pass, link.getSchema()));
			synchronized (links) {
				links.put(conn, link);
			}
			return conn;
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	public Connection getLink(DbConnection conn) throws HgException {
		synchronized (links) {
			Connection link = (Connection) links.get(conn);
			if (link == null) {
				if (links.isEmpty() || conn != null) {
					throw new HgException("实例" + name + "没有打开的连接");
				}
				link = (Connection) links.values().iterator().next();
			}
			return link;
		}
	}

	public void closeConnection(DbConnection conn) throws HgException {
		Connection link;
		synchronized (links) {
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
		DbSchema s = (DbSchema) schemas.get(schema.toUpperCase());
		if (s == null) {
			RowSet rs = select(null, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE UPPER(SCHEMA_NAME)=UPPER(?)", new Object[] { schema });
			if (rs.size() == 0) {
				throw new HgException("模式" + schema + "不存在");
			}
			s = new DbSchema(this, (String) rs.getCellValue(0, 0));
			schemas.put(schema.toUpperCase(), s);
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
			sql.append(i > 0 ? "," : "").append(f instanceof Field ? ((Field) f).name : f);
		}
		sql.append(" FROM ").append(schema).append(".").append(table).append(where(where, handler));
		return select(conn, sql.toString(), new Object[0]);
	}

	/**
	 * 按表的字段名把表中的行读入rs
	 */
	public void fill(DbConnection conn, String schema, String table, RowSet rs) throws HgException {
		try {
			PreparedStatement ps = getLink(conn).prepareStatement("SELECT * FROM " + schema + "." + table);
			readRows(ps.executeQuery(), rs);
			ps.close();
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
		for (Iterator it = map.keySet().iterator(); it.hasNext(); i++) {
			Object key = it.next();
			sql.append(i > 0 ? "," : "").append(key).append("=?");
			args[i] = map.get(key);
		}
		sql.append(where(null, handler));
		return change(conn, sql.toString(), args);
	}

	/**
	 * 删除表中满足条件的行
	 */
	public int execute(DbConnection conn, String schema, String table, ConditionEvaluator handler) throws HgException {
		return change(conn, "DELETE FROM " + schema + "." + table + where(null, handler), new Object[0]);
	}

	private static String where(String where, ConditionEvaluator handler) {
		StringBuffer sb = new StringBuffer();
		if (where != null && where.trim().length() > 0) {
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
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			RowSet rs = readRows(ps.executeQuery(), null);
			ps.close();
			return rs;
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	private int change(DbConnection conn, String sql, Object[] args) throws HgException {
		try {
			PreparedStatement ps = getLink(conn).prepareStatement(sql);
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			int n = ps.executeUpdate();
			ps.close();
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
	static RowSet readRows(ResultSet rs, RowSet into) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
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
				row.set(i, rs.getObject(into.fieldAt(i).name));
			}
		}
		rs.close();
		return into;
	}
}
