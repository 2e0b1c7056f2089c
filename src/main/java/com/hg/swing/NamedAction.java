/*
 * Base for actions built from a label and icon. The label also serves as the tooltip, and an
 * optional source object is kept for subclasses.
 */
package com.hg.swing;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * 带名称和图标的动作，记住动作的来源
 */
public abstract class NamedAction extends AbstractAction {
	protected Object source;

	public NamedAction(String label, ImageIcon icon) {
		this(label, icon, null);
	}

	public NamedAction(String label, ImageIcon icon, Object source) {
		super(label, icon);
		// SHORT_DESCRIPTION is the tooltip, so a toolbar button that shows only the icon still
		// reveals the label.
		putValue(SHORT_DESCRIPTION, label);
		this.source = source;
	}
}
