/*
 * Wraps one document element as an outline tree entry, labelled with the element's trimmed value,
 * and builds one wrapped child entry per child element when asked.
 */
package com.hg.doc.outline;

import com.ralritia.DocElement2;

import java.util.ArrayList;

public class DocNode extends OutlineNode {
    public DocElement2 doc;

    public DocNode(DocElement2 doc) {
        this.doc = doc;
        label = doc.value.toString().trim();
        leaf = doc.children.size() == 0;
    }

    public ArrayList buildChildren() {
        ArrayList a = new ArrayList();
        for (int i = 0; i < doc.children.size(); i++) {
            OutlineTreeNode n = new OutlineTreeNode(new DocNode((DocElement2) doc.children.get(i)));
            a.add(n);
        }
        return a;
    }
}
