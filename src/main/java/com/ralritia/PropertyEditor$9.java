/*
 * Listener for the style popup's OK button that hands control back to the owning field's
 * applyStyles.
 */
package com.ralritia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PropertyEditor$9 implements ActionListener {

    final PropertyEditor$8 this$1;

    PropertyEditor$9(PropertyEditor$8 propertyeditor$8) {
        this.this$1 = propertyeditor$8;
    }

    public void actionPerformed(ActionEvent actionevent) {
        this$1.applyStyles();
    }
}
