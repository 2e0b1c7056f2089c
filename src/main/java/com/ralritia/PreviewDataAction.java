/*
 * Shows the rows behind the selected element in a DataViewer. It refreshes the editor's blocks
 * first, then opens a connection from the element's document and fetches the rows the way that
 * element type needs.
 */
package com.ralritia;

import com.hg.swing.ActionBase;
import com.hg.swing.DataViewer;
import com.hg.swing.Dialogs;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

final class PreviewDataAction extends ActionBase {

    final PropertyEditor owner;

    PreviewDataAction(PropertyEditor propertyeditor, Object obj) {
        super(obj);
        this.owner = propertyeditor;
    }

    public void actionPerformed(ActionEvent actionevent) {
        try {
            this.owner.editor.refreshBlocks();
            // The selection is cast to ElementPanel before any type test, so this action expects
            // an ElementPanel to be selected.
            XDoc doc = ((ElementPanel) this.owner.selected)
                    .getDocument();

            // Each branch opens its own connection from the document. A selection matching none of
            // the four types shows nothing.
            if(this.owner.selected instanceof ListEditor){
                DataViewer.show(((ListEditor) this.owner.selected).fetchRows(XmlUtils.createConnection(doc)));
            }else if(this.owner.selected instanceof ChartEditor){
                // A chart reads its rows through its model, which is cast to ChartData.
                DataViewer.show(((ChartData) ((ElementPanel) this.owner.selected).model).getRowSet(XmlUtils.createConnection(doc), false));
            }else if(this.owner.selected instanceof CrossTableView){
                DataViewer.show(((CrossTableView) this.owner.selected).fetchRows(XmlUtils.createConnection(doc)));
            }else if(this.owner.selected instanceof ContainerView){
                DataViewer.show(((ContainerView) this.owner.selected).getCellRowSet(XmlUtils.createConnection(doc)));
            }
        } catch (HgException hgexception) {
            Dialogs.showError(null, hgexception);
        }
    }
}
