/*
 * Holds a DocTree in a scroll pane, a search bar above it and a drag-type toolbar below it. Search
 * walks the visible rows after the selection, expanding each one and matching text
 * case-insensitively, then wraps to the top. selectNodePath drives the tree along a list of
 * element panels, refreshing and loading each level before matching by name. The toolbar holds a
 * rectangle toggle and two mutually exclusive value/name toggles, which other code reads through
 * the boolean getters.
 */
package com.hg.doc.tree;

import com.ralritia.ContainerView;
import com.ralritia.DocDesigner;
import com.ralritia.ConfigStore;
import com.ralritia.ElementPanel;
import com.ralritia.NamedToolBar;
import com.ralritia.TableCell2;
import com.hg.swing.Dialogs;
import com.hg.swing.Resource;
import com.hg.swing.TextField;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.tree.TreePath;

public class DocTreePanel extends JPanel {

  private DocTree tree;
  private TextField searchField;
  /**
   * Index 0 is the value type and index 1 the name type; the ButtonGroup keeps exactly one of them
   * selected.
   */
  private JToggleButton dragTypeButtons[];
  private JToggleButton rectangleButton;

  /**
   * index picks a top-level folder under the root, and nodePath lists element panels matched level
   * by level by name. Any exception ends the walk without a message, leaving the tree as far as it
   * got.
   */
  public void selectNodePath(ArrayList nodePath, int index) {
    ArrayList pathList = new ArrayList();
    DocTreeNode root = (DocTreeNode) tree.getModel().getRoot();
    pathList.add(root);
    DocTreeNode n = (DocTreeNode) root.getChildAt(index);
    pathList.add(n);
    try {
      expandAlongList(n, nodePath, 0);
      tree.updateUI();
    }
    catch (Exception ex) {
    }
  }

  /**
   * Each level is refreshed and reloaded so the match uses current children, and only the first
   * child whose text equals the panel's name is taken. If no child matches, nothing is selected.
   * For example, with nodePath [P, C] where C is a ContainerView whose TableCell2 row is 2: the
   * child named P is matched, and the walk steps into its first child. If that child is a
   * GroupNode, it steps on into the group's child 2. It then looks for C there, and selects,
   * expands and scrolls to it.
   */
  private void expandAlongList(DocTreeNode n, ArrayList nodePath, int index) throws HgException {
    String name = ( (ElementPanel) nodePath.get(index)).getName();
    n.refresh();
    n.loadChildren();
    for (int i = 0; i < n.getChildCount(); i++) {
      DocTreeNode n2 = (DocTreeNode) n.getChildAt(i);
      if (!n2.toString().equals(name)) {
        continue;
      }
      index++;
      n2.refresh();
      n2.loadChildren();
      if (index < nodePath.size()) {
        DocTreeNode n3 = (DocTreeNode) n2.getChildAt(0);
        n3.refresh();
        n3.loadChildren();
        if (n3.getUserObject() instanceof GroupNode &&
            nodePath.get(index) instanceof ContainerView) {
          int x = ( (TableCell2) ( (ContainerView) nodePath.get(index)).model).row;
          n3 = (DocTreeNode) n3.getChildAt(x);
          n3.refresh();
          n3.loadChildren();
        }
        expandAlongList(n3, nodePath, index);
      }
      else {
        tree.setSelectionPath(new TreePath(n2.getPath()));
        tree.expandPath(tree.getSelectionPath());
        tree.scrollPathToVisible(tree.getSelectionPath());
      }
      break;
    }
  }

