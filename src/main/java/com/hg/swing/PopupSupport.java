/*
 * Attaches a popup menu to a component and shows it at the mouse position when a press or a
 * release is the platform's popup trigger.
 */
package com.hg.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * 右键弹出菜单
 */
public class PopupSupport {
	public void install(JComponent component, final JPopupMenu popup) {
		component.addMouseListener(new MouseAdapter() {
			// Both press and release are checked because platforms differ on which of the two is
			// the popup trigger.
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}
}
