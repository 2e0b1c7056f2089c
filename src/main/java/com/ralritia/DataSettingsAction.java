/*
 * Opens the settings for the selected element by choosing one of the editor's five sections by its
 * runtime type and passing the element to it.
 */
package com.ralritia;

import com.hg.swing.ActionBase;

import java.awt.event.ActionEvent;

final class DataSettingsAction extends ActionBase {

    final PropertyEditor owner;

    DataSettingsAction(PropertyEditor propertyeditor, Object obj) {
        super(obj);
        this.owner = propertyeditor;
    }

    public void actionPerformed(ActionEvent actionevent) {
        // The checks run from specific to general: a CrossTableView goes to section 2, a GroupNode
        // to 1, a PagedListEditor to 3 and a ContainerView to 4. Only an ElementPanel that matched
        // none of these reaches section 0, and any other selection does nothing.
        if (this.owner.selected instanceof CrossTableView) {
            this.owner.editor.getSectionAt(2)
                    .execute((ElementPanel) this.owner.selected);
        } else if (this.owner.selected instanceof GroupNode) {
            this.owner.editor.getSectionAt(1)
                    .execute((ElementPanel) this.owner.selected);
        } else if (this.owner.selected instanceof PagedListEditor) {
            this.owner.editor.getSectionAt(3)
                    .execute((ElementPanel) this.owner.selected);
        } else if (this.owner.selected instanceof ContainerView) {
            this.owner.editor.getSectionAt(4)
                    .execute((ContainerView) this.owner.selected);
        } else if (this.owner.selected instanceof ElementPanel) {
            this.owner.editor.getSectionAt(0)
                    .execute((ElementPanel) this.owner.selected);
        }
    }
}
