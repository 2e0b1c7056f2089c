/*
 * Designer panel for an IfEle: the XDoc constructor wraps a new element, and a copy clones the
 * model for the same editor.
 */
package com.ralritia;

/**
 * 条件元素面板
 */
public class IfPanel extends ElementPanel {

	public IfPanel(DocDesigner editor, IfEle model) {
		super(editor, model);
	}

	public IfPanel(DocDesigner editor, XDoc doc) {
		this(editor, new IfEle(doc));
	}

	protected ElementPanel createEmptyCopy() {
		return new IfPanel(editor, (IfEle) model.clone());
	}

	protected String getIconName() {
		return "if";
	}
}
