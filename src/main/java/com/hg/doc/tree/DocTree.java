/*
 * A JTree over a NodeTreeModel of the designer's document, whose nodes load their children only
 * when first expanded. A single right click opens a popup with copy and refresh actions. A double
 * click on an element node makes its element the designer's active item. Dragging is enabled and
 * exported through a NodeTransferHandler bound to the owning DocTreePanel.
 */
package com.hg.doc.tree;

import com.ralritia.DocCanvas;
import com.ralritia.DocDesigner;
import com.hg.swing.Dialogs;
import com.hg.swing.Resource;
import com.hg.util.HgException;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class DocTree extends JTree {

  protected DocTreePanel panel;
  private DocDesigner doc;
  private JPopupMenu popupMenu;

  public DocTree(DocDesigner doc, DocTreePanel panel) {
    super(new NodeTreeModel(doc));
    setDragEnabled(true);
    setTransferHandler(new NodeTransferHandler(panel));
    this.doc = doc;
    this.panel = panel;
    addTreeWillExpandListener(new TreeWillExpandListener() {
      public void treeWillExpand(TreeExpansionEvent event) throws
          ExpandVetoException {
        TreePath path = event.getPath();
        DocTreeNode node = (DocTreeNode) path.getLastPathComponent();
        try {
          // Children are built just before the node opens, not when the model is created. A
          // failure only shows an error dialog and does not veto, so the node still expands.
          node.loadChildren();
        }
        catch (Exception ex) {
          Dialogs.showError(ex);
        }
      }

      public void treeWillCollapse(TreeExpansionEvent event) throws
          ExpandVetoException {}
    });
    popupMenu = new JPopupMenu();
    popupMenu.add(new CopyAction(this, "复制", Resource.getIcon("copy"), this));
    popupMenu.add(new RefreshAction(this, "刷新", Resource.getIcon("refresh"),
                                    this));
    addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent evt) {
        // A single left click is left to JTree's own selection handling. Only a single right click
        // opens the popup.
        if (evt.getClickCount() == 1) {
          switch (evt.getButton()) {
            case MouseEvent.BUTTON1:
              break;
            case MouseEvent.BUTTON3:
              showPopup(evt.getX(), evt.getY());
              break;
          }
        }
        else if (evt.getClickCount() == 2) {
          // Any button counts for a double click; it acts on the current selection, not on the row
          // under the pointer.
          activateSelected(evt);
        }
      }

      public void mousePressed(MouseEvent evt) {}

      public void mouseReleased(MouseEvent evt) {}

      public void mouseEntered(MouseEvent evt) {}

      public void mouseExited(MouseEvent evt) {}
    }
    );
  }

  /**
   * Does nothing without a selection or when the user object is not an ElementNode. Otherwise the
   * element becomes the active item, is marked selected and takes focus, and the previously active
   * selection is repainted afterwards.
   */
  protected void activateSelected(MouseEvent evt) {
    if (getSelectionPath() == null) {
      return;
    }
    DocTreeNode n = (DocTreeNode) getLastSelectedPathComponent();
    Object o = n.getUserObject();
    if (o instanceof ElementNode) {
      DocCanvas lastSelected = doc.getActiveSelection();
      doc.setActiveItem((DocCanvas)((ElementNode) o).element);
      ((ElementNode) o).element.selected = true;
      ((ElementNode) o).element.requestFocus();
      lastSelected.repaint();
    }
  }

  protected void refreshSelected() {
    try {
      TreePath path = getSelectionPath();
      DocTreeNode node = (DocTreeNode) path.getLastPathComponent();
      // Expects a selected path. An HgException only shows a dialog; updateUI runs either way so
      // the rebuilt nodes are redrawn.
      node.refresh();
    }
    catch (HgException ex) {
      Dialogs.showError(ex);
    }
    updateUI();
  }

  protected void showPopup(int x, int y) {
    popupMenu.show(this, x, y);
  }

}
