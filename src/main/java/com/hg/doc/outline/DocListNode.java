/*
 * Root of the document outline: holds the top-level DocElement2 entries under a fixed label and
 * turns each into a tree node wrapping a DocNode, which recurses further.
 */
package com.hg.doc.outline;

import com.ralritia.DocElement2;

import java.util.ArrayList;

public class DocListNode extends OutlineNode {
    public ArrayList items;

    public DocListNode(ArrayList docs) {
        label = "大纲";
        this.items = docs;
    }

    public ArrayList buildChildren() {
        ArrayList a = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            OutlineTreeNode n = new OutlineTreeNode(new DocNode((DocElement2) items.get(i)));
            a.add(n);
        }
        return a;
    }
}
