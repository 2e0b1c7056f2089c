/*
 * Data list element that holds connection, SQL and row set settings and repeats its children once
 * per row when a document is generated. openRowSet fetches rows through the document and caches
 * them until a refresh is requested. generate builds one block per row under a wrapper block and
 * lays the blocks out by flow, and evaluate answers field lookups from the row being generated at
 * that moment.
 */
package com.ralritia;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 数据列表:url为连接名称或JDBC连接串,为空时sql作为脚本执行
 */
public class DataSource extends BaseElement {
	public String url, driver, sql, keyName, valueName, filter;
	/** 向导选定的文档数据集名称,有该数据集时代替url和sql */
	public String rowset;
	private RowSet rows;
	/** 生成时的当前行 */
	private Row current;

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
		rowset = "";
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		url = MapUtil.getString(m, "url", url);
		driver = MapUtil.getString(m, "driver", driver);
		sql = MapUtil.getString(m, "sql", sql);
		keyName = MapUtil.getString(m, "keyName", keyName);
		valueName = MapUtil.getString(m, "valueName", valueName);
		filter = MapUtil.getString(m, "filter", filter);
		rowset = MapUtil.getString(m, "rowset", rowset);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("url", url);
		m.put("driver", driver);
		m.put("sql", sql);
		m.put("keyName", keyName);
		m.put("valueName", valueName);
		m.put("filter", filter);
		m.put("rowset", rowset);
		m.putAll(attributes);
		return m;
	}

	public RowSet openRowSet(DbConnection conn, boolean refresh) throws HgException {
		// The cached row set is reused unless refresh is true; loadRowSet always refreshes.
		if (refresh || rows == null)
			rows = document.getRowSet(conn, rowset, url, sql, refresh);
		return rows;
	}

	public RowSet loadRowSet(DbConnection conn) throws HgException {
		return openRowSet(conn, true);
	}

	/**
	 * 每行数据生成一个子块,按flow排列(0纵向,1横向,2绝对坐标);生成时子元素以V('名称','字段')或$名称.字段
	 * 取当前行的值,XML数据的行($XPATH)为相对XPath的当前节点。有标题页时当前行及其序号压入连接变量headParaRows、headParaInxs,供HS、HT、HI使用
	 */
	public DocElement generate(DbConnection conn) throws HgException {
		// 有标题页时先原样复制,标题收集后由expandRepeats生成
		if (XmlUtils.getCurrentDoc(conn).runHead && !conn.variables.containsKey(XmlUtils.HEAD_PARAS_KEY))
			return DocElement.copyTree(XmlUtils.getResultDoc(conn), this);
		// 当前行记在模板文档中同名的元素上,V()等按名称在模板文档中查找;行由该元素按模板的连接取得
		XDoc doc = XmlUtils.getCurrentDoc(conn);
		DataSource state = doc.getElement(id) instanceof DataSource ? (DataSource) doc.getElement(id) : this;
		RowSet rs = state.openRowSet(conn, true);
		Block block = new Block(XmlUtils.getResultDoc(conn), getAttMap());
		applyParams(conn, block);
		ArrayList heads = (ArrayList) conn.variables.get(XmlUtils.HEAD_PARA_ROWS_KEY);
		ArrayList inxs = (ArrayList) conn.variables.get(XmlUtils.HEAD_PARA_INXS_KEY);
		int offset = 0;
		// Rows are numbered from 1, and that number is stored in currentBatch while the row's
		// children are generated. Each row block gets the id of this element plus "_1", "_2" and
		// so on.
		for (int i = 1; rs != null && i <= rs.size(); i++) {
			state.currentBatch = i;
			state.current = rs.get(i - 1);
			if (heads != null) {
				heads.add(state.current);
				inxs.add(new Integer(i));
			}
			String xpath = state.current.getString("$XPATH", null);
			if (xpath != null)
				doc.xpathStack.add(xpath);
			Block ele = new Block(XmlUtils.getResultDoc(conn), getAttMap());
			ele.id = id + "_" + i;
			// The finally block pops the XPath and header entries pushed for this row even when
			// generating the children fails, so the stacks stay balanced for the rows and elements
			// that follow.
			try {
				applyParams(conn, ele);
				appendChildren(conn, ele);
			} finally {
				if (xpath != null)
					doc.xpathStack.remove(doc.xpathStack.size() - 1);
				if (heads != null) {
					heads.remove(heads.size() - 1);
					inxs.remove(inxs.size() - 1);
				}
			}
			ele.autoSize();
			// Flow 0 stacks row blocks downwards and flow 1 places them side by side, each after
			// the size of the previous one: with heights 20 and 30, flow 0 puts the rows at y 0
			// and 20. Any other flow keeps the coordinates copied from the attributes.
			if (flow == 0) {
				ele.x = 0;
				ele.y = offset;
				offset += ele.height;
			} else if (flow == 1) {
				ele.x = offset;
				ele.y = 0;
				offset += ele.width;
			}
			block.children.add(ele);
		}
		state.current = null;
		block.autoSize();
		return block;
	}

	/**
	 * 当前行中的字段值,不是字段时为序号等特殊值
	 */
	public Object evaluate(DbConnection conn, String expr) {
		// A row value is used when there is a current row and the expression is empty, starts with
		// "." or names a field of that row. Otherwise, and always outside generation, the base
		// evaluation answers. A failed row read gives null.
		if (current != null && (expr.length() == 0 || expr.startsWith(".") || current.getField(expr) != null)) {
			try {
				return getRowValue(current, expr);
			} catch (HgException e) {
				return null;
			}
		}
		return super.evaluate(conn, expr);
	}
}
