/*
 * Grouping node whose children are exactly the list it was given, so entries added to that list
 * later still appear.
 */
package com.hg.doc.tree;

import com.hg.util.HgException;

import java.util.ArrayList;

public class GroupNode extends TextNode {
    private ArrayList children;

    public GroupNode(String label, ArrayList children) {
        super(label);
        this.children = children;
    }

    public ArrayList buildChildren() throws HgException {
        return children;
    }
}
