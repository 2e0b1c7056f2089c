package com.ralritia;

import com.hg.sql.DbConnection;
import com.hg.sql.VariableStore;

/**
 * 表达式中$变量的取值:连接缓存中的值,其次为当前文档的参数
 */
public class DocSqlHandler implements VariableStore {
	public Object getValue(DbConnection conn, String name) {
		if (conn == null)
			return null;
		Object o = conn.pendingCache.get(name);
		XDoc doc = XmlUtils.getCurrentDoc(conn);
		if (o == null && doc != null)
			o = doc.paramVals.get(name);
		return o;
	}
}
