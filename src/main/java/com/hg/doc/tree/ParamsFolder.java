/*
 * Tree folder listing the current document's parameter definitions, with one ExprNode child per
 * ParamDef. The list is re-read from the current pane's document each time children are built.
 */
package com.hg.doc.tree;

import com.ralritia.DocDesigner;
import com.ralritia.ParamDef;
import com.hg.util.HgException;

import java.util.ArrayList;

public class ParamsFolder
    extends TextNode {
  public ParamsFolder(DocDesigner doc) {
    super(doc, "参数");
  }

  public ArrayList buildChildren() throws HgException {
    ArrayList al = new ArrayList();
    ArrayList params = doc.getCurrentPane().getDocument().params;
    for (int i = 0; i < params.size(); i++) {
      ParamDef param = (ParamDef) params.get(i);
      al.add(new DocTreeNode(new ExprNode(doc, param)));
    }
    return al;
  }

}
