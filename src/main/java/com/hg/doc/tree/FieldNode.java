package com.hg.doc.tree;

import com.ralritia.QueryDef;
import com.hg.sql.SqlNames;

public class FieldNode extends TextNode {
    public QueryDef field;

    public FieldNode(QueryDef f) {
        super.text = f.name;
        this.field = f;
        this.leaf = true;
    }

    /**
     * The field name is passed through SqlNames.quote and wrapped in s().
     */
    public String getFormula() {
        return new StringBuffer().append("s(").append(SqlNames.quote(field.name)).append(")").toString();
    }

}
