/*
 * Holds the outcome of a server request: a success flag, a message, a stack trace and named result
 * items. It converts all of this to and from XML. encode writes a response element with a success
 * attribute, message, stackTrace and one param per item, with a nested resultset for RowSet
 * values. The String constructor parses the same layout back. Cells carry their field's numeric
 * type and a null marker, so readRowSet can restore Long, Double or String values.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 服务器对请求的响应：是否成功、错误信息和结果项(字符串或RowSet)，以XML传送
 */
public class Response {
	public boolean success = false;
	public String message = "";
	public String stackTrace = "";
	/**
	 * Item values are Strings or RowSets; put accepts any object, and encode writes any value that
	 * is not a RowSet through toString.
	 */
	private HashMap params = new HashMap();

	public Response() {
	}

	public Response(String data) throws HgException {
		try {
			Element root = DocumentHelper.parseText(data).getRootElement();
			success = "true".equals(root.attributeValue("success"));
			message = root.elementText("message");
			stackTrace = root.elementText("stackTrace");
			for (Iterator it = root.elementIterator("param"); it.hasNext();) {
				Element e = (Element) it.next();
				Element rs = e.element("resultset");
				// A param with a resultset child becomes a RowSet; any other param keeps its text
				// as a String.
				params.put(e.attributeValue("name"), rs == null ? (Object) e.getText() : readRowSet(rs));
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public void put(String name, Object value) {
		params.put(name, value);
	}

	public void setParam(String name, String value) {
		params.put(name, value);
	}

	public String getString(String name) {
		return (String) params.get(name);
	}

	public int getInt(String name) {
		return Integer.parseInt(getString(name));
	}

	/**
	 * 结果项，RowSet的类型为9001；没有该项时为null
	 */
	public QueryResult getResult(String name) {
		Object value = params.get(name);
		// 9001 is the type code this class reports for a RowSet item; every other value is
		// reported as VARCHAR.
		return value == null ? null : new QueryResult(name, value instanceof RowSet ? 9001 : java.sql.Types.VARCHAR, value);
	}

	public RowSet getRowSet(String name) {
		return (RowSet) params.get(name);
	}

	public String encode() {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("response");
		root.addAttribute("success", String.valueOf(success));
		root.addElement("message").setText(message == null ? "" : message);
		root.addElement("stackTrace").setText(stackTrace == null ? "" : stackTrace);
		// Params come out in HashMap iteration order, not in the order they were put.
		for (Iterator it = params.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			Object value = params.get(name);
			Element e = root.addElement("param").addAttribute("name", name);
			if (value instanceof RowSet) {
				writeRowSet(e.addElement("resultset"), (RowSet) value);
			} else if (value != null) {
				e.setText(value.toString());
			}
		}
		return doc.asXML();
	}

	private static void writeRowSet(Element e, RowSet rs) {
		Element fields = e.addElement("fields");
		for (int i = 0; i < rs.fieldSize(); i++) {
			Field f = rs.fieldAt(i);
			// The type attribute is the field's numeric type code, which readRowSet reads back
			// with Integer.parseInt.
			fields.addElement("field").addAttribute("name", f.name).addAttribute("type", String.valueOf(f.type));
		}
		Element rows = e.addElement("rows");
		for (int r = 0; r < rs.size(); r++) {
			Element row = rows.addElement("row");
			for (int i = 0; i < rs.fieldSize(); i++) {
				Object v = rs.get(r).get(i);
				Element c = row.addElement("c");
				if (v == null) {
					// Nulls are marked by an attribute, so they stay distinct from empty text when
					// read back.
					c.addAttribute("null", "true");
				} else {
					c.setText(v.toString());
				}
			}
		}
	}

	private static RowSet readRowSet(Element e) {
		ArrayList fields = new ArrayList();
		for (Iterator it = e.element("fields").elementIterator(); it.hasNext();) {
			Element f = (Element) it.next();
			fields.add(new Field(f.attributeValue("name"), Integer.parseInt(f.attributeValue("type"))));
		}
		RowSet rs = new RowSet(fields);
		for (Iterator it = e.element("rows").elementIterator(); it.hasNext();) {
			// Cells are matched to fields by position, so their order must follow the fields list.
			List cs = ((Element) it.next()).elements();
			Row row = rs.add();
			for (int i = 0; i < cs.size(); i++) {
				Element c = (Element) cs.get(i);
				row.set(i, c.attribute("null") != null ? null : readCell(((Field) fields.get(i)).type, c.getText()));
			}
		}
		return rs;
	}

	private static Object readCell(int type, String text) {
		switch (type) {
		case java.sql.Types.TINYINT:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.BIGINT:
			// For example, an INTEGER cell with text 42 becomes the Long 42 and a DOUBLE cell 1.5
			// becomes the Double 1.5; NUMERIC, DECIMAL and all other types stay text.
			return Long.valueOf(text);
		case java.sql.Types.REAL:
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
			return Double.valueOf(text);
		default:
			return text;
		}
	}
}
