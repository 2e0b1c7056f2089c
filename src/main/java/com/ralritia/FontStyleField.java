/*
 * Button field whose chooser is a popup of toggle buttons, one per font style, editing a
 * comma-separated style list kept in the text field. chooseValue builds the popup once, syncs the
 * toggles from the current text and shows it below the fontStyle property's component; the OK
 * button's listener is handed this field, and applyStyles writes the selection back and fires a
 * change.
 */
package com.ralritia;

import com.hg.swing.ButtonField;
import com.hg.swing.Resource;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

final class FontStyleField extends ButtonField {

    private JPopupMenu stylePopup;
    private JToggleButton styleButtons[];

    final PropertyEditor owner;

    FontStyleField(PropertyEditor propertyeditor) {
        this.owner = propertyeditor;
    }

    protected void chooseValue() {
        // Built lazily on first use; styleButtons stays null until then, so applyStyles only works
        // after chooseValue has run once.
        if (stylePopup == null) {
            String data[][] = {
                    { "bold", "\u7C97\u4F53", "bold" },
                    { "italic", "\u659C\u4F53", "italic" },
                    { "underline", "\u4E0B\u5212\u7EBF", "underline" },
                    { "through", "\u5220\u9664\u7EBF", "throughline" },
                    { "shadow", "\u9634\u5F71", "shadow" },
                    { "outline", "\u63CF\u8FB9", "outline" },
                    { "stress", "\u7740\u91CD\u53F7", "stress" },
                    { "circle", "\u5E26\u5708\u5B57\u7B26", "circle" } };
            // Eight toggles plus the OK button fill the nine cells of the 3x3 grid.
            JPanel panel = new JPanel(new GridLayout(3, 3));
            styleButtons = new JToggleButton[data.length];
            for (int i = 0; i < data.length; i++) {
                styleButtons[i] = new JToggleButton(Resource.getIcon(data[i][0]));
                styleButtons[i].setToolTipText(data[i][1]);
                styleButtons[i].setName(data[i][2]);
                panel.add(styleButtons[i]);
            }
            JButton button = new JButton(Resource.getIcon("ok"));
            button.setToolTipText("\u786E\u5B9A");
            button.addActionListener(new FontStyleOkListener(this));
            panel.add(button);
            stylePopup = new JPopupMenu();
            stylePopup.add(panel);
        }
        String s = textField.getText();
        for (int j = 0; j < styleButtons.length; j++) {
            // Substring match on each button's name: text "bold,underline" selects the bold and
            // underline toggles.
            styleButtons[j].setSelected(s.indexOf(styleButtons[j].getName()) >= 0);
        }
        JComponent component = this.owner.getProperty("fontStyle").component;
        stylePopup.show(component, 0, component.getHeight());
    }

    protected void applyStyles() {
        // Selected names are comma-joined in button order, e.g. bold and shadow give
        // "bold,shadow"; none selected gives an empty string.
        StringBuffer stringbuffer = new StringBuffer();
        for (int j = 0; j < styleButtons.length; j++) {
            if (styleButtons[j].isSelected()) {
                if (stringbuffer.length() > 0)
                    stringbuffer.append(",");
                stringbuffer.append(styleButtons[j].getName());
            }
        }
        textField.setText(stringbuffer.toString());
        stylePopup.setVisible(false);
        fireChanged();
    }
}
