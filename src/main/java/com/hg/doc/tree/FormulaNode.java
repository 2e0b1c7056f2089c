/*
 * Leaf TextNode carrying a formula string fixed at construction and returned by getFormula.
 */
package com.hg.doc.tree;

/**
 * 带固定公式的叶结点
 */
public class FormulaNode extends TextNode {
	private String formula;

	public FormulaNode(String label, String formula) {
		super(label);
		this.formula = formula;
		this.leaf = true;
	}

	public String getFormula() {
		return formula;
	}
}
