/*
 * Translates a key through the "$XDOC$" document, passing along the calling connection. A missing
 * key is sent as an empty string.
 */
package com.hg.doc.func;

import com.ralritia.XDoc;
import com.hg.sql.FuncParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocTrans extends Function {

  public FuncDocTrans() {
    super();
    minParam = 1;
    maxParam = 1;
    defParams.add(new FuncParam("key", 12));
  }

  protected Object calculate(HashMap params) throws HgException {
    XDoc doc = (XDoc)conn.variables.get("$XDOC$");
    String key = MapUtil.getString(params, "key", "");
    return doc.translate(conn, key);
  }
}
