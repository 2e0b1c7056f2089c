/*
 * Reads the whole PDF stream into memory and renders each page to a PNG image, embedded as a
 * base64 data URI in an ImageBox, with one paragraph per page. The paper has zero margin and takes
 * its width and height from the first page's image. The PDF's Title metadata, when present,
 * becomes the document's title.
 */
package com.ralritia;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

/**
 * 将PDF的每一页绘制成图片,每页一个段落
 */
public class PdfRendererReader implements XDocReader {

	public XDoc read(InputStream in) throws Exception {
		XDoc doc = new XDoc();
		PDFFile pdf = new PDFFile(ByteBuffer.wrap(in.readAllBytes()));
		PaperSettings paper = doc.getPaper();
		paper.margin = 0;
		for (int i = 0; i < pdf.getNumPages(); i++) {
			PDFPage page = pdf.getPage(i + 1, true);
			// Page sizes are in PDF points, 72 to the inch, and are scaled to document units so
			// each image is drawn one pixel per unit.
			int w = (int) (page.getWidth() * DocFormats.unitsPerInch / 72), h = (int) (page.getHeight() * DocFormats.unitsPerInch / 72);
			BufferedImage image = (BufferedImage) page.getImage(w, h, page.getBBox(), null, true, true);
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
			// The first page's paragraph has no break, and every later paragraph starts a new
			// page.
			para.pageBreak = i > 0;
			para.children.add(img);
			doc.paraList.add(para);
		}
		if (pdf.getStringMetadata("Title") != null)
			doc.metaMap.put("title", pdf.getStringMetadata("Title"));
		return doc;
	}
}
