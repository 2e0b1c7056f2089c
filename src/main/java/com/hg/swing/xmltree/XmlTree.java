/*
 * A JTree for XmlTreeNodes whose in-place editor starts from the element's text or the attribute's
 * value rather than the node label. Committed text goes to the model's valueForPathChanged, which
 * TreePanel's model passes on to its listener.
 */
package com.hg.swing.xmltree;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * XML树，编辑的是元素文本或属性值
 */
public class XmlTree extends JTree {
	public XmlTree() {
		// Starts with an empty model; TreePanel sets its own.
		super(new DefaultTreeModel(null));
		DefaultCellEditor textEditor = new DefaultCellEditor(new JTextField()) {
			public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
					boolean leaf, int row) {
				// Without this the editor would start from the label, such as "@id = 7", instead
				// of "7".
				return super.getTreeCellEditorComponent(tree, textOf(value), isSelected, expanded, leaf, row);
			}
		};
		// DefaultTreeCellEditor wraps the text editor and shows the renderer's icon beside the
		// field.
		setCellEditor(new DefaultTreeCellEditor(this, (DefaultTreeCellRenderer) getCellRenderer(), textEditor));
	}

	private static String textOf(Object value) {
		Object o = value instanceof XmlTreeNode ? ((XmlTreeNode) value).getUserObject() : null;
		if (o instanceof ElementItem) {
			return ((ElementItem) o).element.getText();
		} else if (o instanceof AttributeItem) {
			return ((AttributeItem) o).attribute.getValue();
		}
		// Any other value is edited in its string form.
		return String.valueOf(value);
	}
}
