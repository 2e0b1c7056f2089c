/*
 * Writes each page of the document to a PDF page through an iText Graphics2D that draws text as
 * shapes. All pages share one size: the scaled paper size converted from document units to points,
 * with zero margins.
 */
package com.ralritia;

import com.hg.util.HgException;

import java.awt.Graphics2D;
import java.io.OutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;

/**
 * 输出PDF:文档每页为PDF的一页,以PDF的Graphics2D绘制,文字绘为图形
 */
public class PdfWriter {

	public static void write(XDoc doc, OutputStream os) throws HgException {
		DocPrintable dp = new DocPrintable(doc);
		PaperSettings paper = doc.getPaper();
		double k = 72 / DocFormats.unitsPerInch; //文档单位到点
		float w = (float) (paper.getScaledWidth() * k);
		float h = (float) (paper.getScaledHeight() * k);
		Document pdf = new Document(new Rectangle(w, h), 0, 0, 0, 0);
		try {
			com.lowagie.text.pdf.PdfWriter writer = com.lowagie.text.pdf.PdfWriter.getInstance(pdf, os);
			//输出流由调用者关闭
			writer.setCloseStream(false);
			String title = doc.getMeta("title");
			if (title.length() > 0)
				pdf.addTitle(title);
			pdf.open();
			PdfContentByte cb = writer.getDirectContent();
			for (int i = 0; i < dp.getPageCount(); i++) {
				if (i > 0) {
					// Marks the previous page as used, so newPage starts a new page even though
					// that page only holds direct content.
					writer.setPageEmpty(false);
					pdf.newPage();
				}
				Graphics2D g = cb.createGraphicsShapes(w, h);
				// After scaling, the printable draws in document units.
				g.scale(k, k);
				dp.print(g, null, i);
				g.dispose();
			}
			pdf.close();
		} catch (DocumentException e) {
			throw new HgException(e);
		}
	}
}
