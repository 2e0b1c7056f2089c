/*
 * Returns a one-column RowSet named NAME with one row per print service name found on this
 * machine.
 */
package com.hg.doc.func;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.func.Function;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * 可用的打印机名称(NAME),如作为_pnt参数的选项
 */
public class FuncPrinter extends Function {
  protected Object calculate(HashMap params) throws HgException {
    ArrayList fields = new ArrayList();
    fields.add(new Field("NAME"));
    RowSet rs = new RowSet(fields);
    // Null flavor and attributes ask for every service; when none are installed the RowSet has no
    // rows.
    PrintService[] ps = PrintServiceLookup.lookupPrintServices(null, null);
    for (int i = 0; i < ps.length; i++) {
      rs.add().set(0, ps[i].getName());
    }
    return rs;
  }
}
