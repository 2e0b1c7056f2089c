/*
 * Designer panel for a WhileLoop model. An empty copy wraps a clone of the model, and the panel's
 * icon name is while.
 */
package com.ralritia;

public class WhileEle extends ElementPanel {
    public WhileEle(com.ralritia.DocDesigner frame, com.ralritia.WhileLoop model) {
        super(frame, model);
    }

    public WhileEle(com.ralritia.DocDesigner frame, XDoc document) {
        this(frame, new WhileLoop(document));
    }

    protected ElementPanel createEmptyCopy() {
        return new WhileEle(this.editor, (WhileLoop) this.model.clone());
    }

    protected String getIconName() {
        return "while";
    }
}
