/*
 * Turns the selected tree entries into drag data. Each entry gives its label when name dragging is
 * selected, otherwise its formula, with the label as fallback when there is none. The texts are
 * joined with newlines. A drop into a rectangle offers the array of texts under the variable-tree
 * flavor together with the joined string; any other drop offers only the string.
 */
package com.hg.doc.tree;

import com.ralritia.DragUtil;
import com.hg.swing.FlavorTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

class NodeTransferHandler extends TransferHandler {
    private DocTreePanel node;

    public NodeTransferHandler(DocTreePanel node) {
        this.node = node;
    }

    protected Transferable createTransferable(JComponent c) {
        DocTree tree = (DocTree) c;

        TreePath[] paths = tree.getSelectionPaths();
        if (paths == null) {
            // With nothing selected no drag data is made.
            return null;
        }

        if (node.isDropInRectangle()) {
            String[] texts = new String[paths.length];
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < paths.length; i++) {
                // This local shadows the panel field of the same name.
                DocTreeNode node = (DocTreeNode) paths[i].getLastPathComponent();
                TextNode userObject = (TextNode) node.getUserObject();

                if (tree.panel.isNameDragSelected()) {
                    texts[i] = userObject.toString();
                } else {
                    texts[i] = userObject.getFormula();
                    if (texts[i] == null) {
                        texts[i] = userObject.toString();
                    }
                }

                if (i > 0) {
                    sb.append("\n");
                }
                sb.append(texts[i]);
            }

            // Flavors pair with data by position: two entries with texts a and b give the array
            // {a, b} for varTreeFlavor and a\nb for stringFlavor.
            return new FlavorTransferable(new Object[]{texts, sb.toString()}, 
                new DataFlavor[]{DragUtil.varTreeFlavor, DataFlavor.stringFlavor});
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < paths.length; i++) {
                DocTreeNode node = (DocTreeNode) paths[i].getLastPathComponent();
                TextNode userObject = (TextNode) node.getUserObject();

                String text;
                if (tree.panel.isNameDragSelected()) {
                    text = userObject.toString();
                } else {
                    text = userObject.getFormula();
                    if (text == null) {
                        text = userObject.toString();
                    }
                }
                if (i > 0) {
                    sb.append("\n");
                }
                sb.append(text);
            }

            // Plain drags carry only the newline-joined text.
            return new StringSelection(sb.toString());
        }
    }

    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }
}
