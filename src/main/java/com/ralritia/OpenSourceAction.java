/*
 * Swing action that opens the source behind the selected element: for a document view it opens
 * either its embedded document or its URL, and for a chart it runs the shared data-source dialog
 * and stores the result as the chart's data property.
 */
package com.ralritia;

import com.hg.swing.ActionBase;
import com.hg.swing.Dialogs;
import com.hg.util.HgException;
import com.hg.util.RowSetFormatter;

import java.awt.event.ActionEvent;

final class OpenSourceAction extends ActionBase {

    final PropertyEditor owner;

    OpenSourceAction(PropertyEditor propertyeditor, Object obj) {
        super(obj);
        this.owner = propertyeditor;
    }

    public void actionPerformed(ActionEvent actionevent) {
        if (this.owner.selected instanceof XDocView) {
            EmbedDocShape embeddoc = (EmbedDocShape) ((ElementPanel) this.owner.selected).model;
            // With no URL the content is inline; a missing srcDoc is created, and its url is set
            // to ":" plus the element id, e.g. id "d3" gives ":d3".
            if (embeddoc.url.length() == 0) {
                if (embeddoc.srcDoc == null) {
                    embeddoc.srcDoc = new XDoc();
                }
                embeddoc.srcDoc.url = (new StringBuffer(":")).append(
                        embeddoc.id).toString();
                this.owner.editor.openEmbedded(embeddoc.srcDoc, embeddoc);
            } else {
                this.owner.editor.openUrl(embeddoc.url,
                        this.owner.getValue("format"));
            }
        } else if (this.owner.selected instanceof ChartEditor) {
            ChartData chart = (ChartData) ((ChartEditor) this.owner.selected).model;
            DataSourceDialog.getInstance().open(chart.data);
            if (DataSourceDialog.getInstance().confirmed) {
                try {
                    // Runs only if the dialog was confirmed; the result is serialised to XML and
                    // passed to both setValue and commitValue.
                    String s = RowSetFormatter.toXml(DataSourceDialog.getInstance()
                            .getResult());
                    this.owner.setValue("data", s);
                    this.owner.commitValue("data", s);
                } catch (HgException hgexception) {
                    Dialogs.showError(null, hgexception);
                }
            }
        }
    }
}
