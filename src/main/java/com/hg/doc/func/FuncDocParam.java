/*
 * Fetches a named parameter from the "$XDOC$" document, passing a default and the calling
 * connection to XDoc.getParam.
 */
package com.hg.doc.func;

import com.ralritia.XDoc;
import com.hg.sql.FuncParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocParam extends Function {
  public FuncDocParam() {
    super();
    minParam = 1;
    maxParam = 2;
    defParams.add(new FuncParam("obj", 12));
    defParams.add(new FuncParam("def", 12));
  }

  protected Object calculate(HashMap params) throws HgException {
    XDoc doc = (XDoc) conn.variables.get("$XDOC$");
    // Only "obj" is required; an omitted default becomes an empty string.
    return doc.getParam(MapUtil.getString(params, "obj", ""),
        MapUtil.getString(params, "def", ""),
        conn);
  }
}
