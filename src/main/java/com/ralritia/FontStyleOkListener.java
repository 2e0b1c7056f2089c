/*
 * Action listener that passes any action event straight to applyStyles on the FontStyleField given
 * at construction, and ignores the event itself.
 */
package com.ralritia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FontStyleOkListener implements ActionListener {

    final FontStyleField field;

    FontStyleOkListener(FontStyleField fontStyleField) {
        this.field = fontStyleField;
    }

    /**
     * The OK button commits the toggled styles.
     */
    public void actionPerformed(ActionEvent actionevent) {
        field.applyStyles();
    }
}
