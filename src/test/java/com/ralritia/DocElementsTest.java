/*
 * Checks elements that draw themselves by counting the non-white pixels they leave on a white
 * canvas of their own size. Barcodes of each symbology, each extension element by xname (including
 * an unknown one) and a group shape built from stored element XML must all put down ink. element
 * gives every block the same 200 by 150 size, no fill and no border, so only the drawn content is
 * counted. The image filters are checked by comparing pixels with the source, and an unknown
 * filter must change nothing.
 */
package com.ralritia;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.junit.Test;

import stubs.TileStub;

/**
 * 自绘的元素:条码、各扩展元件(含不可识别的)、库中的组合图形;图片效果
 */
public class DocElementsTest {
	/** 元素在白底上绘制后不同于白色的像素数 */
	static int ink(Block b) {
		// The canvas size is taken from the block, so element() must have set width and height
		// first.
		BufferedImage bi = new BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, b.width, b.height);
		b.draw(g);
		g.dispose();
		int n = 0;
		for (int y = 0; y < bi.getHeight(); y++)
			for (int x = 0; x < bi.getWidth(); x++)
				if (bi.getRGB(x, y) != Color.WHITE.getRGB())
					n++;
		return n;
	}

	static Block element(Block b) {
		b.width = 200;
		b.height = 150;
		b.fillColor = null;
		b.border = "0,0,0,0";
		return b;
	}

	@Test
	public void elementsPaintThemselves() throws Exception {
		XDoc doc = new XDoc();
		String[][] codes = {{"Code128", "HG-1"}, {"Code128A", "HG1"}, {"Code128B", "hg1"}, {"Code128C", "123456"},
				{"UCC128", "01,12345678901231"}, {"EAN128", "0112345678901231"}, {"USPS", "123456789012345678901"},
				{"ShipmentIdentificationNumber", "0000000000000000"}, {"SSCC18", "00000000000000000"},
				{"SCC14ShippingCode", "1234567890123"}, {"GlobalTradeItemNumber", "1234567890123"}, {"EAN13", "6901234567892"},
				{"Bookland", "978-1-234-56789-X"}, {"UPCA", "01234567890"}, {"RandomWeightUPCA", "01234567890"},
				{"Std2of5", "1234"}, {"Int2of5", "1234"}, {"PDF417", "HG"}, {"Code39", "HG1"}, {"3of9", "HG1"}, {"USD3", "HG1"},
				{"Codabar", "A123A"}, {"USD4", "A123A"}, {"NW7", "A123A"}, {"Monarch", "A123A"}, {"2of7", "A123A"},
				{"PostNet", "12345"}, {"QRCode", "你好"}};
		for (int i = 0; i < codes.length; i++) {
			HashMap m = new HashMap();
			m.put("type", codes[i][0]);
			m.put("value", codes[i][1]);
			EleBarcode b = new EleBarcode(doc, m);
			// More than 200 dark pixels shows that a symbol was drawn, and the value attribute
			// must stay as given.
			assertTrue(codes[i][0], ink(element(b)) > 200);
			assertEquals(codes[i][1], b.getAttMap().get("value"));
		}
		Block plain = element(new Block(doc));
		plain.border = "1,1,1,1";
		// Baseline ink of a plain block with a one-pixel border; each extension element, also
		// given that border, must exceed it by over 50, so the frame alone cannot pass.
		int frame = ink(plain);
		HttpServer tiles = TileStub.start(0);
		// The map element reads its tiles from the local TileStub through the doc.mapServer
		// property, which is cleared afterwards.
		System.setProperty("doc.mapServer", "http://127.0.0.1:" + tiles.getAddress().getPort());
		String[] names = {"bias", "clock", "gmap", "medallion", "script", "stripe", "swing", "textimg", "svg", "nosuch"};
		for (int i = 0; i < names.length; i++) {
			HashMap m = new HashMap();
			m.put("xname", names[i]);
			if (names[i].equals("svg"))
				m.put("src", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"><circle cx=\"5\" cy=\"5\" r=\"4\" fill=\"red\"/></svg>");
			if (names[i].equals("textimg") || names[i].equals("stripe"))
				m.put("img", GraphicsSetup.toImageData(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB)));
			ExtEleElement x = new ExtEleElement(doc, m);
			element(x).border = "1,1,1,1";
			assertTrue(names[i], ink(x) > frame + 50);
		}
		// renamed to a name without a definition, the element no longer draws as the previous kind
		HashMap renamed = new HashMap();
		renamed.put("xname", "clock");
		ExtEleElement clock = new ExtEleElement(doc, renamed);
		renamed.put("xname", "nosuch");
		// Resetting the attributes with an undefined xname must swap the extension for an
		// ErrorEle.
		clock.setAttMap(renamed);
		assertTrue(clock.getExtEle() instanceof ErrorEle);
		System.clearProperty("doc.mapServer");
		tiles.stop(0);
		GroupShape group = new GroupShape(doc);
		XEllipse e = new XEllipse(doc);
		e.fillColor = Color.RED;
		group.groupName = DocLoader.toXmlElement(e).asXML();
		// The group's groupName holds the red ellipse's element XML, and drawing it fills well
		// over 5000 pixels.
		assertTrue(ink(element(group)) > 5000);
	}

	@Test
	public void imageEffects() throws Exception {
		// A blue left half and an orange circle on a transparent ARGB image, so that every filter
		// has colours and edges to change.
		BufferedImage src = new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = src.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 30, 40);
		g.setColor(Color.ORANGE);
		g.fillOval(30, 5, 25, 25);
		g.dispose();
		String[] names = {"gray", "fliph", "flipv", "perspective", "mirror", "twirl", "ripple", "circle", "contrast", "invert",
				"glow", "light", "glint", "shadow", "blur", "sharpen", "emboss", "kaleidoscope", "feedback", "chrome", "weave",
				"crystallize", "oil", "dissolve", "quantize"};
		for (int i = 0; i < names.length; i++) {
			BufferedImage out = ImageFilters.applyFilter(src, names[i], "50");
			assertFalse(names[i], same(src, out));
		}
		// An unknown filter name must return pixels identical to the source.
		assertTrue(same(src, ImageFilters.applyFilter(src, "nosuch", "")));
	}

	static boolean same(BufferedImage a, BufferedImage b) {
		// Different sizes already count as different; otherwise every pixel is compared with
		// getRGB.
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
			return false;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}
}
