/*
 * Swing action that forwards every event to its ManagerPanel's closeView; the label, icon and
 * source are handed to NamedAction's constructor.
 */
package com.hg.mgr.action;

import com.hg.swing.NamedAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/*package */final class CloseViewAction extends NamedAction {
		final ManagerPanel owner;
			/*package */CloseViewAction(ManagerPanel owner, String label, ImageIcon icon, Object source) {
				super(label, icon, source);
				this.owner=owner;
			}

			public void actionPerformed(ActionEvent e) {
				owner.closeView();
			}
		}
