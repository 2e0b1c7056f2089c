/*
 * Returns the name of the node at an XPath in the "$XDOC$" document. The path is resolved against
 * the current row the same way FuncDocXVal does it.
 */
package com.hg.doc.func;

import com.ralritia.XDoc;
import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocXName extends FuncDocXVal {
  public FuncDocXName() {
    super();
    // Keeps the inherited parameter list but allows only the first entry, "xpath", and makes it
    // optional.
    minParam = 0;
    maxParam = 1;
  }

  protected Object calculate(HashMap params) throws HgException {
    XDoc doc = (XDoc) conn.variables.get("$XDOC$");
    String xpath = MapUtil.getString(params, "xpath", "");
    if (xpath.length() == 0) {
      xpath = getRowXPath();
    }
    else if (xpath.startsWith(".")) {
      xpath = getRowXPath() + xpath.substring(1);
    }
    return doc.getXName(xpath);
  }
}
