/*
 * Returns a value for a named object from the "$XDOC$" document through getObjVal, passing the
 * calling connection.
 */
package com.hg.doc.func;

import com.ralritia.XDoc;
import com.hg.sql.FuncParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocVal
    extends Function {
  public FuncDocVal() {
    super();
    minParam = 1;
    maxParam = 3;
    defParams.add(new FuncParam("obj", 12));
    defParams.add(new FuncParam("val", 12));
    defParams.add(new FuncParam("def", 12));
  }

  protected Object calculate(HashMap params) throws HgException {
    XDoc doc = (XDoc) conn.variables.get("$XDOC$");
    // "obj" is required; "val" and "def" become empty strings when omitted.
    return doc.getObjVal(conn,
                         MapUtil.getString(params, "obj", ""),
                         MapUtil.getString(params, "val", ""),
                         MapUtil.getString(params, "def", ""));
  }
}
