/*
 * Editor panel for an ExtEleElement model that copies itself by cloning that model and shows under
 * the "extele" icon.
 */
package com.ralritia;

/**
 * 外部对象元素操作封装类
 *
 */
public class ExternalElement extends ElementPanel {
	/**
	 * Wraps an existing model; the second constructor creates a fresh one bound to the given
	 * document.
	 */
	public ExternalElement(DocDesigner dd, ExtEleElement extEle) {
		super(dd, extEle);
	}

	public ExternalElement(DocDesigner dd, XDoc doc) {
		this(dd, new ExtEleElement(doc));
	}

	protected ElementPanel createEmptyCopy() {
		return new ExternalElement(editor, (ExtEleElement) model
				.clone());
	}

	protected String getIconName() {
		return "extele";
	}
}
