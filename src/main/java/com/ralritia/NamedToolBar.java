/*
 * JToolBar whose only addition is a constructor that passes the name to the superclass.
 */
package com.ralritia;

import javax.swing.JToolBar;

/**
 * 有名称的工具条，名称在浮动时作标题
 */
public class NamedToolBar extends JToolBar {
	public NamedToolBar(String name) {
		super(name);
	}
}
