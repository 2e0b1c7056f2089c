/*
 * Shows exactly one component, stretched over the panel by its BorderLayout; as a ValueEditor it
 * always reports an empty value and ignores any value set on it.
 */
package com.ralritia;

import com.hg.swing.ValueEditor;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * 承载单个组件的面板
 */
public class ContentPanel extends JPanel implements ValueEditor {
	public ContentPanel() {
		super();
		this.setLayout(new BorderLayout());
	}

	public void setContent(JComponent comp) {
		// The previous child is removed first, so the new component is the only one in the center.
		removeAll();
		add(comp, BorderLayout.CENTER);
	}

	public String getValue() {
		return "";
	}

	public void setValue(String value) {
	}
}
