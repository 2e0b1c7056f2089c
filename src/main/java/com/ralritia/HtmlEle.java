/*
 * Designer panel for an HTML template element: it wraps an ElementData model, can create one for a
 * document, and shows the "html" icon.
 */
package com.ralritia;

/**
 * HTML模板元素
 */
public class HtmlEle extends ElementPanel {

    /**
     * 创建新的 HtmlEle 实例
     */
    public HtmlEle(DocDesigner host, ElementData html) {
        super(host, html);
    }

    /**
     * 创建新的 HtmlEle 实例
     */
    public HtmlEle(DocDesigner host, XDoc document) {
        this(host, new ElementData(document));
    }

    /**
     * 创建空元素
     */
    protected ElementPanel createEmptyCopy() {
        // Creates a sibling panel on the same editor around a clone of the current model.
        return new HtmlEle(editor, (ElementData) this.model.clone());
    }

    /**
     * 图标文件名
     */
    protected String getIconName() {
        return "html";
    }
}
