/*
 * Looks up a metadata value of the current document by name, reading the document from the
 * "$XDOC$" connection variable and passing an optional default.
 */
package com.hg.doc.func;

import com.ralritia.XDoc;
import com.hg.sql.FuncParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocMeta extends Function {
  public FuncDocMeta() {
    super();
    minParam = 1;
    maxParam = 2;
    defParams.add(new FuncParam("obj", 12));
    defParams.add(new FuncParam("def", 12));
  }

  protected Object calculate(HashMap params) throws HgException {
    XDoc doc = (XDoc) conn.variables.get("$XDOC$");
    // Omitted arguments become empty strings before the lookup.
    return doc.getMeta(MapUtil.getString(params, "obj", ""),
        MapUtil.getString(params, "def", ""));
  }
}
