package com.ralritia;

import com.hg.swing.ActionBase;
import com.hg.swing.Dialogs;

import java.awt.event.ActionEvent;

final class PropertyEditor$5 extends ActionBase {

    final PropertyEditor this$0;

    PropertyEditor$5(PropertyEditor propertyeditor, Object obj) {
        super(obj);
        this.this$0 = propertyeditor;
    }

    /**
     * For an image, the data is cleared. For an embedded document with a url, the url is loaded
     * into srcDoc, and url and format are cleared so the copy becomes inline. If loading fails,
     * the url is kept. The element is updated in every case.
     */
    public void actionPerformed(ActionEvent actionevent) {
        if (this.this$0.selected instanceof ImgEle) {
            ((ImageBox) ((ElementPanel) this.this$0.selected).model).src = "";
        } else if (this.this$0.selected instanceof XDocView) {
            EmbedDocShape embeddoc = (EmbedDocShape) ((ElementPanel) this.this$0.selected).model;
            if (embeddoc.url.length() > 0) {
                try {
                    embeddoc.srcDoc = DocFormats.load(
                            embeddoc.url, this.this$0.getValue("format"));
                    embeddoc.url = "";
                    embeddoc.format = "";
                } catch (Exception exception) {
                    Dialogs.showError(null, exception);
                }
            }
        }
        this.this$0.editor.updateElement(
                (ElementPanel) this.this$0.selected, true);
    }
}
