/*
 * Editor panel for an XShape path model that copies itself by cloning that model and shows under
 * the "path" icon.
 */
package com.ralritia;

/**
 * 路径图形元素
 *
 */
public class PathElement extends ElementPanel {
	public PathElement(DocDesigner dd, XShape form) {
		super(dd, form);
	}

	public PathElement(DocDesigner dd, XDoc doc) {
		this(dd, new XShape(doc));
	}

	protected ElementPanel createEmptyCopy() {
		return new PathElement(editor, (XShape) model
				.clone());
	}

	protected String getIconName() {
		return "path";
	}
}
