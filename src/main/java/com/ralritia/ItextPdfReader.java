/*
 * Builds a document from a PDF's extracted text with iText. Every text line of every page becomes
 * a paragraph holding one run, and the PDF Title, or else the first paragraph's text, becomes the
 * title.
 */
package com.ralritia;

import java.io.InputStream;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * 提取PDF中的文字,每行一个段落
 */
public class ItextPdfReader implements XDocReader {

	public XDoc read(InputStream in) throws Exception {
		XDoc doc = new XDoc();
		PdfReader reader = new PdfReader(in);
		try {
			PdfTextExtractor extractor = new PdfTextExtractor(reader);
			for (int i = 1; i <= reader.getNumberOfPages(); i++) {
				// A page with no text still splits to one empty string, so it yields one empty
				// paragraph that carries the page break.
				String[] lines = extractor.getTextFromPage(i).split("\r?\n");
				for (int j = 0; j < lines.length; j++) {
					Paragraph2 para = new Paragraph2(doc);
					// iText numbers pages from 1, so the break goes on the first line of page 2
					// and of each later page.
					para.pageBreak = i > 1 && j == 0;
					para.createRun().text = lines[j];
					doc.paraList.add(para);
				}
			}
			String title = (String) reader.getInfo().get("Title");
			if (title != null)
				doc.metaMap.put("title", title);
			else if (doc.paraList.size() > 0)
				doc.metaMap.put("title", doc.paraList.get(0).toString());
		} finally {
			reader.close();
		}
		return doc;
	}
}
