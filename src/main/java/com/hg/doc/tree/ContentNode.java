/*
 * Lists the objects on the designer's current page. Free-standing shapes come first, then elements
 * placed inline in paragraphs, in paragraph order. Each one is wrapped as an ElementNode.
 */
package com.hg.doc.tree;

import com.ralritia.DocDesigner;
import com.ralritia.DocPane;
import com.ralritia.ElementPanel;
import com.ralritia.Paragraph3;
import com.hg.util.HgException;

import java.util.ArrayList;

public class ContentNode extends TextNode {
    public ContentNode(DocDesigner doc) {
        super(doc, "内容");
    }

    public ArrayList buildChildren() throws HgException {
        ArrayList rc = new ArrayList();

        DocPane docPane = doc.getCurrentPane();
        for (int i = 0; i < docPane.shapes.size(); i++) {
            ElementPanel ep = (ElementPanel) docPane.shapes.get(i);
            rc.add(new DocTreeNode(new ElementNode(doc, ep)));
        }
        for (int i = 0; i < docPane.blocks.size(); i++) {
            Paragraph3 p = (Paragraph3) docPane.blocks.get(i);
            // Only inline items that are ElementPanel instances are listed; text and other items
            // are skipped.
            for (int j = 0; j < p.items.size(); j++) {
                Object item = p.items.get(j);
                if (item instanceof ElementPanel) {
                    ElementPanel ep = (ElementPanel) item;
                    rc.add(new DocTreeNode(new ElementNode(doc, ep)));
                }
            }
        }

        return rc;
    }

}
