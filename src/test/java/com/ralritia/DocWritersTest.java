/*
 * Writes documents through DocumentIO in each supported output format and checks the bytes
 * directly or parses them back with POI, ImageIO and zip streams. Most checks use the shared
 * sample document from DocPagesTest. The first test also covers writer options, the layout of many
 * cells in one Excel sheet, epub and zip packaging, and an unknown format. The second test checks
 * soft line breaks in Word, the Excel page margin, and indentation and play order in EPUB.
 */
package com.ralritia;

import static org.junit.Assert.*;

import com.hg.util.HgException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;

/**
 * DocumentIO按格式输出文档
 */
public class DocWritersTest {
	/**
	 * A null options argument is replaced by an empty map.
	 */
	static byte[] write(XDoc doc, String format, HashMap options) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DocumentIO.writeStreamWithOptions(doc, out, format, options == null ? new HashMap() : options);
		return out.toByteArray();
	}

	static String text(byte[] b) throws Exception {
		return new String(b, "ISO-8859-1");
	}

	@Test
	public void writesEachFormat() throws Exception {
		XDoc doc = DocPagesTest.sample();
		// Pairs of format and expected leading text; doc is written as RTF, and ppt starts with
		// the OLE header bytes D0 CF.
		String[][] starts = {{"htm", "<html>"}, {"dhtm", "<html"}, {"mht", "From:"}, {"pdf", "%PDF"}, {"ps", "%!PS-Adobe-3.0"},
				{"eps", "%!PS-Adobe-3.0 EPSF"}, {"svg", "<?xml"}, {"swf", "CWS"}, {"rtf", "{\\rtf"}, {"doc", "{\\rtf"},
				{"xaml", "<?xml"}, {"epub", "PK"}, {"docx", "PK"}, {"ppt", "\u00d0\u00cf"}, {"png", "\u0089PNG"}};
		for (int i = 0; i < starts.length; i++) {
			String s = text(write(doc, starts[i][0], null));
			assertTrue(starts[i][0], s.startsWith(starts[i][1]));
		}
		HashMap vml = new HashMap();
		vml.put("_vml", "true");
		// The _vml option adds VML shapes to the HTML.
		assertTrue(text(write(doc, "htm", vml)).indexOf("<v:shape") > 0);
		assertEquals("第1段 文字 text", new String(write(doc, "txt", null), "UTF-8").split("\n")[0].trim());
		HashMap gbk = new HashMap();
		gbk.put("_charset", "GBK");
		// With _charset the text is encoded in GBK instead of UTF-8.
		assertEquals("第1段 文字 text", new String(write(doc, "txt", gbk), "GBK").split("\n")[0].trim());
		assertTrue(new String(write(doc, "csv", null), "UTF-8").indexOf("第2段 文字 text") >= 0);
		assertEquals("第1段 文字 text", new XWPFDocument(new ByteArrayInputStream(write(doc, "docx", null))).getParagraphs().get(0).getText());
		assertTrue(new HSSFWorkbook(new ByteArrayInputStream(write(doc, "xls", null))).getSheetAt(0).getPhysicalNumberOfRows() > 50);
		// more cells than a workbook has styles
		XDoc cells = new XDoc();
		// Block i is placed at column i % 60 and row i / 60 on a 20-unit grid. For 4099: 4099 % 60
		// = 19 and 4099 / 60 = 68, so it should land in row 68, cell 19 as a number.
		for (int i = 0; i < 4100; i++) {
			Block b = new Block(cells);
			b.x = i % 60 * 20;
			b.y = i / 60 * 20;
			b.width = b.height = 20;
			Paragraph2 p = new Paragraph2(cells);
			p.createRun().text = String.valueOf(i);
			b.children.add(p);
			cells.shapeList.add(b);
		}
		assertEquals(4099, new HSSFWorkbook(new ByteArrayInputStream(write(cells, "xls", null))).getSheetAt(0).getRow(68).getCell(19).getNumericCellValue(), 0);
		// The table view must also produce a sheet with many rows.
		doc.setView(XDoc.VIEW_TABLE);
		assertTrue(new HSSFWorkbook(new ByteArrayInputStream(write(doc, "xls", null))).getSheetAt(0).getPhysicalNumberOfRows() > 50);

		ZipInputStream epub = new ZipInputStream(new ByteArrayInputStream(write(doc, "epub", null)));
		// The first entry must be stored uncompressed, as the EPUB container format requires of
		// its first entry.
		assertEquals(ZipEntry.STORED, epub.getNextEntry().getMethod());
		while (!epub.getNextEntry().getName().endsWith("cover.png"))
			;
		assertTrue(javax.imageio.ImageIO.read(epub).getHeight() > 20);
		// The pdf.zip format stores the xdoc source first, then the pages numbered from 1.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(write(doc, "pdf.zip", null)));
		assertEquals("xdoc.xdoc", zip.getNextEntry().getName());
		assertEquals("1.pdf", zip.getNextEntry().getName());
		try {
			// An unknown format fails with HgException and this message.
			write(doc, "nosuch", null);
			fail();
		} catch (HgException e) {
			assertEquals("不支持的输出格式nosuch", e.getMessage());
		}
	}

	/** Word的软换行(其后的文字随最后一行),Excel的页边距,EPUB的缩进和目录顺序 */
	@Test
	public void writesSoftBreaksMarginsAndChapters() throws Exception {
		XDoc doc = DocPagesTest.sample();
		Paragraph2 first = (Paragraph2) doc.paraList.get(0);
		// Runs with line breaks. Text up to the last break stays with the first Word paragraph, so
		// 第1段 文字 text plus 上 stays there; 下 and the following run 后 form the next paragraph.
		first.createRun().text = "\n";
		first.createRun().text = "上\n下";
		first.createRun().text = "后";
		XWPFDocument docx = new XWPFDocument(new ByteArrayInputStream(write(doc, "docx", null)));
		assertEquals("第1段 文字 text上", docx.getParagraphs().get(0).getText());
		assertEquals("下后", docx.getParagraphs().get(1).getText());
		// A left margin of 48 becomes 0.5 inch in the sheet, so 96 of these units make an inch.
		doc.getPaper().setLeftMargin(48);
		assertEquals(0.5, new HSSFWorkbook(new ByteArrayInputStream(write(doc, "xls", null))).getSheetAt(0).getMargin((short) 0), 1e-6);
		// The indent of 30 comes out as padding-left:30px in the chapter HTML.
		first.indent = 30;
		ZipInputStream epub = new ZipInputStream(new ByteArrayInputStream(write(doc, "epub", null)));
		StringBuffer parts = new StringBuffer();
		for (ZipEntry e; (e = epub.getNextEntry()) != null;)
			if (e.getName().endsWith("toc.ncx") || e.getName().endsWith("c0.html"))
				parts.append(new String(epub.readAllBytes(), "UTF-8"));
		assertTrue(parts.indexOf("padding-left:30px") > 0);
		// Table-of-contents play order starts at 1, and no entry uses 0.
		assertTrue(parts.indexOf("playOrder=\"1\"") > 0 && parts.indexOf("playOrder=\"0\"") < 0);
	}
}
