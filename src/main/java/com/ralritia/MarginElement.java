/*
 * Panel for any Block model; its only behaviour of its own is cloning the block into a new
 * MarginElement on copy.
 */
package com.ralritia;

/**
 * 行内元素,其边距(model.padding)计入所在行的高度
 */
public class MarginElement extends ElementPanel {
	public MarginElement(DocDesigner editor, Block model) {
		super(editor, model);
	}

	protected ElementPanel createEmptyCopy() {
		return new MarginElement(editor, (Block) model.clone());
	}
}
