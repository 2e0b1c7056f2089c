package com.ralritia;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 数据列表:url为连接名称或JDBC连接串,为空时sql作为脚本执行
 */
public class DataSource extends BaseElement {
	public String url, driver, sql, keyName, valueName, filter;
	private RowSet rows;

	public DataSource(XDoc doc) {
		super(doc);
	}

	public DataSource(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new DataSource(doc, getAttMap());
	}

	public Object clone() {
		return new DataSource(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "table";
		url = "";
		driver = "";
		sql = "";
		keyName = "";
		valueName = "";
		filter = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		url = MapUtil.getString(m, "url", url);
		driver = MapUtil.getString(m, "driver", driver);
		sql = MapUtil.getString(m, "sql", sql);
		keyName = MapUtil.getString(m, "keyName", keyName);
		valueName = MapUtil.getString(m, "valueName", valueName);
		filter = MapUtil.getString(m, "filter", filter);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("url", url);
		m.put("driver", driver);
		m.put("sql", sql);
		m.put("keyName", keyName);
		m.put("valueName", valueName);
		m.put("filter", filter);
		m.putAll(attributes);
		return m;
	}

	public RowSet openRowSet(DbConnection conn, boolean refresh) throws HgException {
		if (refresh || rows == null)
			rows = document.getRowSet(conn, url, sql);
		return rows;
	}

	public RowSet loadRowSet(DbConnection conn) throws HgException {
		return openRowSet(conn, true);
	}
}
