/*
 * Popup-menu action that asks the tree to refresh its selected node through
 * DocTree.refreshSelected.
 */
package com.hg.doc.tree;

import com.hg.swing.NamedAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class RefreshAction
    extends NamedAction {
  final DocTree tree;

  RefreshAction(DocTree tree, String name, ImageIcon icon, Object owner) {
    super(name, icon, owner);
    this.tree = tree;
  }

  public void actionPerformed(ActionEvent e) {
    tree.refreshSelected();
  }

}
