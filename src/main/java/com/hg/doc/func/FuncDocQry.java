/*
 * Runs a SQL query and returns the result as a row set, XML or text. The "conn" argument names a
 * sub-connection, which is resolved through the "$XDOC$" document. When that lookup yields null,
 * the query runs on the calling connection instead.
 */
package com.hg.doc.func;

import com.hg.data.RowSet;
import com.ralritia.DocConnection;
import com.ralritia.XDoc;
import com.hg.sql.FuncParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.RowSetFormatter;

import java.util.HashMap;

public class FuncDocQry extends Function {
  public FuncDocQry() {
    super();
    minParam = 2;
    maxParam = 3;
    defParams.add(new FuncParam("conn", 12));
    defParams.add(new FuncParam("sql", 12));
    defParams.add(new FuncParam("format", 12));
  }

  protected Object calculate(HashMap params) throws HgException {
    XDoc doc = (XDoc) conn.variables.get("$XDOC$");
    DocConnection subConn = doc.getConn(conn, MapUtil.getString(params, "conn", ""));
    String sql = MapUtil.getString(params, "sql", "");
    String formats = MapUtil.getString(params, "format", "");
    RowSet rs = null;
    // Any exception from either query is swallowed and replaced by an empty row set, so callers
    // get an empty result instead of an error.
    try {
      if (subConn != null) {
        rs = subConn.query(sql);
      }
      else {
        rs = conn.queryRows(sql);
      }
    }
    catch (Exception ex) {
      rs = new RowSet();
    }
    // The format match ignores case. Any value other than "xml" or "txt", including an empty one,
    // returns the row set itself.
    if (formats.equalsIgnoreCase("xml")) {
      return RowSetFormatter.toXml(rs);
    }
    else if (formats.equalsIgnoreCase("txt")) {
      return RowSetFormatter.toText(rs);
    }
    else {
      return rs;
    }
  }
}