  public DocTreePanel(DocDesigner doc) {
    super();
    tree = new DocTree(doc, this);
    setLayout(new BorderLayout());
    JToolBar searchBar = new JToolBar();
    searchBar.setLayout(new BorderLayout());
    searchBar.setRollover(true);
    searchBar.setFloatable(false);
    searchBar.add(new JLabel("查找:"), BorderLayout.WEST);
    searchField = new TextField();
    searchField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Enter searches only with non-empty text, while the button always calls searchNode, which
        // prompts when the text is empty.
        if (searchField.getText().length() > 0) {
          searchNode();
        }
      }
    });
    searchBar.add(searchField, BorderLayout.CENTER);
    JButton searButton = new JButton(Resource.getIcon("query"));
    searButton.setToolTipText("查找结点...");
    searButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        searchNode();
      }
    });
    searchBar.add(searButton, BorderLayout.EAST);
    add(searchBar, BorderLayout.NORTH);
    add(new JScrollPane(tree), BorderLayout.CENTER);
    // Each pair is an icon key and a tooltip; the array order fixes the button indices that
    // isNameDragSelected relies on.
    String dragTypeNames[][] = {
        {
        "xval", "值"}
        , {
        "xname", "名称"}
        ,
    };
    NamedToolBar dragTypeBar = new NamedToolBar("拖拽类型");
    rectangleButton = new JToggleButton(Resource.getIcon("rectangle"),
                                        ConfigStore.getBoolean("varInRect", false));
    rectangleButton.setToolTipText("放入方框");
    dragTypeBar.add(rectangleButton);
    dragTypeBar.addSeparator();
    ButtonGroup dragTypeGroup = new ButtonGroup();
    dragTypeButtons = new JToggleButton[dragTypeNames.length];
    for (int i = 0; i < dragTypeNames.length; i++) {
      dragTypeButtons[i] = new JToggleButton(Resource.getIcon(dragTypeNames[i][0]));
      dragTypeButtons[i].setToolTipText(dragTypeNames[i][1]);
      dragTypeButtons[i].setSelected(i == 0);
      dragTypeGroup.add(dragTypeButtons[i]);
      dragTypeBar.add(dragTypeButtons[i]);
    }
    add(dragTypeBar, BorderLayout.SOUTH);
  }

  /**
   * Rebuilds the top-level folders for the current pane; their children load again on expand.
   */
  public void refresh() {
    try {
      ( (DocTreeNode) tree.getModel().getRoot()).refresh();
    }
    catch (HgException ex) {
      Dialogs.showError(ex);
    }
    tree.updateUI();
  }

  public boolean isInRectangle() {
    return rectangleButton.isSelected();
  }

  /**
   * With row 3 selected, rows 4 onward are scanned, then rows 0 to 3 inclusive, so the selected
   * row itself can match again. With no selection the scan starts at row 0 and does not wrap.
   */
  protected void searchNode() {
    if (searchField.getText().length() > 0) {
      String searchString = searchField.getText().toLowerCase();
      int currentRow = 0;
      if (tree.getSelectionRows() != null && tree.getSelectionRows().length > 0) {
        currentRow = tree.getSelectionRows()[0] + 1;
      }
      boolean firstSearch = (currentRow == 0);

      boolean matchFound = false;
      while (currentRow < tree.getRowCount()) {
        // Expanding before testing turns children into new rows, and getRowCount is read on every
        // pass, so the scan reaches nodes deeper than those visible at the start.
        tree.expandRow(currentRow);
        if (getPathText(tree.getPathForRow(currentRow)).
            toLowerCase().
            indexOf(searchString) >= 0) {
          tree.setSelectionRow(currentRow);
          tree.scrollRowToVisible(currentRow);
          matchFound = true;
          break;
        }
        currentRow++;
      }
      // wrap around and search from the top up to the selected row
      if (!matchFound && !firstSearch) {
        currentRow = 0;
        // The selection is still the one from before the search, since no match has changed it.
        while (currentRow <= tree.getSelectionRows()[0]) {
          tree.expandRow(currentRow);
          if (getPathText(tree.getPathForRow(currentRow)).
              toLowerCase().
              indexOf(searchString) >= 0) {
            tree.setSelectionRow(currentRow);
            tree.scrollRowToVisible(currentRow);
            matchFound = true;
            break;
          }
          currentRow++;
        }
      }
      if (!matchFound) {
        JOptionPane.showMessageDialog(this, "未找到");
      }
    }
    else {
      JOptionPane.showMessageDialog(this, "请输入待查找字符串");
      searchField.requestFocus();
    }
  }

  /**
   * Matching uses the user object's text rather than the node's own toString.
   */
  public String getPathText(TreePath p) {
    DocTreeNode lastNode = (DocTreeNode) p.getLastPathComponent();
    return lastNode.getUserObject().toString();
  }

  /**
   * Reads the same rectangle toggle as isInRectangle.
   */
  public boolean isDropInRectangle() {
    return rectangleButton.isSelected();
  }

  /**
   * True when the name drag type is chosen; false means the value type.
   */
  public boolean isNameDragSelected() {
    return dragTypeButtons[1].isSelected();
  }
}
