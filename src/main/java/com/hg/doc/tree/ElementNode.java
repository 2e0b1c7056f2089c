/*
 * Tree entry for one document object, whose children show what formulas can reference from it.
 * buildChildren first adds a group of nested objects and, for selections, a group of table rows.
 * It then adds a field group for data-bound objects, fetched from their data source with a one-row
 * limit, or a name formula for column views. A property group always comes last. Field entries are
 * AggregateNodes; the name formula and property entries are FormulaNodes built with DocUtils
 * references.
 */
package com.hg.doc.tree;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.ralritia.ColumnView;
import com.ralritia.CrossTableView;
import com.ralritia.DocDesigner;
import com.ralritia.DocUtils;
import com.ralritia.ElementPanel;
import com.ralritia.ListEditor;
import com.ralritia.PagedListEditor;
import com.ralritia.Paragraph3;
import com.ralritia.XdocImporter;
import com.ralritia.XmlUtils;
import com.hg.sql.DbConnection;
import com.hg.swing.Dialogs;
import com.hg.util.HgException;

import java.util.ArrayList;

public class ElementNode extends TextNode {
    public ElementPanel element;

    public ElementNode(DocDesigner doc, ElementPanel ep) {
        super(doc, ep.getName());
        this.element = ep;
    }

    public ArrayList buildChildren() throws HgException {
        ArrayList rc = new ArrayList();
        ArrayList group = new ArrayList();
        // The sub-object group holds the free shapes first, then elements placed inline in
        // paragraphs.
        if (element.shapes.size() > 0) {
            ArrayList a = new ArrayList();
            rc.add(new DocTreeNode(new GroupNode("子对象", a)));
            for (int i = 0; i < element.shapes.size(); i++) {
                ElementPanel ep = (ElementPanel) element.shapes.get(i);
                a.add(new DocTreeNode(new ElementNode(doc, ep)));
            }

            for (int i = 0; i < element.blocks.size(); i++) {
                Paragraph3 p = (Paragraph3) element.blocks.get(i);
                for (int j = 0; j < p.items.size(); j++) {
                    Object item = p.items.get(j);
                    if (item instanceof ElementPanel) {
                        ElementPanel ep = (ElementPanel) item;
                        a.add(new DocTreeNode(new ElementNode(doc, ep)));
                    }
                }
            }
        }

        if (element instanceof com.ralritia.Selection) {
            com.ralritia.Selection selection = (com.ralritia.Selection) element;

            ArrayList a = new ArrayList();
            rc.add(new DocTreeNode(new GroupNode("行", a)));
            // One row node per table row, over that row's cells.
            for (int i = 0; i < selection.rows.length; i++) {
                a.add(new DocTreeNode(new LineFolder(doc, i, selection.cells[i])));
            }
        }

        // Data-bound objects get their field list by fetching their rows.
        if (element instanceof ListEditor 
                || element instanceof PagedListEditor
                || element instanceof com.ralritia.GroupNode
                || element instanceof CrossTableView) {
            ArrayList a = new ArrayList();
            try {
                rc.add(new DocTreeNode(new GroupNode("字段", a)));
                RowSet rowSet = null;
                // The connection is closed in the finally block below, whether or not the fetch
                // succeeds.
                DbConnection connection = XmlUtils.createConnection(element.getDocument());
                XdocImporter.reloadIfChanged(doc.xmlPanel, connection);

                // A shared static limit of one row applies while fetching, as only field names and
                // the first cell are used; finally resets it to 0 even on failure.
                XmlUtils.rowLimit = 1;
                try {
                    if (element instanceof ListEditor) {
                        rowSet = ((ListEditor) element).fetchRows(connection);
                    } else if (element instanceof PagedListEditor) {
                        rowSet = ((PagedListEditor) element).loadPagedRows(connection);
                    } else if (element instanceof com.ralritia.GroupNode) {
                        rowSet = ((com.ralritia.GroupNode) element).getRowSet(connection);
                    } else if (element instanceof CrossTableView) {
                        rowSet = ((CrossTableView) element).fetchRows(connection);
                    }

                    // One row or more with a single field named $XPATH marks XML data; its first
                    // cell is the key whose fields the XML panel collects.
                    boolean isXml = rowSet.size() > 0 && rowSet.fieldSize() == 1 
                            && rowSet.fieldAt(0).name.equals("$XPATH");
                    if (isXml) {
                        String key = (String) rowSet.getCellValue(0, 0);

                        ArrayList xnodes = doc.xmlPanel.collectFields(key);
                        for (int i = 0; i < xnodes.size(); i++) {
                            Field xnode = (Field) xnodes.get(i);

                            // Attribute names lose the leading /@ in the label; other names lose
                            // only the slash. The expression is a dot plus the full name: /@id
                            // gives label id and ./@id, /title gives title and ./title, which
                            // AggregateNode then wraps in xv.
                            if (xnode.name.startsWith("/@")) {
                                String text = xnode.name.substring(2);
                                AggregateNode n = new AggregateNode(doc, text, element.getName(),
                                        new StringBuffer().append(".").append(xnode.name).toString());
                                a.add(new DocTreeNode(n));
                            } else {
                                String text = xnode.name.substring(1);
                                AggregateNode n = new AggregateNode(doc, text, element.getName(),
                                        new StringBuffer().append(".").append(xnode.name).toString());
                                a.add(new DocTreeNode(n));
                            }
                        }
                    } else {
                        // For ordinary data each field name is both the label and the expression.
                        for (int i = 0; i < rowSet.fieldSize(); i++) {
                            Field f = rowSet.fieldAt(i);
                            AggregateNode n = new AggregateNode(doc, f.name, element.getName(),
                                    f.name);
                            a.add(new DocTreeNode(n));
                        }
                    }
                } finally {
                    try {
                        connection.close();
                    } catch (Exception ex) {
                    }
                    XmlUtils.rowLimit = 0;
                }
            } catch (Exception e) {
                // Any connection or fetch failure is shown in an error dialog; the field group is
                // already in the list and keeps whatever entries were added before the failure.
                Dialogs.showError(e);
            }
        } else if (element instanceof ColumnView) {
            // Column views get one formula referring to their name.
            FormulaNode n = new FormulaNode("字段名", 
                    DocUtils.buildVarRef(doc, element.getName(), "name", false));
            rc.add(new DocTreeNode(n));
        }

        ArrayList a = new ArrayList();
        rc.add(new DocTreeNode(new GroupNode("属性", a)));

        // In each entry props[0] is the key used in the reference and props[1] is the label.
        ArrayList attrs = doc.propertyEditor.getProperties(element);
        for (int i = 0; i < attrs.size(); i++) {
            String[] props = (String[]) attrs.get(i);
            String text = props[1];
            FormulaNode n = new FormulaNode(text,
                    DocUtils.buildAttrRef(doc, element.getName(), props[0], true));
            a.add(new DocTreeNode(n));
        }

        return rc;
    }
}
