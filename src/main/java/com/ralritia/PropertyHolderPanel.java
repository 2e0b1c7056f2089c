/*
 * Panel that, each time it is resized, resets the preferred width of the owner's current panel to
 * zero while keeping that panel's preferred height; an empty slot is skipped.
 */
package com.ralritia;

import java.awt.Dimension;

import javax.swing.JPanel;

final class PropertyHolderPanel extends JPanel {

    final PropertyEditor owner;

    PropertyHolderPanel(PropertyEditor propertyeditor) {
        this.owner = propertyeditor;
    }

    public void setBounds(int i, int j, int k, int l) {
        super.setBounds(i, j, k, l);
        if (this.owner.panels[this.owner.panelIndex] != null) {
            this.owner.panels[this.owner.panelIndex]
                    .setPreferredSize(new Dimension(0,
                            this.owner.panels[this.owner.panelIndex]
                                    .getPreferredSize().height));
        }
    }
}
