/*
 * Arrow-icon button that shows its own JPopupMenu at the button's height when pressed; a
 * PopupSupport is also installed with the same menu.
 */
package com.ralritia;

import com.hg.swing.PopupSupport;
import com.hg.swing.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class PopupButton extends JButton {
	private JPopupMenu popupMenu = new JPopupMenu();

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	public PopupButton(String s) {
		super(Resource.getIcon("adown"));
		setToolTipText(s);
		addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent actionevent) {
				JButton jbutton = (JButton) actionevent.getSource();
				JComponent jcomponent = null;
				// When the button sits inside another popup menu, that menu's root pane becomes
				// the invoker. The code falls back to the button itself when there is no root pane
				// or no enclosing popup.
				if (jbutton.getParent() instanceof JPopupMenu)
					jcomponent = ((JPopupMenu) jbutton.getParent())
							.getRootPane();
				if (jcomponent == null)
					jcomponent = jbutton;
				popupMenu.show(jcomponent, 0, jbutton.getHeight());
			}
		});
		PopupSupport popupSupport = new PopupSupport();
		popupSupport.install(this, popupMenu);
	}
}
