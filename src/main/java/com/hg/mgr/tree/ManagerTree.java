/*
 * Swing tree over a JdbcDataSource whose nodes fill in their children lazily. loadModel builds a
 * ManagerTreeModel from the source and a node class name. Each expansion calls loadChildren on the
 * LazyNode being opened, and a load failure only shows an error dialog, so the node still expands.
 * A right click opens a popup whose one refresh action reloads the selected node and redraws the
 * tree. NodeRenderer picks each cell's icon from the started and stopped flags of the node's
 * NodeInfo.
 */
package com.hg.mgr.tree;

import com.hg.swing.Dialogs;
import com.hg.swing.JdbcDataSource;
import com.hg.swing.NamedAction;
import com.hg.swing.Resource;
import com.hg.util.HgException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class ManagerTree extends JTree {
	private JdbcDataSource source;
	private JPopupMenu popupMenu;
	
	public ManagerTree(JdbcDataSource source) throws HgException {
		this.source = source;
		
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillCollapse(TreeExpansionEvent event)
					throws ExpandVetoException {
			}

			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
				// Every node that can expand must be a LazyNode; this cast sits outside the try,
				// so a wrong node type fails the expansion itself.
				LazyNode node = (LazyNode) event.getPath().getLastPathComponent();
				
				// Exceptions are caught and never turned into ExpandVetoException, so the node
				// expands even when its children failed to load.
				try {
					node.loadChildren();
				} catch (Exception e) {
					Dialogs.showError(e);
				}
			}
		});
		
		popupMenu = new JPopupMenu();
		popupMenu.add(new NamedAction("刷新",Resource.getIcon("refresh"),this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshSelected();
			}
		});
		
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent event) {
				// Only a completed click with button 3 opens the menu; press and release events do
				// nothing.
				if (event.getButton()==MouseEvent.BUTTON3) {
					showPopup(event.getX(),event.getY());
				}
			}
			public void mouseEntered(MouseEvent event) {
			}
			public void mouseExited(MouseEvent event) {
			}
			public void mousePressed(MouseEvent event) {
			}
			public void mouseReleased(MouseEvent event) {
			}
		});
		
		setCellRenderer(new NodeRenderer(this));
	}
	
	/**
	 * Replaces the whole model on each call, and nodeClassName is handed to ManagerTreeModel
	 * unchanged.
	 */
	public void loadModel(String nodeClassName) throws HgException {
		ManagerTreeModel model = new ManagerTreeModel(source,nodeClassName);
		
		setModel(model);
	}
	
	/**
	 * Refreshes the selected node; nothing happens when no node is selected.
	 */
	protected void refreshSelected() {
		TreePath p = getSelectionPath();
		if (p == null) {
			return;
		}
		LazyNode node = (LazyNode) p.getLastPathComponent();
		
		try {
			node.refresh();
		} catch (HgException e) {
			Dialogs.showError(e);
		}
		// updateUI runs even when refresh failed, so the tree redraws with whatever the node
		// holds.
		updateUI();
	}
	
	protected void showPopup(int x, int y) {
		popupMenu.show(this,x,y);
	}
	
	static class NodeRenderer extends DefaultTreeCellRenderer {
		final ManagerTree owner;

		public NodeRenderer(ManagerTree owner) {
			super();
			this.owner=owner;
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			DefaultTreeCellRenderer component = (DefaultTreeCellRenderer)super.getTreeCellRendererComponent(tree,
					value, sel, expanded, leaf, row, hasFocus);
			
			try {
				// Any node that is not a DefaultMutableTreeNode holding a NodeInfo throws here;
				// the empty catch then leaves the default icon in place.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
				NodeInfo itemValue = (NodeInfo)node.getUserObject();
				
				// started is tested first, so a node with both flags set shows the start icon;
				// only stopped nodes get a separate disabled icon.
				if (itemValue.started) {
					component.setIcon(Resource.getIcon("start"));
					component.setDisabledIcon(Resource.getIcon("start"));
				} else if (itemValue.stopped) {
					component.setIcon(Resource.getIcon("break"));
					component.setDisabledIcon(Resource.getIcon("cancel"));
				}
				
			} catch (Exception e) {
			}
			return component;
		}
	}
}
