/*
 * sample builds a document with enough text to fill two pages, plus a link, a tooltip, a 2 by 2
 * table and shapes at fixed positions. The tests render it as a PNG page, a zip of page images
 * with meta.xml, a zip of per-page xdoc files, a print through PrinterJob and an MHT gallery. They
 * check pixels at known spots and the page numbers that meta.xml records. A second test publishes
 * sample() in a viewer and checks links, input fields and heading navigation.
 */
package com.ralritia;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * 分页绘制:页面图片及其meta.xml,逐页xdoc,图片集
 */
public class DocPagesTest {
	static XDoc sample() throws Exception {
		XDoc doc = new XDoc();
		doc.metaMap.put("title", "分页");
		for (int i = 0; i < 60; i++) {
			Paragraph2 p = new Paragraph2(doc);
			// i % 50 == 0 holds for i = 0 and i = 50, so paragraphs 1 and 51 are level-1 headings,
			// which meta.xml lists on pages 1 and 2.
			p.headingLevel = i % 50 == 0 ? 1 : 0;
			TextRun2 t = p.createRun();
			t.text = "第" + (i + 1) + "段 文字 text";
			// Fonts alternate and sizes cycle through 14, 20 and 26, which makes the sixty
			// paragraphs span two pages.
			t.font = new Font(i % 2 == 0 ? "Serif" : "SansSerif", Font.PLAIN, 14 + i % 3 * 6);
			if (i == 1)
				t.href = "http://127.0.0.1/a";
			if (i == 2)
				t.tooltip = "提示";
			doc.paraList.add(p);
		}
		Paragraph2 tp = new Paragraph2(doc);
		Table2 table = new Table2(doc);
		table.initCells(2, 2);
		tp.children.add(table);
		// The table paragraph becomes the fourth paragraph.
		doc.paraList.add(3, tp);
		XEllipse e = new XEllipse(doc);
		e.x = 500;
		e.y = 100;
		// The red ellipse placed at (500, 100) is checked at pixel (550, 125) on the page.
		e.fillColor = Color.RED;
		doc.shapeList.add(e);
		ImageBox img = new ImageBox(doc);
		BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		img.src = GraphicsSetup.toImageData(bi);
		img.x = 500;
		img.y = 300;
		doc.shapeList.add(img);
		HashMap m = new HashMap();
		m.put("type", "EAN13");
		m.put("value", "6901234567892");
		m.put("y", "500");
		doc.shapeList.add(new EleBarcode(doc, m));
		HashMap c = new HashMap();
		c.put("name", "f1");
		// y = 1200 is past the 1122-pixel page height, so the input lands on page 2 at 1200 - 1122
		// = 78, as meta.xml must record.
		c.put("y", "1200");
		doc.shapeList.add(new ControlElement(doc, c));
		XShape path = new XShape(doc);
		// A triangle with corners (0,0), (100,0) and (0,100); at offset (500, 700), pixel (510,
		// 710) is inside it and blue, while (590, 790) is outside and white.
		path.path = "M0 0 L100 0 L0 100 Z";
		path.x = 500;
		path.y = 700;
		path.width = 100;
		path.height = 100;
		path.fillColor = Color.BLUE;
		doc.shapeList.add(path);
		return doc;
	}

