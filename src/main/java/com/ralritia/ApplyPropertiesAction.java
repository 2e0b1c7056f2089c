/*
 * Swing action that applies the property editor's pending values through its owner; an HgException
 * raised while applying is shown in an error dialog instead of propagating.
 */
package com.ralritia;

import com.hg.swing.ActionBase;
import com.hg.swing.Dialogs;
import com.hg.util.HgException;

import java.awt.event.ActionEvent;

final class ApplyPropertiesAction extends ActionBase {

    final PropertyEditor owner;

    ApplyPropertiesAction(PropertyEditor propertyeditor, Object obj) {
        super(obj);
        this.owner = propertyeditor;
    }

    public void actionPerformed(ActionEvent actionevent) {
        try {
            this.owner.applyProperties();
        } catch (HgException hgexception) {
            Dialogs.showError(null, hgexception);
        }
    }
}
