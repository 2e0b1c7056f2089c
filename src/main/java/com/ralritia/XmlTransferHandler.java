/*
 * Turns the XML tree's current selection into drag data. createTransferable reads the drag type
 * from the enclosing XmlEditorPanel and maps each selected element or attribute through toToken.
 * It then either joins the tokens with newlines as plain text or hands the token array out under
 * DragUtil.xdataFlavor. The tree must sit inside an XmlEditorPanel, and only copying is offered as
 * a drag action.
 */
package com.ralritia;

import com.hg.swing.xmltree.AttributeItem;
import com.hg.swing.xmltree.ElementItem;
import com.hg.swing.xmltree.XmlTreeNode;
import com.hg.util.StringUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.dom4j.Node;

/**
 * 从XML树拖出结点：按XML面板的拖拽类型生成标记，由XmlEditorPanel.createComponent生成元素；
 * 普通值不放入方框时作为文本拖出
 */
public class XmlTransferHandler extends TransferHandler {

	protected Transferable createTransferable(JComponent c) {
		JTree tree = (JTree) c;
		TreePath[] paths = tree.getSelectionPaths();
		// With nothing selected no transferable is made, so no drag starts.
		if (paths == null) {
			return null;
		}
		// The panel supplies both the drag type and the plain-value switch, so the tree is assumed
		// to have an XmlEditorPanel ancestor.
		XmlEditorPanel panel = (XmlEditorPanel) SwingUtilities.getAncestorOfClass(XmlEditorPanel.class, tree);
		String type = panel.getSelectedType();
		final String[] tokens = new String[paths.length];
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < paths.length; i++) {
			Object o = ((XmlTreeNode) paths[i].getLastPathComponent()).getUserObject();
			// Any selected node that is not an ElementItem is taken to be an AttributeItem; both
			// reduce to a dom4j Node so toToken can use path and name alike.
			Node node = o instanceof ElementItem ? (Node) ((ElementItem) o).element : ((AttributeItem) o).attribute;
			tokens[i] = toToken(type, node);
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(tokens[i]);
		}
		// For example, two selected nodes with type "txt" give two xv tokens, one per line.
		if (panel.isPlainValue()) {
			return new StringSelection(sb.toString());
		}
		// Otherwise the token array itself is the payload, handed only to a drop target that asks
		// for exactly the xdataFlavor instance.
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{DragUtil.xdataFlavor};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor == DragUtil.xdataFlavor;
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (flavor != DragUtil.xdataFlavor) {
					throw new UnsupportedFlavorException(flavor);
				}
				return tokens;
			}
		};
	}

	/**
	 * 结点的标记，路径中的单引号写为两个
	 */
	private static String toToken(String type, Node node) {
		// Doubling single quotes keeps the path valid inside the quoted literals built below, e.g.
		// /a[@t='x'] becomes /a[@t=''x''].
		String path = StringUtil.replace(node.getPath(), "'", "''");
		String xv = "{%xv('" + path + "')%}";
		// "name" and "input" use the node name rather than its path; any unmatched type becomes a
		// function around xs and xv, e.g. type "sum" with path /r/v gives
		// {%sum(xs('/r/v'),xv())%}.
		if (type.equals("guide")) {
			return "guide:" + path;
		} else if (type.equals("list")) {
			return "from xs('" + path + "')";
		} else if (type.equals("name")) {
			return node.getName();
		} else if (type.equals("ml")) {
			return "{%xv('" + path + "',true)%}";
		} else if (type.equals("barcode")) {
			return "barcode:" + xv;
		} else if (type.equals("stxt")) {
			return "stxt:" + xv;
		} else if (type.equals("input")) {
			return "input:" + node.getName();
		} else if (type.equals("txt")) {
			return xv;
		}
		// 统计
		return "{%" + type + "(xs('" + path + "'),xv())%}";
	}

	public int getSourceActions(JComponent c) {
		return COPY;
	}
}
