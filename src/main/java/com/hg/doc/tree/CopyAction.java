/*
 * Popup-menu action that copies from the document tree. It fires Swing's shared TransferHandler
 * copy action with the tree as the event source, so the tree's own transfer handler supplies the
 * data.
 */
package com.hg.doc.tree;

import com.hg.swing.NamedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.TransferHandler;

final class CopyAction
    extends NamedAction {
  final DocTree tree;

  CopyAction(DocTree tree, String name, ImageIcon icon, Object owner) {
    super(name, icon, owner);
    this.tree = tree;
  }

  public void actionPerformed(ActionEvent e) {
    TransferHandler.getCopyAction().actionPerformed(new ActionEvent(tree,
        ActionEvent.ACTION_PERFORMED,
        (String) TransferHandler.getCopyAction().getValue(Action.NAME)));
  }

}
