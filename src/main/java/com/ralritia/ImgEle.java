/*
 * Designer panel for an image element backed by an ImageBox model, with constructors for an
 * existing model or a new one in a document.
 */
package com.ralritia;

/**
 * 支持图形的元素
 */
public class ImgEle extends ElementPanel {

    /**
     * 创建新的 ImgEle 实例
     */
    public ImgEle(DocDesigner host, ImageBox data) {
        super(host, data);
    }

    /**
     * 创建新的 ImgEle 实例
     */
    public ImgEle(DocDesigner host, XDoc document) {
        this(host, new ImageBox(document));
    }

    /**
     * 创建空元素
     */
    protected ElementPanel createEmptyCopy() {
        return new ImgEle(editor, (ImageBox) this.model.clone());
    }

    protected String getIconName() {
        // An icon name is returned only while the image source is the empty string; once a source
        // is set, null is returned instead.
        if (((ImageBox) this.model).src.length() == 0)
            return "img";
        else
            return null;
    }
}
