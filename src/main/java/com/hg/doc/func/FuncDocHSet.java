/*
 * Builds a two-column row set (TXT, INX) from heading paragraphs held in connection variables.
 * When "headParaInxs" holds indexes, DocElement2.select first narrows the paragraphs to the
 * children at that position, and each INX value gets those indexes as a comma-joined prefix. With
 * no indexes, the rows list the top-level "headParas". Without "headParas", the row set is
 * returned empty.
 */
package com.hg.doc.func;

import com.ralritia.DocElement2;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.func.Function;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class FuncDocHSet extends Function {
  public FuncDocHSet() {
    super();
    minParam = 0;
    maxParam = 0;
  }

  protected Object calculate(HashMap params) throws HgException {
    ArrayList fields = new ArrayList();
    fields.add(new Field("TXT"));
    fields.add(new Field("INX"));
    RowSet rs = new RowSet(fields);

    ArrayList headParas = (ArrayList)conn.variables.get("headParas");
    if (headParas != null) {
      ArrayList paraIndexes = (ArrayList)conn.variables.get("headParaInxs");
      // Example: indexes 2 and 3 give the prefix "2,3,", so three children produce INX values
      // "2,3,1", "2,3,2" and "2,3,3". With no indexes, INX is just "1", "2", and so on.
      StringBuffer indexPrefix = new StringBuffer();
      int indexes[] = new int[paraIndexes.size()];
      if (indexes.length > 0) {
        for (int i = 0; i < paraIndexes.size(); i++) {
          indexes[i] = ( (Integer) paraIndexes.get(i)).intValue();
          if (i > 0) {
            indexPrefix.append(",");
          }
          indexPrefix.append(paraIndexes.get(i));
        }
        if (indexPrefix.length() > 0) {
          indexPrefix.append(",");
        }
        headParas = DocElement2.select(headParas, indexes).children;
      }
      for (int i = 0; i < headParas.size(); i++) {
        Row r = rs.add();
        r.set(0, ((DocElement2)headParas.get(i)).value.toString().trim());
        // Row numbers are one-based, hence i + 1.
        r.set(1, indexPrefix.toString() + (i + 1));
      }
    }

    return rs;
  }
}
