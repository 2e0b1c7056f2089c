/*
 * Models one table cell: a block that stores its row, column and spans through the attribute map
 * and links to the cell whose span covers it. The single-argument constructors wrap an existing
 * control or block as the cell's only child. toBlock turns the cell back into a plain block
 * holding the same children.
 */
package com.ralritia;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 表格单元
 */
public class TableCell2 extends Block {
	public int row, col, colSpan, rowSpan;
	/** 被合并时为合并后的单元 */
	public TableCell2 mergeOwner;
	/** 向导建立单元列表时的连接名称和SQL */
	public String connName, sql;

	public TableCell2(XDoc doc) {
		super(doc);
	}

	public TableCell2(XDoc doc, HashMap m) {
		super(doc, m);
	}

	/**
	 * 放置一个输入元素的单元
	 */
	public TableCell2(ControlElement c) {
		this(c.document);
		children.add(c);
	}

	/**
	 * 放置一个块的单元
	 */
	public TableCell2(Block b) {
		this(b.document);
		children.add(b);
	}

	/**
	 * 有单元的属性和子元素的普通块
	 */
	public Block toBlock() {
		Block b = new Block(document, getAttMap());
		// The child objects are added to the new block as they are, so the cell and the block hold
		// the same elements.
		b.children.addAll(children);
		return b;
	}

	protected DocElement createCopy(XDoc doc) {
		return new TableCell2(doc, getAttMap());
	}

	public Object clone() {
		return new TableCell2(document, getAttMap());
	}

	protected void init() {
		super.init();
		label = "cell";
		// Spans start at 1 so that a new cell covers exactly its own slot.
		colSpan = 1;
		rowSpan = 1;
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		row = MapUtil.getInt(m, "row", row);
		col = MapUtil.getInt(m, "col", col);
		colSpan = MapUtil.getInt(m, "colSpan", colSpan);
		rowSpan = MapUtil.getInt(m, "rowSpan", rowSpan);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("row", String.valueOf(row));
		m.put("col", String.valueOf(col));
		m.put("colSpan", String.valueOf(colSpan));
		m.put("rowSpan", String.valueOf(rowSpan));
		m.putAll(attributes);
		return m;
	}

	/**
	 * 单元中第一个数据列表的数据
	 */
	public RowSet getRowSet(DbConnection conn) throws HgException {
		for (int i = 0; i < children.size(); i++) {
			// Only the first DataSource child is opened; the result is null when the cell has
			// none.
			if (children.get(i) instanceof DataSource)
				return ((DataSource) children.get(i)).openRowSet(conn, false);
		}
		return null;
	}
}
