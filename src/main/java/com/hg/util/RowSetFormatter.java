package com.hg.util;

import com.hg.data.RowSet;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 行集转为文本或XML
 */
public class RowSetFormatter {
	/**
	 * 每行一行文本，单元格之间为制表符，null为空串
	 */
	public static String toText(RowSet rs) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rs.size(); i++) {
			if (i > 0) {
				sb.append("\n");
			}
			for (int j = 0; j < rs.fieldSize(); j++) {
				if (j > 0) {
					sb.append("\t");
				}
				sb.append(NumberUtil.toStr(rs.getCellValue(i, j)));
			}
		}
		return sb.toString();
	}

	/**
	 * &lt;rowset&gt;&lt;row&gt;&lt;字段名&gt;值&lt;/字段名&gt;...&lt;/row&gt;...&lt;/rowset&gt;，null为空元素；
	 * 字段名不能作为元素名时出错
	 */
	public static String toXml(RowSet rs) throws HgException {
		Element root = DocumentHelper.createElement("rowset");
		try {
			for (int i = 0; i < rs.size(); i++) {
				Element row = root.addElement("row");
				for (int j = 0; j < rs.fieldSize(); j++) {
					row.addElement(rs.fieldAt(j).name).setText(NumberUtil.toStr(rs.getCellValue(i, j)));
				}
			}
		} catch (IllegalArgumentException e) {
			throw new HgException(e);
		}
		return root.asXML();
	}
}
