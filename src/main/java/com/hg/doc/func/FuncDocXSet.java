/*
 * Returns the result of XDoc.getXSet for one XPath argument from the "$XDOC$" document. The path
 * is used as given, with no resolution against the current row.
 */
package com.hg.doc.func;

import com.ralritia.XDoc;
import com.hg.sql.FuncParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocXSet extends Function {
  public FuncDocXSet() {
    super();
    minParam = 1;
    maxParam = 1;
    defParams.add(new FuncParam("xpath", 12));
  }

  protected Object calculate(HashMap params) throws HgException {
    XDoc doc = (XDoc) conn.variables.get("$XDOC$");
    return doc.getXSet(MapUtil.getString(params, "xpath", ""));
  }
}
