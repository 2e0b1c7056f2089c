/*
 * Resolves an attribute of a named object in the current document. The document comes from the
 * connection variable "$XDOC$", and the object name, attribute name and default are passed to it.
 */
package com.hg.doc.func;

import com.ralritia.XDoc;
import com.hg.sql.FuncParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocAtt extends Function {
  public FuncDocAtt() {
    super();
    minParam = 1;
    maxParam = 3;
    defParams.add(new FuncParam("obj", 12));
    defParams.add(new FuncParam("att", 12));
    defParams.add(new FuncParam("def", 12));
  }

  protected Object calculate(HashMap params) throws HgException {
    XDoc doc = (XDoc) conn.variables.get("$XDOC$");
    // Only "obj" is required. An omitted attribute name falls back to "text", and an omitted
    // default becomes an empty string.
    return doc.getObjAtt(MapUtil.getString(params, "obj", ""),
        MapUtil.getString(params, "att", "text"),
        MapUtil.getString(params, "def", ""));
  }
}
