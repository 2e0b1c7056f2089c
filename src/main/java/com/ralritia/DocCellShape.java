/*
 * Swing element panel backed by an XEllipse model, whose empty copy wraps a clone of that model.
 */
package com.ralritia;

public class DocCellShape extends ElementPanel {

	public DocCellShape(DocDesigner doceditor, XEllipse xellipse) {
		super(doceditor, xellipse);
	}

	public DocCellShape(DocDesigner doceditor, XDoc xdoc) {
		this(doceditor, new XEllipse(xdoc));
	}

	protected ElementPanel createEmptyCopy() {
		return new DocCellShape(editor, (XEllipse) model.clone());
	}
}
