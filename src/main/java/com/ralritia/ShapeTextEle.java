/*
 * Designer panel for a ShapeTextData model; a copy wraps a clone of the model, and the panel
 * reports the icon name "text".
 */
package com.ralritia;

/**
 * 图形文本元素UI
 */
public class ShapeTextEle extends ElementPanel {

	public ShapeTextEle(DocDesigner host, ShapeTextData data) {
		super(host, data);
	}

	public ShapeTextEle(DocDesigner host, XDoc document) {
		this(host, new ShapeTextData(document));
	}

	protected ElementPanel createEmptyCopy() {
		return new ShapeTextEle(editor, (ShapeTextData) this.model.clone());
	}

	protected String getIconName() {
		return "text";
	}
}
