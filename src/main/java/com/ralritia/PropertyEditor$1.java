package com.ralritia;

import com.hg.swing.ActionBase;
import com.hg.swing.Dialogs;
import com.hg.util.HgException;
import com.hg.util.RowSetFormatter;

import java.awt.event.ActionEvent;

final class PropertyEditor$1 extends ActionBase {

    final PropertyEditor this$0;

    PropertyEditor$1(PropertyEditor propertyeditor, Object obj) {
        super(obj);
        this.this$0 = propertyeditor;
    }

    /**
     * With no url, the embedded document is edited in place: srcDoc is created on demand and its
     * url is rebuilt from the current name. Otherwise the external url opens in the selected
     * format. For a chart, the confirmed data source is formatted and both set and committed as
     * "data".
     */
    public void actionPerformed(ActionEvent actionevent) {
        if (this.this$0.selected instanceof XDocView) {
            EmbedDocShape embeddoc = (EmbedDocShape) ((ElementPanel) this.this$0.selected).model;
            // url must be non-null here.
            if (embeddoc.url.length() == 0) {
                if (embeddoc.srcDoc == null) {
                    embeddoc.srcDoc = new XDoc();
                }
                embeddoc.srcDoc.url = (new StringBuffer(":")).append(
                        embeddoc.id).toString();
                this.this$0.editor.openEmbedded(embeddoc.srcDoc, embeddoc);
            } else {
                this.this$0.editor.openUrl(embeddoc.url,
                        this.this$0.getValue("format"));
            }
        } else if (this.this$0.selected instanceof ChartEditor) {
            ChartData chart = (ChartData) ((ChartEditor) this.this$0.selected).model;
            DataSourceDialog.getInstance().open(chart.data);
            if (DataSourceDialog.getInstance().confirmed) {
                try {
                    String s = RowSetFormatter.toXml(DataSourceDialog.getInstance()
                            .getResult());
                    this.this$0.setValue("data", s);
                    this.this$0.commitValue("data", s);
                } catch (HgException hgexception) {
                    Dialogs.showError(null, hgexception);
                }
            }
        }
    }
}
