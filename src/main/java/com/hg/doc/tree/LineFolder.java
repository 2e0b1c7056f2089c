/*
 * Tree folder for one table line, labelled with the one-based line number (line + 1). Its children
 * are QueryNodes, one per cell in lines, in array order.
 */
package com.hg.doc.tree;

import com.ralritia.DocDesigner;
import com.ralritia.TableCell2;
import com.hg.util.HgException;

import java.util.ArrayList;

public class LineFolder extends TextNode {

  public TableCell2[] lines;

  public LineFolder(DocDesigner doc, int line, TableCell2[] lines) {
    super(doc, new StringBuffer("第").append(line + 1).append("行").toString());
    this.lines = lines;
  }

  public ArrayList buildChildren() throws HgException {
    ArrayList al = new ArrayList();
    for (int i = 0; i < lines.length; i++) {
      al.add(new DocTreeNode(new QueryNode(doc, lines[i])));
    }
    return al;
  }
}
