/*
 * Designer panel for a GroupShape model; a copy wraps a clone of the model.
 */
package com.ralritia;

/**
 * 组合图形元素面板
 */
public class TextShape2 extends ElementPanel {

	public TextShape2(DocDesigner editor, GroupShape model) {
		super(editor, model);
	}

	protected ElementPanel createEmptyCopy() {
		return new TextShape2(editor, (GroupShape) model.clone());
	}
}
