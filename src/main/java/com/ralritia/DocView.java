/*
 * Holds a page view's toolbar, its three element panels and a painter, all sized from the
 * document's paper at the designer's scale. placePanel sets a panel's bounds so the paper's
 * top-left corner sits at (24,24) with one step unit of border on every side. PagePainter fills
 * the scaled paper white underneath and outlines the printable area in light gray on top.
 */
package com.ralritia;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JToolBar;

/**
 * 页面(幻灯片)视图:EditorPane在三个层面板之上编辑选中的页面,PageListPanel列出全部页面
 */
public class DocView {
	public DocDesigner designer;
	/** 页面所在的文档,给出纸张 */
	public XDoc pageFormat;
	public JToolBar toolbar = new JToolBar();
	public ElementPanel basePanel;
	public ElementPanel middlePanel;
	public ElementPanel topPanel;
	public PagePainter painter = new PagePainter();

	public DocView(DocDesigner designer, XDoc pageFormat, ElementPanel basePanel, ElementPanel middlePanel,
			ElementPanel topPanel) {
		this.designer = designer;
		this.pageFormat = pageFormat;
		this.basePanel = basePanel;
		this.middlePanel = middlePanel;
		this.topPanel = topPanel;
		toolbar.setRollover(true);
		toolbar.setFloatable(false);
	}

	/**
	 * 层面板盖住整张纸,四周各多一个步长;纸的左上角在EditorPane的(24,24)
	 */
	public void placePanel(ElementPanel panel) {
		int unit = designer.getStepUnit();
		PaperSettings paper = pageFormat.getPaper();
		// With unit 8 and a scaled paper width of 600, the panel starts at (16,16) and is 616
		// wide, so the paper spans 8 to 608 inside it.
		panel.setBounds(24 - unit, 24 - unit, designer.scaled(paper.width) + unit * 2,
				designer.scaled(paper.height) + unit * 2);
	}

	/**
	 * 纸面:下层为白纸,上层为版心(可打印区域)的边线;x、y为纸的左上角
	 */
	public class PagePainter {
		public void paintUnder(Graphics2D g, int x, int y) {
			PaperSettings paper = pageFormat.getPaper();
			g.setColor(Color.WHITE);
			g.fillRect(x, y, designer.scaled(paper.width), designer.scaled(paper.height));
		}

		public void paintOver(Graphics2D g, int x, int y) {
			PaperSettings paper = pageFormat.getPaper();
			g.setColor(Color.LIGHT_GRAY);
			// Scaling the margins the same way as the paper keeps the outline aligned with the
			// white sheet from paintUnder.
			g.drawRect(x + designer.scaled(paper.getLeftMargin()), y + designer.scaled(paper.getTopMargin()),
					designer.scaled(paper.getPrintableWidth()), designer.scaled(paper.getPrintableHeight()));
		}
	}
}
