/*
 * Panel that, each time its bounds change, resets the preferred width of the sub-panel at
 * panelIndex to 0 while keeping its preferred height.
 */
package com.ralritia;

import java.awt.Dimension;

import javax.swing.JPanel;

final class PropertyEditor$6 extends JPanel {

    final PropertyEditor this$0;

    PropertyEditor$6(PropertyEditor propertyeditor) {
        this.this$0 = propertyeditor;
    }

    public void setBounds(int i, int j, int k, int l) {
        super.setBounds(i, j, k, l);
        // An empty slot at panelIndex is skipped.
        if (this.this$0.panels[this.this$0.panelIndex] != null) {
            this.this$0.panels[this.this$0.panelIndex]
                    .setPreferredSize(new Dimension(0,
                            this.this$0.panels[this.this$0.panelIndex]
                                    .getPreferredSize().height));
        }
    }
}
