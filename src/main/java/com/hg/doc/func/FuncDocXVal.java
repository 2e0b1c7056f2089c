package com.hg.doc.func;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.ralritia.XDoc;
import com.hg.sql.FuncParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocXVal
    extends Function {
  public FuncDocXVal() {
    super();
    minParam = 0;
    maxParam = 3;
    defParams.add(new FuncParam("xpath", 12));
    defParams.add(new FuncParam("def", 12));
    defParams.add(new FuncParam("xml", 16));
  }

  /**
   * Reads the $XPATH column of the current data row. Template expressions carry no data: the row
   * is then the document's current XML row, and with none the result is an empty string.
   */
  protected String getRowXPath() throws HgException {
    String key = "";
    if (this.data != null) {
      Row r;
      // data style 2 holds a row set; otherwise the data is a single row
      if (this.dataStyle == 2) {
        r = ( (RowSet) this.data).get(this.rowIndex);
      }
      else {
        r = (Row) this.data;
      }
      key = r.getString("$XPATH", "");
    }
    else {
      XDoc doc = (XDoc) conn.variables.get("$XDOC$");
      if (doc != null && doc.xpathStack.size() > 0) {
        key = (String) doc.xpathStack.get(doc.xpathStack.size() - 1);
      }
    }
    return key;
  }

  protected Object calculate(HashMap params) throws HgException {
    XDoc doc = (XDoc) conn.variables.get("$XDOC$");
    String xpath = MapUtil.getString(params, "xpath", "");
    // An empty xpath means the row's own path, and a leading "." is replaced by it. Example: row
    // path "/a/b" and "./c" give "/a/b/c".
    if (xpath.length() == 0) {
      xpath = getRowXPath();
    }
    else if (xpath.startsWith(".")) {
      xpath = getRowXPath() + xpath.substring(1);
    }
    // def defaults to an empty string and xml to false.
    return doc.getXVal(xpath,
                       MapUtil.getString(params, "def", ""),
                       MapUtil.getBoolean(params, "xml", false));
  }
}
