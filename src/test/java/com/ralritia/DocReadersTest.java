/*
 * Writes one input per format and reads each back with DocumentIO, checking the paragraph count
 * and first paragraph through first. docx, xlsx and pptx come from POI, the doc file from a
 * bundled resource, and the text file is GBK-encoded. htm, rtf, epub, pdf, csv, xls and ppt are
 * written from DocPagesTest.sample. It also reads HTML from a local HTTP server and expects an
 * error mentioning PDF for a broken PDF file.
 */
package com.ralritia;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;

/**
 * DocumentIO按格式读入文档
 */
public class DocReadersTest {
	/**
	 * Shared by first and the test; it is set at the start of readsEachFormat, and first works
	 * only after that.
	 */
	static File dir;

	static String first(String name, String format) throws Exception {
		XDoc d = DocumentIO.readFileAs(new File(dir, name).getPath(), format);
		// Returns "count:first paragraph", for example "1:docx第一段".
		return d.paraList.size() + ":" + d.paraList.get(0).toString().trim();
	}

	@Test
	public void readsEachFormat() throws Exception {
		dir = Files.createTempDirectory("readers").toFile();
		XWPFDocument w = new XWPFDocument();
		w.createParagraph().createRun().setText("docx第一段");
		w.write(new FileOutputStream(new File(dir, "a.docx")));
		XSSFWorkbook x = new XSSFWorkbook();
		x.createSheet("表一").createRow(0).createCell(0).setCellValue("格");
		x.write(new FileOutputStream(new File(dir, "a.xlsx")));
		XMLSlideShow s = new XMLSlideShow();
		XSLFTextBox tb = s.createSlide().createTextBox();
		tb.setAnchor(new java.awt.Rectangle(10, 10, 200, 40));
		tb.setText("幻灯片");
		s.write(new FileOutputStream(new File(dir, "a.pptx")));
		// The bundled sample.doc must read as the same first paragraph as the docx.
		Files.copy(getClass().getResourceAsStream("sample.doc"), new File(dir, "a.doc").toPath());
		// Written as GBK, so the reader needs the "txt,GBK" format; the two lines give two
		// paragraphs.
		Files.write(new File(dir, "a.txt").toPath(), "标题\n第二行".getBytes("GBK"));
		XDoc doc = DocPagesTest.sample();
		String[] formats = {"htm", "rtf", "epub", "pdf", "csv", "xls", "ppt"};
		for (int i = 0; i < formats.length; i++)
			DocumentIO.writeFile(doc, new File(dir, "w." + formats[i]).getPath());
		// A zip holding only the docx must read the same as the docx itself.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "z.zip")));
		zip.putNextEntry(new ZipEntry("in.docx"));
		zip.write(Files.readAllBytes(new File(dir, "a.docx").toPath()));
		zip.close();

		assertEquals("1:docx第一段", first("a.docx", ""));
		assertEquals("1:docx第一段", first("z.zip", ""));
		assertEquals("docx第一段", DocumentIO.readFile(new File(dir, "a.doc").getPath()).paraList.get(0).toString());
		// A workbook reads as two paragraphs, the first being the sheet name.
		assertEquals("2:表一", first("a.xlsx", ""));
		assertTrue(DocumentIO.readFile(new File(dir, "a.pptx").getPath()).getView().equals(XDoc.VIEW_SLIDE));
		assertEquals("2:标题", first("a.txt", "txt,GBK"));
		assertTrue(first("w.htm", "").endsWith("第1段 文字 text"));
		assertTrue(first("w.rtf", "").endsWith("第1段 文字 text"));
		assertTrue(first("w.epub", "").endsWith("第1段 文字 text"));
		// The PDF reads as two paragraphs with no text; the first holds a 793-wide image, matching
		// the page width written by DocPagesTest.
		assertEquals("2:", first("w.pdf", ""));
		XDoc pdf = DocumentIO.readFile(new File(dir, "w.pdf").getPath());
		assertEquals(793, ((ImageBox) ((Paragraph2) pdf.paraList.get(0)).children.get(0)).width);
		assertTrue(first("w.xls", "").startsWith("2:"));
		assertEquals(1, DocumentIO.readFile(new File(dir, "w.csv").getPath()).paraList.size());
		assertTrue(DocumentIO.readFile(new File(dir, "w.ppt").getPath()).paraList.size() > 0);

		// Port 0 takes a free port; the handler returns the same page for any path, and its title
		// must become the document's title meta value.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange e) throws java.io.IOException {
				byte[] b = "<html><head><title>网页</title></head><body><p>段落一</p></body></html>".getBytes("UTF-8");
				e.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
				e.sendResponseHeaders(200, b.length);
				OutputStream o = e.getResponseBody();
				o.write(b);
				o.close();
			}
		});
		http.start();
		XDoc page = DocumentIO.readFileAs("http://127.0.0.1:" + http.getAddress().getPort() + "/p.htm", "htm");
		http.stop(0);
		assertEquals("网页", page.getMeta("title"));

		// Text that is not a PDF must make the reader fail with a message mentioning PDF.
		Files.write(new File(dir, "bad.pdf").toPath(), "not a pdf".getBytes());
		try {
			DocumentIO.readFile(new File(dir, "bad.pdf").getPath());
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("PDF") >= 0);
		}
	}
}
