/*
 * Designer panel for a barcode element: it wraps an EleBarcode model, can create that model for a
 * given document, and shows the "barcode" icon.
 */
package com.ralritia;

/**
 * 条码元素UI
 */
public class BarcodeEle extends ElementPanel {

    public BarcodeEle(DocDesigner host, EleBarcode eleBarcode) {
        super(host, eleBarcode);
    }

    public BarcodeEle(DocDesigner host, XDoc document) {
        this(host, new EleBarcode(document));
    }

    /**
     * 创建新的空元素
     */
    protected ElementPanel createEmptyCopy() {
        // Builds a new panel on the same editor around a clone of this panel's model.
        return new BarcodeEle(editor, (EleBarcode) this.model.clone());
    }

    protected String getIconName() {
        return "barcode";
    }
}
