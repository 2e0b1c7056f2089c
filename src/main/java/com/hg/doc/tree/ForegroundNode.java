/*
 * Lists each shape on the foreground layer of the designer's current page as an ElementNode, in
 * layer order; inline elements are not included.
 */
package com.hg.doc.tree;

import com.ralritia.DocDesigner;
import com.ralritia.DocPane;
import com.ralritia.ElementPanel;
import com.hg.util.HgException;

import java.util.ArrayList;

public class ForegroundNode extends TextNode {
    public ForegroundNode(DocDesigner doc) {
        super(doc, "前景");
    }

    public ArrayList buildChildren() throws HgException {
        ArrayList rc = new ArrayList();
        DocPane docPane = doc.getCurrentPane();
        for (int i = 0; i < docPane.foreground.shapes.size(); i++) {
            ElementPanel ep = (ElementPanel) docPane.foreground.shapes.get(i);
            rc.add(new DocTreeNode(new ElementNode(doc, ep)));
        }
        return rc;
    }
}
