/*
 * Tree model whose root wraps a RootFolder for the designer; the root's children are loaded at
 * construction, and a loading failure is ignored.
 */
package com.hg.doc.tree;

import com.ralritia.DocDesigner;
import com.hg.util.HgException;

import javax.swing.tree.DefaultTreeModel;

public class NodeTreeModel extends DefaultTreeModel {

    public NodeTreeModel(DocDesigner doc) {
        super(new DocTreeNode(new RootFolder(doc)));

        DocTreeNode root = (DocTreeNode) getRoot();
        // Load the root:
        try {
            root.loadChildren();
        } catch (HgException e) {
        }
    }

}
