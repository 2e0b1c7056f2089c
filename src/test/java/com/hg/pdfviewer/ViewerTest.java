/*
 * Checks the JpdFrame reader against one document that DocumentIO writes twice, as x.jpd and
 * x.jar, into a temporary directory: two pages, a title, two links and a form control. write
 * builds it once before all tests and redirects java.io.tmpdir. The tests navigate, zoom and
 * switch views, and save and reload view state. They also read and set form values, scan links,
 * save in several formats, print, and open the document through the applet with a stub that
 * supplies its url parameter.
 */
package com.hg.pdfviewer;

import static org.junit.Assert.*;

import com.hg.jpd.JpdApplet;
import com.ralritia.ControlElement;
import com.ralritia.DocLoader;
import com.ralritia.DocumentIO;
import com.ralritia.XDoc;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 阅读器JpdFrame打开DocumentIO写出的jpd/jar:两页、标题、链接和一个输入框
 */
public class ViewerTest {
	static File dir;

	@BeforeClass
	public static void write() throws Exception {
		dir = Files.createTempDirectory("viewer").toFile();
		// the view states of this run only
		System.setProperty("java.io.tmpdir", dir.getPath());
		StringBuffer xml = new StringBuffer("<xdoc><meta><title>样例</title></meta><body><para heading=\"1\"><text>第一章</text></para>");
		// 120 paragraphs push the second heading onto page index 1, so the document has two pages.
		for (int i = 1; i <= 120; i++)
			xml.append("<para><text>第" + i + "段</text></para>");
		// The second link's &#10; entities become newlines, read back below as a three-line href.
		xml.append("<para heading=\"1\"><text>第二章</text></para><para><text href=\"act:reset\">重置</text></para>"
				+ "<para><text href=\"/form&#10;_blank&#10;get\">提交</text></para></body></xdoc>");
		XDoc doc = DocLoader.parse(xml.toString());
		// The control map gives the field name who, its position and its initial value; the
		// control is added as a shape beside the text.
		HashMap c = new HashMap();
		c.put("name", "who");
		c.put("x", "400");
		c.put("y", "100");
		c.put("value", "张三");
		doc.shapeList.add(new ControlElement(doc, c));
		DocumentIO.writeFile(doc, new File(dir, "x.jpd").getPath());
		// The jar copy carries a manifest naming JpdFrame as Main-Class, which the first test
		// checks.
		DocumentIO.writeFile(doc, new File(dir, "x.jar").getPath());
	}

	static JpdFrame open(String name) {
		// Opens a visible 800 by 600 frame on a file in the temporary directory; the caller
		// disposes it.
		JpdFrame frame = new JpdFrame();
		frame.setSize(800, 600);
		frame.setVisible(true);
		frame.viewer.open(new File(dir, name).getPath());
		return frame;
	}

	/** 打开、翻页、缩放、目录、幻灯片视图,状态在下次打开时恢复 */
	@Test
	public void opensNavigatesAndKeepsTheViewState() throws Exception {
		JpdFrame frame = open("x.jar");
		JpdViewer viewer = frame.viewer;
		assertEquals(2, viewer.getPageCount());
		assertEquals(595, viewer.getPageWidth());
		assertEquals("样例", frame.getTitle());
		assertEquals("com.hg.pdfviewer.JpdFrame", new JarFile(new File(dir, "x.jar")).getManifest().getMainAttributes().getValue("Main-Class"));
		ViewerPanel panel = (ViewerPanel) viewer.getView();
		// As asserted here, handler 20 moves to page index 1, 26 zooms above 100 percent, and 12
		// switches the viewer to a SlideView.
		new ActionHandler(panel, 20).actionPerformed(null);
		assertEquals(1, panel.getPosition()[0]);
		new ActionHandler(panel, 26).actionPerformed(null);
		assertTrue(panel.getScalePercent() > 100);
		viewer.navTo(new String[] { "第二章" });
		assertEquals(1, viewer.getView().getPosition()[0]);
		new ActionHandler(viewer, 12).actionPerformed(null);
		assertTrue(viewer.getView() instanceof SlideView);
		new ActionHandler(viewer, 12).actionPerformed(null);
		panel.setZoomPercent(50);
		// The saved 50 percent zoom is restored when the jpd file is opened next.
		viewer.writeState();
		frame.dispose();
		frame = open("x.jpd");
		assertEquals(50, ((ViewerPanel) frame.viewer.getView()).getScalePercent());
		frame.dispose();
	}

	/** 链接、表单项的值、表单查询和XML数据,保存为各格式,打印 */
	@Test
	public void formsLinksSavesAndPrints() throws Exception {
		JpdFrame frame = open("x.jpd");
		JpdViewer viewer = frame.viewer;
		assertEquals("张三", viewer.getItemValue("who"));
		viewer.setItemValue("who", "李 四");
		// The form query URL-encodes the value in UTF-8, with the space written as +.
		assertEquals("who=%E6%9D%8E+%E5%9B%9B", viewer.document.getFormQuery("UTF-8"));
		// getXmlData snapshots the values; act:reset clears the field and setXmlData restores it.
		String data = viewer.getXmlData();
		viewer.go("act:reset");
		assertEquals("", viewer.getItemValue("who"));
		viewer.setXmlData(data);
		assertEquals("李 四", viewer.getItemValue("who"));
		Page last = viewer.document.getPage(1);
		String links = "";
		// Scans x=80 down the last page in steps of 2, keeping each distinct link target once, in
		// top-to-bottom order.
		for (int y = 0; y < viewer.getPageHeight(); y += 2)
			if (last.getLinkAt(80, y) != null && links.indexOf((String) last.getLinkAt(80, y)[0]) < 0)
				links += last.getLinkAt(80, y)[0] + "|";
		assertEquals("act:reset|/form\n_blank\nget|", links);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		viewer.save(out, "jpd");
		viewer.open(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(2, viewer.getPageCount());
		out = new ByteArrayOutputStream();
		// PNG output at scale 0.5 is a zip of per-page images, so the 595-wide page becomes 297
		// pixels.
		viewer.save(out, "png", 0.5, 0.5);
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("1.png", zip.getNextEntry().getName());
		assertEquals(297, javax.imageio.ImageIO.read(zip).getWidth());
		out = new ByteArrayOutputStream();
		viewer.save(out, "txt");
		assertTrue(out.toString("UTF-8").indexOf("第120段") > 0);

		BufferedImage page = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
		// print takes a zero-based page index: 1 exists and 2 does not.
		assertEquals(Printable.PAGE_EXISTS, viewer.document.print(page.createGraphics(), null, 1));
		assertEquals(Printable.NO_SUCH_PAGE, viewer.document.print(page.createGraphics(), null, 2));
		frame.dispose();
	}

	/** 服务器阅读页面的applet:参数url给出的文档 */
	@Test
	public void appletOpensItsUrl() throws Exception {
		final String url = new File(dir, "x.jpd").toURI().toURL().toString();
		JpdApplet applet = new JpdApplet();
		// The stub answers only the url parameter; every other parameter is an empty string, and
		// both bases are null.
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public String getParameter(String name) {
				return name.equals("url") ? url : "";
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		assertEquals(2, applet.viewer.getPageCount());
	}
}
