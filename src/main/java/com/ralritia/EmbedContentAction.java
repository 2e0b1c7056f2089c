/*
 * Swing action that turns the selected element's content into inline data: an image element gets
 * its src cleared, and a document view whose model has a URL gets that URL loaded into srcDoc. The
 * editor then redraws the selected element.
 */
package com.ralritia;

import com.hg.swing.ActionBase;
import com.hg.swing.Dialogs;

import java.awt.event.ActionEvent;

final class EmbedContentAction extends ActionBase {

    final PropertyEditor owner;

    EmbedContentAction(PropertyEditor propertyeditor, Object obj) {
        super(obj);
        this.owner = propertyeditor;
    }

    public void actionPerformed(ActionEvent actionevent) {
        if (this.owner.selected instanceof ImgEle) {
            ((ImageBox) ((ElementPanel) this.owner.selected).model).src = "";
        } else if (this.owner.selected instanceof XDocView) {
            EmbedDocShape embeddoc = (EmbedDocShape) ((ElementPanel) this.owner.selected).model;
            if (embeddoc.url.length() > 0) {
                try {
                    embeddoc.srcDoc = DocFormats.load(
                            embeddoc.url, this.owner.getValue("format"));
                    // Cleared only after a successful load, so a failed load leaves the URL and
                    // format in place.
                    embeddoc.url = "";
                    embeddoc.format = "";
                } catch (Exception exception) {
                    Dialogs.showError(null, exception);
                }
            }
        }
        this.owner.editor.updateElement(
                (ElementPanel) this.owner.selected, true);
    }
}
