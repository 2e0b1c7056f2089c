/*
 * Designer panel for a ForLoopEle: the XDoc constructor wraps a new element, and a copy clones the
 * model for the same editor.
 */
package com.ralritia;

/**
 * 循环元素面板
 */
public class ForLoopPanel extends ElementPanel {

	public ForLoopPanel(DocDesigner editor, ForLoopEle model) {
		super(editor, model);
	}

	public ForLoopPanel(DocDesigner editor, XDoc doc) {
		this(editor, new ForLoopEle(doc));
	}

	protected ElementPanel createEmptyCopy() {
		return new ForLoopPanel(editor, (ForLoopEle) model.clone());
	}

	protected String getIconName() {
		return "for";
	}
}
