/*
 * Base ActionListener that keeps, in source, the object the action was created for.
 */
package com.hg.swing;

import java.awt.event.ActionListener;

/**
 * 界面动作的基类，记住动作的来源
 */
public abstract class ActionBase implements ActionListener {
	protected Object source;

	public ActionBase(Object source) {
		this.source = source;
	}
}