	@Test
	public void writesPageImagesWithTheirAreas() throws Exception {
		XDoc doc = sample();
		File dir = Files.createTempDirectory("pages").toFile();
		File png = new File(dir, "a.png");
		DocumentIO.writeFile(doc, png.getPath());
		BufferedImage page = ImageIO.read(png);
		assertEquals(doc.getPaper().width, page.getWidth());
		assertEquals(Color.RED.getRGB(), page.getRGB(550, 125));
		assertEquals(Color.BLUE.getRGB(), page.getRGB(510, 710));
		assertEquals(Color.WHITE.getRGB(), page.getRGB(590, 790));
		assertEquals("6901234567892", ((EleBarcode) doc.shapeList.get(2)).getAttMap().get("value"));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		DocumentIO.writeStreamAs(doc, zip, "png.zip");
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		StringBuffer names = new StringBuffer();
		String meta = null;
		for (ZipEntry ze; (ze = zin.getNextEntry()) != null;) {
			names.append(ze.getName()).append(' ');
			if (ze.getName().equals("meta.xml"))
				meta = new String(zin.readAllBytes(), "UTF-8");
		}
		// Order and names of the entries: the source xdoc, one PNG per page, then meta.xml.
		assertEquals("xdoc.xdoc 1.png 2.png meta.xml ", names.toString());
		assertTrue(meta, meta.indexOf("<page width=\"793\" height=\"1122\" count=\"2\"/>") > 0);
		assertTrue(meta, meta.indexOf("<node label=\"第1段 文字 text\" page=\"1\"") > 0);
		assertTrue(meta, meta.indexOf("<node label=\"第51段 文字 text\" page=\"2\"") > 0);
		assertTrue(meta, meta.indexOf("<hrefs><href text=\"http://127.0.0.1/a\" page=\"1\"") > 0);
		assertTrue(meta, meta.indexOf("<toolTips><toolTip text=\"提示\" page=\"1\"") > 0);
		assertTrue(meta, meta.indexOf("<input name=\"f1\" page=\"2\" x=\"0\" y=\"78\"") > 0);

		zip = new ByteArrayOutputStream();
		DocumentIO.writeStreamAs(doc, zip, "xdoc.zip");
		zin = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		zin.getNextEntry();
		// The first entry is skipped, and the next must be page 1 as its own xdoc.
		assertEquals("1.xdoc", zin.getNextEntry().getName());
		assertEquals("第1段 文字 text", DocLoader.readXdoc(zin).paraList.get(0).toString());

		// 打印预览:显示各页,经PrinterJob打印到打印替身,每页一张与文档同样的A4图片
		XdocPrintView preview = new XdocPrintView();
		preview.setDocument(doc);
		assertEquals(2, ((com.hg.pdfviewer.JpdViewer) preview.getComponent(0)).getPageCount());
		// print.dir sends each printed page to a PNG in dir/print; it is cleared in finally so
		// later tests print normally.
		System.setProperty("print.dir", new File(dir, "print").getPath());
		try {
			java.awt.print.PrinterJob job = java.awt.print.PrinterJob.getPrinterJob();
			job.setPrintable(preview);
			job.print();
		} finally {
			System.clearProperty("print.dir");
		}
		File[] printed = new File(dir, "print").listFiles();
		assertEquals(2, printed.length);
		// listFiles gives no fixed order, so page 1 is picked by its "-1.png" suffix.
		BufferedImage first = ImageIO.read(printed[0].getName().endsWith("-1.png") ? printed[0] : printed[1]);
		assertEquals(1191, first.getWidth());
		// Page pixels scale by 3/4 and then by 2, so (550, 125) maps to (825, 186) with integer
		// arithmetic.
		assertEquals(Color.RED.getRGB(), first.getRGB(550 * 3 / 4 * 2, 125 * 3 / 4 * 2));

		ByteArrayOutputStream mht = new ByteArrayOutputStream();
		DocumentIO.writeStreamAs(doc, mht, "mht");
		String gallery = mht.toString("UTF-8");
		assertTrue(gallery.indexOf("Content-Type: image/png") > 0);

		// 同一页画两次,标题只收集一次
		XDoc twice = sample();
		DocPrintable printable = new DocPrintable(twice);
		// Page 0 holds one heading; drawing it twice must still record it only once.
		printable.getPageImage(0, true);
		printable.getPageImage(0, true);
		assertEquals(1, twice.heads.size());
	}

	/**
	 * Exposes the viewer's document pages and the first value of its view position to the test.
	 */
	static class ShownViewer extends DocViewer {
		ShownViewer() {
			super(null);
		}

		com.hg.pdfviewer.Page page(int i) {
			return document.getPage(i);
		}

		int position() {
			return getView().getPosition()[0];
		}
	}

	/** 查看器把文档发布为页:链接、输入框和标题目录随页面 */
	@Test
	public void viewerPublishesPages() throws Exception {
		ShownViewer viewer = new ShownViewer();
		viewer.publish(sample());
		assertEquals(2, viewer.getPageCount());
		viewer.setItemValue("f1", "值");
		assertEquals("值", viewer.getItemValue("f1"));
		boolean found = false;
		// Scans page 1 at x = 150 in 2-pixel steps for the link made from paragraph 2's href.
		for (int y = 0; y < viewer.getPageHeight() && !found; y += 2)
			found = viewer.page(0).getLinkAt(150, y) != null;
		assertTrue(found);
		viewer.navTo(new String[] { "第51段 文字 text" });
		// Navigating to the heading of paragraph 51 moves to position 1, the second page counted
		// from zero.
		assertEquals(1, viewer.position());
	}
}
