/*
 * Chart element that keeps series, label, data-reference and data text as attributes and, on
 * request, fetches the rows its dataRef names through the owning document. init sets the defaults,
 * setAttMap overrides them from a map, and getAttMap writes them back, so copies made by
 * createCopy and clone carry the same values.
 */
package com.ralritia;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 图表,dataRef为数据集或数据源名称
 */
public class ChartData extends Block {
	public String seriesName, labelName, dataRef, data;

	public ChartData(XDoc doc) {
		super(doc);
	}

	public ChartData(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new ChartData(doc, getAttMap());
	}

	public Object clone() {
		return new ChartData(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "chart";
		seriesName = "";
		labelName = "";
		dataRef = "";
		data = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		seriesName = MapUtil.getString(m, "seriesName", seriesName);
		labelName = MapUtil.getString(m, "labelName", labelName);
		dataRef = MapUtil.getString(m, "dataRef", dataRef);
		data = MapUtil.getString(m, "data", data);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("seriesName", seriesName);
		m.put("labelName", labelName);
		m.put("dataRef", dataRef);
		m.put("data", data);
		// Entries from attributes are added last, so they override any same-named field put above.
		m.putAll(attributes);
		return m;
	}

	/**
	 * dataRef所指的数据集或数据源的数据
	 */
	public RowSet getRowSet(DbConnection conn, boolean refresh) throws HgException {
		// An empty dataRef, or one equal to this element's own id, returns null without asking the
		// document, so a chart never looks itself up.
		if (dataRef.length() == 0 || dataRef.equals(id))
			return null;
		return document.getRowSet(conn, dataRef, refresh);
	}
}
