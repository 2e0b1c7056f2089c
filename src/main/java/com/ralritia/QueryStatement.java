/*
 * Statement whose executeQuery hands the SQL straight to the inherited conn and returns that
 * ResultSet.
 */
package com.ralritia;

import com.hg.jdbc.NetConnection;
import com.hg.jdbc.NetStatement;

import java.sql.ResultSet;
import java.sql.SQLException;

class QueryStatement extends NetStatement
{

    public QueryStatement(NetConnection connection)
    {
        super(connection);
    }

    public ResultSet executeQuery(String s)
        throws SQLException
    {
        return conn.executeQuery(s);
    }
}
