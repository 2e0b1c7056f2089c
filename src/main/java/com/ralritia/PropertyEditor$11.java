/*
 * Button field that opens the font dialog seeded with the "fontName" value and, unless the dialog
 * returns null, writes the choice to "text".
 */
package com.ralritia;

import com.hg.swing.ButtonField;

final class PropertyEditor$11 extends ButtonField {

    final PropertyEditor this$0;

    PropertyEditor$11(PropertyEditor propertyeditor) {
        this.this$0 = propertyeditor;
    }

    protected void chooseValue() {
        String s = FontDialog.showDialog(this.this$0.getValue("fontName"));
        if (s != null) {
            this.this$0.setValue("text", s);
        }
    }
}
