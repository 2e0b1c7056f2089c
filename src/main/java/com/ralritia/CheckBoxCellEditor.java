/*
 * Table cell editor that hands editing to a FormField: the cell value is loaded into the field,
 * the field's component is shown, and the field's value becomes the edited result.
 */
package com.ralritia;

import com.hg.swing.FormField;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;

public class CheckBoxCellEditor extends DefaultCellEditor {
    private FormField delegate;

    public CheckBoxCellEditor(FormField delegate) {
        // The JCheckBox only satisfies the superclass constructor; the shown editor is
        // delegate.component.
        super(new JCheckBox());
        this.delegate = delegate;
    }

    public Component getTableCellEditorComponent(JTable table,
            Object value, boolean isSelected, int row, int column) {
        // The cell value must be a String or null, or this cast throws ClassCastException.
        delegate.setValue((String) value);
        return delegate.component;
    }

    public Object getCellEditorValue() {
        return delegate.getValue();
    }
}
