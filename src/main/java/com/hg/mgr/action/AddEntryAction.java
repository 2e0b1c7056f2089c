/*
 * Swing action that, when fired, asks its owning ManagerPanel to add an entry; label, icon and
 * source go to NamedAction.
 */
package com.hg.mgr.action;

import com.hg.swing.NamedAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/*package */final class AddEntryAction extends NamedAction {
		final ManagerPanel owner;

		/*package */AddEntryAction(ManagerPanel owner, String label, ImageIcon icon, Object source) {
			super(label, icon, source);
			this.owner=owner;
		}

			public void actionPerformed(ActionEvent e) {
				owner.addEntry();
			}
		}
