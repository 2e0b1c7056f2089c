/*
 * Statement whose queries are answered by its connection: executeQuery hands the SQL text to the
 * connection's query method and returns that ResultSet.
 */
package com.ralritia;

import com.hg.jdbc.BaseStatement;

import java.sql.ResultSet;
import java.sql.SQLException;

class QueryStatement extends BaseStatement
{

    public QueryStatement(QueryConnection connection)
    {
        super(connection);
    }

    public ResultSet executeQuery(String s)
        throws SQLException
    {
        return connection.query(s);
    }
}
