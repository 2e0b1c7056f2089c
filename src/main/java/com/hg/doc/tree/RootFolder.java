/*
 * Top folder of the document tree. Its children are the same five nodes in fixed order:
 * ParamsFolder, ContentNode, ForegroundNode, BackgroundFolder and ConstNode.
 */
package com.hg.doc.tree;

import com.ralritia.DocDesigner;
import com.hg.util.HgException;

import java.util.ArrayList;

public class RootFolder extends TextNode {

  public RootFolder(DocDesigner doc) {
    super(doc, "数据项");
  }

  public ArrayList buildChildren() throws HgException {
    ArrayList al = new ArrayList();
    al.add(new DocTreeNode(new ParamsFolder(doc)));
    al.add(new DocTreeNode(new ContentNode(doc)));
    al.add(new DocTreeNode(new ForegroundNode(doc)));
    al.add(new DocTreeNode(new BackgroundFolder(doc)));
    al.add(new DocTreeNode(new ConstNode()));

    return al;
  }
}
