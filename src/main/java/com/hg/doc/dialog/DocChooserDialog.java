/*
 * Shows a modal tree of server documents, lets the user search it by text, and stores the path of
 * a chosen file in selectedPath. The constructor builds the DocTree, refreshes and expands its
 * first node, and installs a listener that loads a node's children just before it expands. A
 * left-button double click and the dialog's own confirm step both go through confirm(), which
 * accepts only nodes whose DocNodeInfo marks a file. The search field and button share
 * actionPerformed, which scans rows after the current selection and then wraps to the top.
 */
package com.hg.doc.dialog;

import com.ralritia.DocContext;
import com.hg.doc.dialog.tree.DocNodeInfo;
import com.hg.doc.dialog.tree.DocTree;
import com.hg.doc.dialog.tree.DocTreeNode;
import com.hg.swing.BaseDialog;
import com.hg.swing.Dialogs;
import com.hg.swing.Resource;
import com.hg.swing.TextField;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class DocChooserDialog extends BaseDialog implements ActionListener{
	private DocTree tree;
	private JTextField searchField;
	/**
	 * Set only when confirm() accepts a file node; it stays null if the dialog closes without a
	 * valid choice.
	 */
	public String selectedPath;
	
	public DocChooserDialog(DocContext docContext,String[] filter){
		tree=new DocTree(docContext,filter);
		// If row 0 cannot be selected, getSelectionPath() stays null and the first child of the
		// model root is refreshed instead.
		tree.setSelectionRow(0);
		DocTreeNode root;
		if(tree.getSelectionPath()!=null)
			root=(DocTreeNode)tree.getSelectionPath().getLastPathComponent();
		else
			root=(DocTreeNode)((DefaultMutableTreeNode)tree.getModel().getRoot()).getChildAt(0);
		// The node is refreshed before expandRow so row 0 opens with its children loaded. A load
		// failure is shown, and the dialog is still built.
		try{
			root.refresh();
			tree.expandRow(0);
			tree.updateUI();
		}catch(HgException e){
			Dialogs.showError(e);
		}
		tree.addTreeWillExpandListener(new TreeWillExpandListener(){
			public void treeWillCollapse(TreeExpansionEvent event)throws ExpandVetoException{}
			// Runs before every expansion, including those the search triggers, so children are
			// fetched on demand; errors are reported but never veto the expansion.
			public void treeWillExpand(TreeExpansionEvent event)throws ExpandVetoException{
				DocTreeNode treeNode=(DocTreeNode)event.getPath().getLastPathComponent();
				try{
					treeNode.loadChildren();
				}catch(Exception e){
					Dialogs.showError(e);
				}
			}
		});
		tree.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e){
				// Only a left-button double click confirms; single clicks just move the selection.
				if(e.getButton()==MouseEvent.BUTTON1&&e.getClickCount()==2){
					confirm();
				}
			}
			public void mousePressed(MouseEvent e){}
			public void mouseReleased(MouseEvent e){}
			public void mouseEntered(MouseEvent e){}
			public void mouseExited(MouseEvent e){}
		});
		
		JToolBar toolBar=new JToolBar("查找");
		toolBar.setLayout(new BorderLayout());
		toolBar.setRollover(true);
		searchField=new TextField();
		searchField.addActionListener(this);
		JButton searchButton=new JButton(Resource.getIcon("query"));
		searchButton.setToolTipText("查找");
		searchButton.addActionListener(this);
		toolBar.add(searchField,BorderLayout.CENTER);
		toolBar.add(searchButton,BorderLayout.EAST);
		
		getContentPane().add(toolBar,BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(tree),BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
		setSize(300,400);
		layoutDialog();
		setTitle("从服务器中选择");
		setModal(true);
	}
	/**
	 * A folder or an empty selection keeps the dialog open with a prompt; super.confirm() is
	 * reached only after selectedPath holds the file's path.
	 */
	protected void confirm(){
		if(tree.getSelectionPath()!=null){
			DocTreeNode node=(DocTreeNode)tree.getSelectionPath().getLastPathComponent();
			DocNodeInfo nodeInfo=(DocNodeInfo)node.getUserObject();
			if(nodeInfo.isFile){
				selectedPath=nodeInfo.path;
				super.confirm();
			}else{
				Dialogs.showMessage(this,"请选择文件");
			}
		}else{
			Dialogs.showMessage(this,"请选择文件");
		}
	}
	
	/**
	 * Returns a row's lower-cased label, or an empty string when no such row exists, so the search
	 * can compare every row the same way.
	 */
	private String rowText(int row){
		TreePath path=tree.getPathForRow(row);
		if(path==null||path.getLastPathComponent()==null
				||path.getLastPathComponent().toString()==null)
			return "";
		else
			return path.getLastPathComponent().toString().toLowerCase();
	}
	
	/**
	 * Case-insensitive substring search over row labels. With row 3 selected the scan starts at
	 * row 4; with nothing selected it starts at 0, and no wrap-around is needed.
	 */
	public void actionPerformed(ActionEvent e){
		String str=searchField.getText().trim().toLowerCase();
		if(str.length()<=0)
			return;
		boolean found=false;
		int startRow=0;
		if(tree.getSelectionRows()!=null&&tree.getSelectionRows().length>0)
			startRow=tree.getSelectionRows()[0]+1;
		boolean fromFirst=false;
		if(startRow==0)
			fromFirst=true;
		
		for(int row=startRow;row<tree.getRowCount();row++){
			// Expanding a row before testing it inserts its children as the following rows, so
			// getRowCount() grows and the scan reaches nested nodes.
			tree.expandRow(row);
			if(rowText(row).indexOf(str)>=0){
				tree.setSelectionRow(row);
				tree.scrollRowToVisible(row);
				found=true;
				break;
			}
		}
		// wrap around: search from the top up to the current selection
		if(!found&&!fromFirst){
			// The first loop changed no selection, so the selected index still marks where the
			// wrap stops, and the selected row itself is tested last.
			for(int row=0;row<=tree.getSelectionRows()[0];row++){
				tree.expandRow(row);
				if(rowText(row).indexOf(str)>=0){
					tree.setSelectionRow(row);
					tree.scrollRowToVisible(row);
					found=true;
					break;
				}
			}
		}
		if(!found)
			JOptionPane.showMessageDialog(this,"未找到");
	}
}
