/*
 * Resolves $ variables in order: connection variables, then document parameters, then parameters
 * with a p. prefix stripped, then an element value split at the first dot; a null connection
 * yields null.
 */
package com.ralritia;

import com.hg.sql.DbConnection;
import com.hg.sql.VariableStore;

/**
 * 表达式中$变量的取值:连接变量,其次为当前文档的参数($p.参数名同);$名称.值为文档元素的值(如数据列表当前行的字段)
 */
public class DocSqlHandler implements VariableStore {
	public Object getValue(DbConnection conn, String name) {
		if (conn == null)
			return null;
		Object o = conn.variables.get(name);
		XDoc doc = XmlUtils.getCurrentDoc(conn);
		if (o == null && doc != null)
			o = doc.paramVals.get(name);
		if (o == null && doc != null && name.startsWith("p."))
			o = doc.paramVals.get(name.substring(2));
		if (o == null && doc != null && name.indexOf('.') > 0)
			o = doc.getObjVal(conn, name.substring(0, name.indexOf('.')), name.substring(name.indexOf('.') + 1), null);
		return o;
	}
}
