package com.ralritia;

import com.hg.swing.ActionBase;

import java.awt.event.ActionEvent;

final class PropertyEditor$3 extends ActionBase {

    final PropertyEditor this$0;

    PropertyEditor$3(PropertyEditor propertyeditor, Object obj) {
        super(obj);
        this.this$0 = propertyeditor;
    }

    /**
     * The generic ElementPanel case must stay last, or it would catch any subtype listed above it.
     * Each type maps to its own action number. A selection of none of these types does nothing.
     */
    public void actionPerformed(ActionEvent actionevent) {
        if (this.this$0.selected instanceof CrossTableView) {
            this.this$0.editor.getSectionAt(2)
                    .execute((ElementPanel) this.this$0.selected);
        } else if (this.this$0.selected instanceof GroupNode) {
            this.this$0.editor.getSectionAt(1)
                    .execute((ElementPanel) this.this$0.selected);
        } else if (this.this$0.selected instanceof PagedListEditor) {
            this.this$0.editor.getSectionAt(3)
                    .execute((ElementPanel) this.this$0.selected);
        } else if (this.this$0.selected instanceof ContainerView) {
            this.this$0.editor.getSectionAt(4)
                    .execute((ContainerView) this.this$0.selected);
        } else if (this.this$0.selected instanceof ElementPanel) {
            this.this$0.editor.getSectionAt(0)
                    .execute((ElementPanel) this.this$0.selected);
        }
    }
}
