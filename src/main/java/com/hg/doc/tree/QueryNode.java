/*
 * Tree entry for a query cell, listing its result fields and properties for formulas. When the
 * cell has content, its rows are fetched through ContainerView with a one-row limit. Each field
 * becomes an AggregateNode under the query's label, and the property group is always added last.
 * It follows the data-bound branch of ElementNode, except that XML field expressions keep the raw
 * name without a leading dot.
 */
package com.hg.doc.tree;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.ralritia.ContainerView;
import com.ralritia.DocDesigner;
import com.ralritia.DocUtils;
import com.ralritia.ElementPanel;
import com.ralritia.TableCell2;
import com.ralritia.XmlUtils;
import com.hg.sql.DbConnection;
import com.hg.swing.Dialogs;
import com.hg.util.HgException;

import java.util.ArrayList;

public class QueryNode extends TextNode {
    public TableCell2 query;

    public QueryNode(DocDesigner doc, TableCell2 cell) {
        super(doc, cell.label);
        this.query = cell;
    }

    public ArrayList buildChildren() throws HgException {
        ArrayList rc = new ArrayList();
        ArrayList group = new ArrayList();
        // Empty content skips the fetch, so only the property group appears.
        if (query.content.length() > 0) {
            ArrayList a = new ArrayList();
            try {
                rc.add(new DocTreeNode(new GroupNode("字段", a)));
                RowSet rowSet = null;
                DbConnection connection = XmlUtils.createConnection(query.document);
                // The limit is reset to 0 and the connection closed in finally, before the rows
                // are examined, even when the fetch throws.
                XmlUtils.rowLimit = 1;
                try {
                    // If this throws, the error is passed on and the outer catch shows it.
                    rowSet = new ContainerView(doc, query).getCellRowSet(connection);
                } finally {
                    try {
                        connection.close();
                    } catch (Exception ex) {
                    }
                    XmlUtils.rowLimit = 0;
                }

                // Same $XPATH test as in ElementNode: a single such field in a non-empty result
                // means XML data.
                boolean isXml = rowSet.size() > 0 && rowSet.fieldSize() == 1 
                        && rowSet.fieldAt(0).name.equals("$XPATH");
                if (isXml) {
                    String key = (String) rowSet.getCellValue(0, 0);

                    ArrayList xnodes = doc.xmlPanel.collectFields(key);
                    for (int i = 0; i < xnodes.size(); i++) {
                        Field xnode = (Field) xnodes.get(i);

                        // /@id gives label id and expression /@id; since that lacks the ./ prefix,
                        // AggregateNode appends it unquoted without xv.
                        if (xnode.name.startsWith("/@")) {
                            String text = xnode.name.substring(2);
                            AggregateNode n = new AggregateNode(doc, text, query.label, xnode.name);
                            a.add(new DocTreeNode(n));
                        } else {
                            String text = xnode.name.substring(1);
                            AggregateNode n = new AggregateNode(doc, text, query.label, xnode.name);
                            a.add(new DocTreeNode(n));
                        }
                    }
                } else {
                    for (int i = 0; i < rowSet.fieldSize(); i++) {
                        Field f = rowSet.fieldAt(i);
                        AggregateNode n = new AggregateNode(doc, f.name, query.label, f.name);
                        a.add(new DocTreeNode(n));
                    }
                }
            } catch (Exception e) {
                // Reached after the finally block has run; the field group may be partly filled.
                Dialogs.showError(e);
            }
        }

        ArrayList a = new ArrayList();
        // Wraps the cell in a new ElementPanel so its property list can be read.
        ArrayList attrs = doc.propertyEditor.getProperties(new ElementPanel(doc, query));
        for (int i = 0; i < attrs.size(); i++) {
            String[] props = (String[]) attrs.get(i);
            String text = props[1];
            FormulaNode n = new FormulaNode(text,
                    DocUtils.buildAttrRef(doc, query.label, props[0], true));
            a.add(new DocTreeNode(n));
        }
        rc.add(new DocTreeNode(new GroupNode("属性", a)));

        return rc;
    }
}
