/*
 * Reads a pptx slide show with Apache POI into a document in slide view. Each slide becomes a
 * borderless Block of printable paper size inside its own paragraph. Text shapes, including those
 * nested in groups, become borderless Blocks at their anchor bounds, with one paragraph per text
 * paragraph and runs that carry font, color and decoration. Other shapes are skipped, and the
 * first slide's title, when present, becomes the document title.
 */
package com.ralritia;

import java.awt.Color;
import java.awt.Font;
import java.io.InputStream;
import java.util.List;

import org.apache.poi.xslf.usermodel.TextAlign;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

/**
 * 读取PowerPoint 2007(pptx)文件,每张幻灯片一个段落,其中的文字框按位置放在幻灯片块中
 */
public class PptxReader implements XDocReader {

	public XDoc read(InputStream in) throws Exception {
		XDoc doc = new XDoc();
		doc.setView(XDoc.VIEW_SLIDE);
		XMLSlideShow ppt = new XMLSlideShow(in);
		PaperSettings paper = doc.getPaper();
		// The slide size is copied as is, and the margin is set to zero.
		paper.width = ppt.getPageSize().width;
		paper.height = ppt.getPageSize().height;
		paper.margin = 0;
		XSLFSlide[] slides = ppt.getSlides();
		for (int i = 0; i < slides.length; i++) {
			Block slide = new Block(doc);
			slide.strokeColor = null;
			slide.width = paper.getPrintableWidth();
			slide.height = paper.getPrintableHeight();
			addShapes(slide, slides[i].getShapes());
			Paragraph2 para = new Paragraph2(doc);
			para.children.add(slide);
			doc.paraList.add(para);
		}
		if (slides.length > 0 && slides[0].getTitle() != null)
			doc.metaMap.put("title", slides[0].getTitle());
		return doc;
	}

	/**
	 * 每个文字框一个块,组合中的文字框同样加入
	 */
	private void addShapes(Block slide, XSLFShape[] shapes) {
		for (int i = 0; i < shapes.length; i++) {
			if (shapes[i] instanceof XSLFGroupShape) {
				addShapes(slide, ((XSLFGroupShape) shapes[i]).getShapes());
			} else if (shapes[i] instanceof XSLFTextShape) {
				XSLFTextShape ts = (XSLFTextShape) shapes[i];
				Block b = new Block(slide.document);
				b.setAnchor(ts.getAnchor().getBounds());
				b.strokeColor = null;
				b.fillColor = ts.getFillColor();
				addParagraphs(b, ts.getTextParagraphs());
				slide.children.add(b);
			}
		}
	}

	private void addParagraphs(Block b, List paras) {
		for (int i = 0; i < paras.size(); i++) {
			XSLFTextParagraph tp = (XSLFTextParagraph) paras.get(i);
			Paragraph2 para = new Paragraph2(b.document);
			// Only center and right are mapped; any other alignment keeps the paragraph default.
			if (tp.getTextAlign() == TextAlign.CENTER)
				para.align = "center";
			else if (tp.getTextAlign() == TextAlign.RIGHT)
				para.align = "right";
			List runs = tp.getTextRuns();
			for (int j = 0; j < runs.size(); j++) {
				XSLFTextRun tr = (XSLFTextRun) runs.get(j);
				TextRun2 run = para.createRun();
				run.text = tr.getText();
				int style = (tr.isBold() ? Font.BOLD : 0) | (tr.isItalic() ? Font.ITALIC : 0);
				String family = tr.getFontFamily() == null ? run.font.getName() : tr.getFontFamily();
				double size = tr.getFontSize() > 0 ? tr.getFontSize() : run.font.getSize2D();
				// The font is built at size 1 and then derived with the float size, so fractional
				// sizes are kept. A missing family, or a size not above zero, falls back to the
				// new run's font.
				run.font = new Font(family, style, 1).deriveFont((float) size);
				Color c = tr.getFontColor();
				if (c != null)
					run.fontColor = c;
				run.underline = tr.isUnderline();
				run.strikethrough = tr.isStrikethrough();
			}
			b.children.add(para);
		}
	}
}
