/*
 * Panel for a MatrixElement; a copy clones the model into a new MatrixPanel for the same editor.
 */
package com.ralritia;

/**
 * 交叉线元素面板
 */
public class MatrixPanel extends ElementPanel {

	public MatrixPanel(DocDesigner editor, MatrixElement model) {
		super(editor, model);
	}

	protected ElementPanel createEmptyCopy() {
		return new MatrixPanel(editor, (MatrixElement) model.clone());
	}
}
