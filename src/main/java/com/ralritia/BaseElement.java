package com.ralritia;

import com.hg.sql.DbConnection;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 生成内容的块(循环、数据列表),生成的子块按flow排列:0纵向,1横向,2绝对坐标;
 * positionType为3时生成的内容直接并入上级
 */
public class BaseElement extends Block {
	public int flow, positionType;
	public int currentBatch, tempWidth, tempHeight;

	public BaseElement(XDoc doc) {
		super(doc);
	}

	public BaseElement(XDoc doc, HashMap m) {
		super(doc, m);
	}

	protected DocElement createCopy(XDoc doc) {
		return new BaseElement(doc, getAttMap());
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		flow = MapUtil.getInt(m, "flow", flow);
		positionType = MapUtil.getInt(m, "positionType", positionType);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("flow", String.valueOf(flow));
		m.put("positionType", String.valueOf(positionType));
		m.putAll(attributes);
		return m;
	}

	public Object evaluate(DbConnection conn, String expr) {
		return getSpecialValue(expr);
	}

	/**
	 * i为当前的循环序号
	 */
	protected Object getSpecialValue(String expr) {
		if (expr.equals("i"))
			return new Long(currentBatch);
		return null;
	}
}
