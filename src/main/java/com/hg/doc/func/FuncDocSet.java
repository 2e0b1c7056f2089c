/*
 * Returns a row set for a named object from the "$XDOC$" document. The optional "qry" flag, false
 * when omitted, is passed to XDoc.getRowSet together with the calling connection.
 */
package com.hg.doc.func;

import com.ralritia.XDoc;
import com.hg.sql.FuncParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocSet extends Function{
  public FuncDocSet() {
    super();
    minParam = 1;
    maxParam = 2;
    defParams.add(new FuncParam("obj", 12));
    defParams.add(new FuncParam("qry", 12));
  }

  protected Object calculate(HashMap params) throws HgException {
    XDoc doc = (XDoc) conn.variables.get("$XDOC$");
    return doc.getRowSet(conn,
        MapUtil.getString(params, "obj", ""),
        MapUtil.getBoolean(params, "qry", false));
  }
}
