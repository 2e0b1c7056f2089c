/*
 * Returns the TXT column (index 0) of the last row in "headParaRows", or an empty string when the
 * list is empty. It reads the same row as FuncDocHInx, which returns column 1.
 */
package com.hg.doc.func;

import com.hg.data.Row;
import com.hg.sql.func.Function;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class FuncDocHTxt extends Function{
  public FuncDocHTxt() {
    super();
    minParam = 0;
    maxParam = 0;
  }

  protected Object calculate(HashMap params) throws HgException {
    ArrayList headRows = (ArrayList)conn.variables.get("headParaRows");
    if (headRows.size() > 0) {
      Row headRow = (Row)headRows.get(headRows.size() - 1);
      return headRow.get(0);
    }
    return "";
  }
}
