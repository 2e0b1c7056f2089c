package com.ralritia;

import com.hg.swing.ActionBase;
import com.hg.swing.DataViewer;
import com.hg.swing.Dialogs;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

final class PropertyEditor$4 extends ActionBase {

    final PropertyEditor this$0;

    PropertyEditor$4(PropertyEditor propertyeditor, Object obj) {
        super(obj);
        this.this$0 = propertyeditor;
    }

    /**
     * Blocks are refreshed before fetching, and the number of rows shown is capped by
     * XmlUtils.rowLimit. selected is cast to ElementPanel before the type checks, so it must be
     * one. Other panel types show nothing.
     */
    public void actionPerformed(ActionEvent actionevent) {
        try {
            this.this$0.editor.refreshBlocks();
            XDoc doc = ((ElementPanel) this.this$0.selected)
                    .getDocument();

            if(this.this$0.selected instanceof ListEditor){
                DataViewer.show(((ListEditor) this.this$0.selected).fetchRows(XmlUtils.createConnection(doc)));
            }else if(this.this$0.selected instanceof ChartEditor){
                DataViewer.show(((ChartData) ((ElementPanel) this.this$0.selected).model).getRowSet(XmlUtils.createConnection(doc), false));
            }else if(this.this$0.selected instanceof CrossTableView){
                DataViewer.show(((CrossTableView) this.this$0.selected).fetchRows(XmlUtils.createConnection(doc)));
            }else if(this.this$0.selected instanceof ContainerView){
                DataViewer.show(((ContainerView) this.this$0.selected).getCellRowSet(XmlUtils.createConnection(doc)));
            }
        } catch (HgException hgexception) {
            Dialogs.showError(null, hgexception);
        }
    }
}
