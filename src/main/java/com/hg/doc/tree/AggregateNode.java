/*
 * Tree entry for one field of a data source. Its children offer ready-made aggregate formulas over
 * that field. Its own formula is a variable reference built from the source name and the
 * expression.
 */
package com.hg.doc.tree;

import com.ralritia.DocDesigner;
import com.ralritia.DocUtils;
import com.hg.sql.SqlNames;
import com.hg.util.HgException;

import java.util.ArrayList;

public class AggregateNode extends TextNode {
    private String name;
    public String expr;

    public AggregateNode(DocDesigner doc, String text, String name, String expr) {
        super(doc, text);
        // An empty label gets a default text so the entry is never blank.
        if (text.length() == 0) {
            this.text = "文本";
        }
        this.name = name;
        this.expr = expr;
    }

    @Override
    public ArrayList buildChildren() throws HgException {
        ArrayList rc = new ArrayList();

        // Builds the argument list: name list1 with expr ./price gives s('list1'),xv( plus the
        // quoted path ); any other expr, such as PRICE, is appended unchanged.
        String extend = "s('" + name + "'),";
        if (expr.startsWith("./")) {
            extend += "xv(" + SqlNames.quote(expr) + ")";
        } else {
            extend += expr;
        }

        String[][] a = {
                {"count", "计数"},
                {"discount", "唯一计数"},
                {"sum", "求和"},
                {"avg", "平均"},
                {"max", "最大"},
                {"min", "最小"},
                {"strsum", "合并串"},
                {"disstrsum", "合并唯一串"},
        };

        // Each row gives a child with the Chinese label and the formula {%fn(args)%}, e.g.
        // {%sum(s('list1'),PRICE)%}.
        for (int i = 0; i < a.length; i++) {
            rc.add(new DocTreeNode(
                    new FormulaNode(a[i][1],
                            new StringBuffer("{%").append(a[i][0]).append("(").append(extend).append(")%}")
                                    .toString())));
        }

        return rc;
    }

    @Override
    public String getFormula() {
        return DocUtils.buildVarRef(doc, name, expr, true);
    }
}
