/*
 * Adapts the document's connection lookup to ConnectionFactory. Each request for a key goes to
 * doc.getConn with the fixed source connection, and the result is unwrapped to a plain JDBC
 * Connection.
 */
package com.ralritia;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.vdb.ConnectionFactory;

import java.sql.Connection;

public class ConnectionProvider extends ConnectionFactory {
	
	private XDoc doc; 
	private DbConnection source;
	
	public ConnectionProvider(DbConnection source, XDoc doc) {
		this.doc = doc;
		this.source = source;
	}
	
	public Connection getConnection(String internalKey) throws HgException {
		return doc.getConn(source, internalKey).getConnection();
	}
	
}
