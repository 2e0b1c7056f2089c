/*
 * A chart block whose attributes name either a dataRef or its own rowset, url and sql source, all
 * kept as strings in the attribute map. getRowSet picks the source, and generate stores the
 * fetched rows as XML in the data field of the generated copy. paintContent parses that XML to
 * draw simple bars under the block's paragraphs. The data string thus links generation to drawing:
 * with empty data only the title is drawn.
 */
package com.ralritia;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.RowSetFormatter;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.HashMap;
import java.util.List;

/**
 * 图表,dataRef为数据集或数据源名称;没有dataRef时按向导设置的rowset或url、sql取数据
 */
public class ChartData extends Block {
	public String seriesName, labelName, dataRef, data;
	/** 数据向导设置的数据来源及图表选项 */
	public String url, sql, rowset, type, labelX, labelY, legend;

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
		url = "";
		sql = "";
		rowset = "";
		type = "";
		labelX = "";
		labelY = "";
		legend = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		seriesName = MapUtil.getString(m, "seriesName", seriesName);
		labelName = MapUtil.getString(m, "labelName", labelName);
		dataRef = MapUtil.getString(m, "dataRef", dataRef);
		data = MapUtil.getString(m, "data", data);
		url = MapUtil.getString(m, "url", url);
		sql = MapUtil.getString(m, "sql", sql);
		rowset = MapUtil.getString(m, "rowset", rowset);
		type = MapUtil.getString(m, "type", type);
		labelX = MapUtil.getString(m, "labelX", labelX);
		labelY = MapUtil.getString(m, "labelY", labelY);
		legend = MapUtil.getString(m, "legend", legend);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("seriesName", seriesName);
		m.put("labelName", labelName);
		m.put("dataRef", dataRef);
		m.put("data", data);
		m.put("url", url);
		m.put("sql", sql);
		m.put("rowset", rowset);
		m.put("type", type);
		m.put("labelX", labelX);
		m.put("labelY", labelY);
		m.put("legend", legend);
		// Extra attributes are applied last and override fields of the same name.
		m.putAll(attributes);
		return m;
	}

	/**
	 * dataRef所指的数据集或数据源的数据,没有dataRef时为rowset或url、sql的数据,都没有时为null
	 */
	public RowSet getRowSet(DbConnection conn, boolean refresh) throws HgException {
		// The wizard source is used only when dataRef is empty and rowset or sql is set, even if
		// url is empty.
		if (dataRef.length() == 0 && (rowset.length() > 0 || sql.length() > 0))
			return document.getRowSet(conn, rowset, url, sql, refresh);
		// A dataRef equal to the chart's own id gives null instead of using the chart as its own
		// source.
		if (dataRef.length() == 0 || dataRef.equals(id))
			return null;
		return document.getRowSet(conn, dataRef, refresh);
	}

	/**
	 * 运行时取得的行写入结果图表的data
	 */
	public DocElement generate(DbConnection conn) throws HgException {
		ChartData chart = (ChartData) super.generate(conn);
		// refresh is passed as true, so generation asks for current data.
		RowSet rs = getRowSet(conn, true);
		if (rs != null)
			chart.data = RowSetFormatter.toXml(rs);
		return chart;
	}

	/**
	 * 替代绘制(stand-in,不分type):标题及data每行一个柱,柱下为labelName字段(缺省第一列),
	 * 柱上为seriesName字段(缺省最后一列)的值
	 */
	protected void paintContent(Graphics2D g, Shape s) {
		super.paintContent(g, s);
		List rows;
		try {
			// Empty data is parsed as an empty rowset; a parse error skips both the title and the
			// bars.
			rows = DocumentHelper.parseText(data.length() == 0 ? "<rowset/>" : data).getRootElement().elements();
		} catch (DocumentException e) {
			return;
		}
		String[] labels = new String[rows.size()], values = new String[rows.size()];
		double max = 0;
		for (int i = 0; i < rows.size(); i++) {
			Element row = (Element) rows.get(i);
			List cells = row.elements();
			// Labels come from the child element named labelName, otherwise from the first cell;
			// values come from seriesName, otherwise from the last cell.
			labels[i] = labelName.length() > 0 ? row.elementText(labelName) : ((Element) cells.get(0)).getText();
			values[i] = seriesName.length() > 0 ? row.elementText(seriesName) : ((Element) cells.get(cells.size() - 1)).getText();
			// max starts at 0, so negative or non-numeric values never raise it.
			max = Math.max(max, NumberUtil.toDouble(values[i], 0));
		}
		g.setFont(FontCache.getFont("", 0, 12.0F));
		g.setColor(Color.BLACK);
		g.drawString(title, 4, 14);
		// With width 208, height 156 and 4 rows, each slot is 50 wide and bars can reach 100 high;
		// a value half the maximum gives a 25-wide, 50-high bar at x 16+i*50, ending at y 136.
		int w = (width - 8) / Math.max(1, rows.size()), h = height - 56;
		for (int i = 0; i < rows.size(); i++) {
			// When no value is above 0, max stays 0 and every bar has zero height.
			int bh = max > 0 ? (int) (h * NumberUtil.toDouble(values[i], 0) / max) : 0;
			int x = 4 + i * w + w / 4;
			g.setColor(Color.BLUE);
			g.fillRect(x, height - 20 - bh, w / 2, bh);
			g.setColor(Color.BLACK);
			// The label sits at height-6, below the bar bottom, and the value 4 pixels above the
			// bar top.
			g.drawString(String.valueOf(labels[i]), x, height - 6);
			g.drawString(String.valueOf(values[i]), x, height - 24 - bh);
		}
	}
}
