/*
 * Action that calls applyProperties on the enclosing property editor and shows any HgException in
 * an error dialog instead of propagating it.
 */
package com.ralritia;

import com.hg.swing.ActionBase;
import com.hg.swing.Dialogs;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

final class PropertyEditor$2 extends ActionBase {

    final PropertyEditor this$0;

    PropertyEditor$2(PropertyEditor propertyeditor, Object obj) {
        super(obj);
        this.this$0 = propertyeditor;
    }

    public void actionPerformed(ActionEvent actionevent) {
        try {
            this.this$0.applyProperties();
        } catch (HgException hgexception) {
            Dialogs.showError(null, hgexception);
        }
    }
}
