/*
 * Converts a PDF into a document of page images with PDFBox. Each page is rendered at unitsPerInch
 * dots per inch, so one pixel is one document unit, stored as a PNG data URI in an ImageBox and
 * placed alone in a paragraph. The paper takes the first page's pixel size with zero margin, and
 * the PDF title is copied when present.
 */
package com.ralritia;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * 将PDF的每一页绘制成图片,每页一个段落
 */
public class PdfRendererReader implements XDocReader {

	public XDoc read(InputStream in) throws Exception {
		XDoc doc = new XDoc();
		PDDocument pdf = Loader.loadPDF(new RandomAccessReadBuffer(in));
		try {
			PDFRenderer renderer = new PDFRenderer(pdf);
			PaperSettings paper = doc.getPaper();
			paper.margin = 0;
			for (int i = 0; i < pdf.getNumberOfPages(); i++) {
				BufferedImage image = renderer.renderImageWithDPI(i, (float) DocFormats.unitsPerInch);
				if (i == 0) {
					paper.width = image.getWidth();
					paper.height = image.getHeight();
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ImageIO.write(image, "png", bos);
				ImageBox img = new ImageBox(doc);
				img.strokeColor = null;
				img.width = image.getWidth();
				img.height = image.getHeight();
				img.src = "data:image/png;base64," + Base64.getEncoder().encodeToString(bos.toByteArray());
				Paragraph2 para = new Paragraph2(doc);
				// Every page after the first starts on a new page.
				para.pageBreak = i > 0;
				para.children.add(img);
				doc.paraList.add(para);
			}
			if (pdf.getDocumentInformation().getTitle() != null)
				doc.metaMap.put("title", pdf.getDocumentInformation().getTitle());
		} finally {
			pdf.close();
		}
		return doc;
	}
}
