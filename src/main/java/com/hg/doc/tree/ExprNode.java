/*
 * Leaf tree node for one parameter definition, labeled with its label and yielding a parameter
 * reference built by DocUtils from the definition's key when dragged.
 */
package com.hg.doc.tree;

import com.ralritia.DocDesigner;
import com.ralritia.DocUtils;
import com.ralritia.ParamDef;

public class ExprNode extends TextNode {
    public ParamDef source;

    public ExprNode(DocDesigner doc, ParamDef qdef) {
        super(doc, qdef.getLabel());
        this.source = qdef;
        this.leaf = true;
    }

    public String getFormula() {
        String formula = DocUtils.wrapParamRef(doc, source.key);
        return formula;
    }
}
