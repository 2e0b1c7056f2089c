/*
 * Loads an XML document into the editor panel from the address the user typed and rebuilds its
 * tree view. importFile asks before replacing existing data, opens its own connection, and can
 * convert a document with a schema root through DomTransformer. reloadIfChanged reads again with
 * the caller's connection, but only when the typed address differs from the one recorded in
 * panel.doc.xdataUrl.
 */
package com.ralritia;

import com.hg.util.HgException;
import com.hg.util.DomTransformer;
import com.hg.sql.DbConnection;
import com.hg.swing.Dialogs;

import javax.swing.JOptionPane;

import org.dom4j.Element;

public class XdocImporter {
    protected static void importFile(XmlEditorPanel panel) {
        try {
            if (panel.getAddress().length() > 0) {
                // The overwrite prompt appears only when data is already loaded, and answering no
                // leaves the document untouched.
                if (panel.doc.xdata == null
                        || panel.doc.xdata != null
                        && JOptionPane.showConfirmDialog(panel,
                        "导入将覆盖现有的，是否继续?", "导入",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    DbConnection es = XmlUtils.createConnection(panel.doc);
                    try {
                        // The address is recorded before reading, so it stays recorded even if
                        // readXdoc throws.
                        panel.doc.xdataUrl = panel.getAddress();
                        panel.doc.readXdoc(es);
                        Element root = panel.doc.xdata.getRootElement();
                        // A schema is recognized only by its root name with the xs or xsd prefix;
                        // other prefixes are imported unchanged.
                        if (root.getQualifiedName().equals("xs:schema")
                                || root.getQualifiedName().equals("xsd:schema")) {
                            if (JOptionPane.showConfirmDialog(panel,
                                    "该XML可能是XML Schema，是否转换为普通XML?", "导入",
                                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                                DomTransformer changer = new DomTransformer(panel.doc.xdata);
                                panel.doc.xdata = changer.transform();
                            }
                        }
                        panel.setDocument(panel.doc);
                        panel.refreshTree();
                        JOptionPane.showMessageDialog(panel, "导入完毕，请选择结点，拖拽到编辑器中！");
                    } finally {
                        // Errors from close are ignored so they cannot replace an exception from
                        // the read.
                        try {
                            es.close();
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                JOptionPane.showMessageDialog(panel, "请输入地址");
            }
        } catch (Exception e) {
            // Any failure ends in an error dialog rather than propagating.
            Dialogs.showError(e);
        }
    }

    public static void reloadIfChanged(XmlEditorPanel panel, DbConnection conn) throws HgException {
        // The caller owns the connection, and it is not closed here.
        if (!(panel.getAddress().equals(panel.doc.xdataUrl))) {
            panel.doc.xdataUrl = panel.getAddress();
            panel.doc.readXdoc(conn);
            panel.refreshTree();
        }
    }
}
