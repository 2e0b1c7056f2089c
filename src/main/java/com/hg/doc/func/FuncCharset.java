/*
 * Returns a one-column RowSet named NAME with one row for each charset name the running JVM
 * supports.
 */
package com.hg.doc.func;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.func.Function;
import com.hg.util.HgException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 可用的字符集名称(NAME),如作为_charset参数的选项
 */
public class FuncCharset extends Function {
  protected Object calculate(HashMap params) throws HgException {
    ArrayList fields = new ArrayList();
    fields.add(new Field("NAME"));
    RowSet rs = new RowSet(fields);
    // availableCharsets is sorted by canonical name, so the rows come out in that order.
    for (Iterator it = Charset.availableCharsets().keySet().iterator(); it.hasNext();) {
      rs.add().set(0, it.next());
    }
    return rs;
  }
}
