package com.hg.doc.tree;

import com.ralritia.DocDesigner;
import com.ralritia.DocPane;
import com.ralritia.ElementPanel;
import com.hg.util.HgException;

import java.util.ArrayList;

public class BackgroundFolder
    extends TextNode {
  public BackgroundFolder(DocDesigner doc) {
    super(doc, "背景");
  }

  /**
   * One element node per shape of the current pane's background element, in its shape order.
   */
  public ArrayList buildChildren() throws HgException {
    ArrayList al = new ArrayList();
    DocPane pane = doc.getCurrentPane();
    for (int i = 0; i < pane.paneElement.shapes.size(); i++) {
      ElementPanel panel = (ElementPanel) pane.paneElement.shapes.get(i);
      al.add(new DocTreeNode(new ElementNode(doc, panel)));
    }
    return al;
  }
}
