/*
 * Button field whose chooser opens FontDialog with the owner's fontName and stores the returned
 * string as the owner's text.
 */
package com.ralritia;

import com.hg.swing.ButtonField;

final class TextDialogField extends ButtonField {

    final PropertyEditor owner;

    TextDialogField(PropertyEditor propertyeditor) {
        this.owner = propertyeditor;
    }

    protected void chooseValue() {
        String s = FontDialog.showDialog(this.owner.getValue("fontName"));
        // A null result leaves the text unchanged.
        if (s != null) {
            this.owner.setValue("text", s);
        }
    }
}
