/*
 * Shows a document's heading outline as a tree, plus an optional find-and-replace bar. setDoc
 * rebuilds the tree model from the document and expands it. addBlock calls setDoc again when a new
 * heading appears. selectBlock calls it when a heading's text no longer matches its tree node.
 * selectBlock walks the paragraph list backwards to the nearest heading and selects its node,
 * which findNode locates by identity. The find bar is built on first use and works through the
 * enclosing designer's current page.
 */
package com.hg.doc.outline;

import com.ralritia.DocCanvas;
import com.ralritia.DocDesigner;
import com.ralritia.DocElement2;
import com.ralritia.Paragraph2;
import com.ralritia.Paragraph3;
import com.ralritia.XDoc;
import com.hg.swing.TextField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class OutlinePanel extends JPanel {
    public XDoc doc;
    public JTree tree;
    public JToolBar toolBar = new JToolBar("大纲");
    protected JPanel findPanel;
    protected TextField findField;
    protected TextField replaceField;

	public OutlinePanel() {
		super(new BorderLayout());
		
		toolBar.setRollover(true);
		add(toolBar, BorderLayout.NORTH);

		// Starts with a model over an empty list, so the tree exists before any document is set.
		tree = new JTree(new OutlineModel(new ArrayList()));
		
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}
	
	public void setDoc(XDoc doc) {
		this.doc = doc;
		
		tree.setModel(new OutlineModel(DocElement2.fromDocument(this.doc)));

		// The row count is read again on each pass, so rows revealed by expanding a parent are
		// reached later in the same loop and every level ends up expanded.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}

	public boolean hasMultipleRows() {
		// Counts visible rows only, so a collapsed branch adds nothing.
		if (tree.getRowCount() > 1) {
			return true;
		}
		
		return false;
	}

	/**
	 * 编辑器新建了段落，是标题时重建大纲
	 */
	public void addBlock(Paragraph3 para) {
		if (doc != null && para.block.headingLevel > 0) {
			setDoc(doc);
		}
	}

	/**
	 * 选中段落所在章节的标题结点，即文档中该段落或它前面最近的标题段落；
	 * 该标题还不在大纲中或文字已改时先重建大纲
	 */
	public void selectBlock(Paragraph3 para) {
		if (doc == null) {
			return;
		}
		// indexOf gives -1 when the block is not in the list, which skips the loop and clears the
		// selection below.
		int i = doc.paraList.indexOf(para.block);
		while (i >= 0 && !(doc.paraList.get(i) instanceof Paragraph2 && ((Paragraph2) doc.paraList.get(i)).headingLevel > 0)) {
			i--;
		}
		if (i < 0) {
			tree.clearSelection();
			return;
		}
		DefaultMutableTreeNode node = findNode((DefaultMutableTreeNode) tree.getModel().getRoot(), doc.paraList.get(i));
		// A missing node means the heading is newer than the tree; a label mismatch means its text
		// changed. The trimmed text is compared because DocNode labels are trimmed. Either case
		// rebuilds the outline and searches again.
		if (node == null || !node.toString().equals(doc.paraList.get(i).toString().trim())) {
			setDoc(doc);
			node = findNode((DefaultMutableTreeNode) tree.getModel().getRoot(), doc.paraList.get(i));
		}
		TreePath path = new TreePath(node.getPath());
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
	}

	private DefaultMutableTreeNode findNode(DefaultMutableTreeNode n, Object para) {
		// Compares the wrapped element's para by reference, not equality, and searches
		// depth-first, so the first match in tree order wins.
		if (n.getUserObject() instanceof DocNode && ((DocNode) n.getUserObject()).doc.para == para) {
			return n;
		}
		for (int i = 0; i < n.getChildCount(); i++) {
			DefaultMutableTreeNode found = findNode((DefaultMutableTreeNode) n.getChildAt(i), para);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * 在大纲下方显示查找替换栏，作用于设计器当前的文档页面
	 */
	public void showFindReplace() {
		// Built only on the first call; later calls just show the existing bar.
		if (findPanel == null) {
			// One listener serves both Enter in the find field and the find button.
			ActionListener findAction = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					findNext();
				}
			};
			findField = new TextField("");
			findField.addActionListener(findAction);
			JButton findButton = new JButton("查找下一个");
			findButton.addActionListener(findAction);
			replaceField = new TextField("");
			JButton replaceButton = new JButton("全部替换");
			replaceButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					replaceAll();
				}
			});
			findPanel = new JPanel(new GridLayout(2, 1));
			JPanel row = new JPanel(new BorderLayout());
			row.add(new JLabel("查找:"), BorderLayout.WEST);
			row.add(findField, BorderLayout.CENTER);
			row.add(findButton, BorderLayout.EAST);
			findPanel.add(row);
			row = new JPanel(new BorderLayout());
			row.add(new JLabel("替换为:"), BorderLayout.WEST);
			row.add(replaceField, BorderLayout.CENTER);
			row.add(replaceButton, BorderLayout.EAST);
			findPanel.add(row);
			add(findPanel, BorderLayout.SOUTH);
		}
		findPanel.setVisible(true);
		// Inside a tabbed pane, switches to this panel's tab so the bar can be seen.
		if (getParent() instanceof JTabbedPane) {
			((JTabbedPane) getParent()).setSelectedComponent(this);
		}
		// Re-lays out the panel because the bar may have just been added or shown.
		revalidate();
		findField.requestFocus();
	}

	/**
	 * 从光标处找下一处，到文末后从头再找一次
	 */
	protected void findNext() {
		String s = findField.getText();
		if (s.length() == 0) {
			return;
		}
		DocCanvas pane = getDesigner().getCurrentPane();
		// The second search runs only when the forward search fails, and the message appears only
		// when both fail.
		if (!pane.findNext(s, false) && !pane.find(s, false)) {
			JOptionPane.showMessageDialog(this, "未找到");
		}
	}

	protected void replaceAll() {
		String s = findField.getText();
		if (s.length() == 0) {
			return;
		}
		DocDesigner designer = getDesigner();
		// The empty-pattern check above keeps an empty search text from reaching replace;
		// refreshBlocks then updates the designer after the page has changed.
		designer.getCurrentPane().replace(s, replaceField.getText(), 0);
		designer.refreshBlocks();
	}

	private DocDesigner getDesigner() {
		// Nearest DocDesigner ancestor of this panel, or null when there is none.
		return (DocDesigner) SwingUtilities.getAncestorOfClass(DocDesigner.class, this);
	}
}
