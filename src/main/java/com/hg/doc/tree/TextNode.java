/*
 * Base user object for document tree nodes: the text is the display label, buildChildren returns
 * no children, and getFormula returns null, which the drag code treats as a cue to use the label.
 */
package com.hg.doc.tree;

import com.ralritia.DocDesigner;
import com.hg.swing.JdbcDataSource;
import com.hg.util.HgException;

import java.util.ArrayList;

public class TextNode {
    protected boolean leaf = false;
    protected DocDesigner doc;
    protected JdbcDataSource view;
    public String text = "";

    public TextNode() {
    }

    public TextNode(DocDesigner doc, String s) {
        this.doc = doc;
        this.text = s;
    }

    public TextNode(String label) {
        this.text = label;
    }

    public ArrayList buildChildren() throws HgException {
        return new ArrayList();
    }

    public boolean isLeaf() {
        return leaf;
    }

    public String toString() {
        return text;
    }

    public String getFormula() {
        return null;
    }

}
