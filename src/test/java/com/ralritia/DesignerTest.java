/*
 * Checks the designer on plain documents: typing with a line break, bold, drawing a polygon in
 * insert mode, converting a shape, moving a shape by key, saving as xdoc and docx, copying as
 * text, delete and undo, the format brush, inserting an image through the file chooser, applying
 * edited text in the property editor, and the title after New. open writes the XML to a.xdoc and
 * opens it for the other designer tests as well. type and mouse build events and dispatch them
 * straight to a canvas.
 */
package com.ralritia;

import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * 设计器打开文档,在画布上输入、设置格式、插入和转换元素,另存后读回
 */
public class DesignerTest {

	/**
	 * Sends one KEY_TYPED per character with VK_UNDEFINED; a "\n" character splits the paragraph
	 * at the caret.
	 */
	static void type(DocCanvas canvas, String s) {
		for (int i = 0; i < s.length(); i++)
			canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, s.charAt(i)));
	}

	/**
	 * One click with button 1 and no modifiers at canvas-relative coordinates; ElementPanel shapes
	 * are passed too, so they are DocCanvas instances.
	 */
	static void mouse(DocCanvas canvas, int id, int x, int y) {
		canvas.dispatchEvent(new MouseEvent(canvas, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Brackets each paragraph's toString, giving for example "[x(][)ab]".
	 */
	static String texts(XDoc doc) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < doc.paraList.size(); i++)
			sb.append("[").append(doc.paraList.get(i)).append("]");
		return sb.toString();
	}

	/** 设计器打开写在dir中的文档 */
	static DocDesigner open(File dir, String xml) throws Exception {
		// The source is always dir/a.xdoc, so a second open in the same dir overwrites it.
		File src = new File(dir, "a.xdoc");
		Files.write(src.toPath(), xml.getBytes("UTF-8"));
		DocDesigner designer = DocDesigner.open();
		designer.openPath(src.getPath(), "");
		return designer;
	}

	@Test
	public void editsAndSavesADocument() throws Exception {
		File dir = Files.createTempDirectory("designer").toFile();
		DocDesigner designer = open(dir, "<xdoc><body><para><text>ab</text></para>"
				+ "<rect name=\"r\" x=\"300\" y=\"300\" width=\"80\" height=\"40\"/>"
				+ "<table name=\"d\" x=\"20\" y=\"400\" width=\"100\" height=\"40\" sql=\"SELECT 1\"><para><text>{%$d.X%}={%V('d','Y')%}</text></para></table>"
				+ "</body></xdoc>");
		DocPane pane = designer.getCurrentPane();
		// The table with sql is shown as a ListEditor at index 1, after rect r.
		assertTrue(pane.shapes.get(1) instanceof ListEditor);

		// The read-back "[x(][)ab]" shows a ")" after the caret once "(" is typed, so the newline
		// splits between them.
		type(pane, "x(");
		type(pane, "\n");
		pane.selectAll();
		pane.applyStyle("fontBold", "true");

		// Polygon mode plus a drag from (400,500) to (480,540) draws one shape, and the insert
		// state returns to 0 after release.
		designer.insertOptions.state = DocCanvas.TYPE_POLYGON;
		mouse(pane, MouseEvent.MOUSE_PRESSED, 400, 500);
		mouse(pane, MouseEvent.MOUSE_RELEASED, 480, 540);
		assertEquals(0, designer.getInsertState());
		pane.convertShape((ElementPanel) pane.shapes.get(0), "ellipse");
		ElementPanel shape = (ElementPanel) pane.shapes.get(0);
		mouse(shape, MouseEvent.MOUSE_PRESSED, 2, 30);
		mouse(shape, MouseEvent.MOUSE_RELEASED, 2, 30);
		// Ctrl+Right on the clicked shape moves its x from 300 to 304, as read back.
		shape.dispatchEvent(new KeyEvent(shape, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));

		File out = new File(dir, "b.xdoc");
		designer.save(out.getPath());
		// The docx copy is reopened at the end and must give the same paragraph texts.
		designer.save(new File(dir, "b.docx").getPath());
		XDoc back = DocumentIO.readFile(out.getPath());
		assertEquals("[x(][)ab]", texts(back));
		assertTrue(((TextRun2) ((Paragraph2) back.paraList.get(1)).children.get(0)).font.isBold());
		assertEquals("ellipse", ((DocElement) back.shapeList.get(0)).label);
		assertEquals(304, ((Block) back.shapeList.get(0)).x);
		assertEquals("ellipse", ((DocElement) back.shapeList.get(2)).label);
		assertEquals(3, back.shapeList.size());

		pane.selectAll();
		pane.copyAs("txt");
		// Copying as txt joins the two paragraphs with "\n".
		assertEquals("x(\n)ab", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		pane.clearAllSelection();
		((ElementPanel) pane.shapes.get(0)).selected = true;
		// With the pane active, delete removes the selected shape (3 to 2), and undo restores it.
		designer.setActiveItem(pane);
		((Action) designer.menuFactory.getActions().get("delete")).actionPerformed(null);
		assertEquals(2, pane.shapes.size());
		((Action) designer.menuFactory.getActions().get("undo")).actionPerformed(null);
		assertEquals(3, pane.shapes.size());

		designer.openPath(new File(dir, "b.docx").getPath(), "");
		assertEquals("[x(][)ab]", texts(designer.getCurrentPane().getPrintDoc()));
		designer.frame.dispose();
	}

	/** 格式刷把一个元素的格式用到另一个元素 */
	@Test
	public void brushesFormats() throws Exception {
		File dir = Files.createTempDirectory("designer").toFile();
		DocDesigner designer = open(dir, "<xdoc><body>"
				+ "<rect name=\"a\" fillColor=\"#ff0000\"/><ellipse name=\"b\"/></body></xdoc>");
		DocPane pane = designer.getCurrentPane();
		designer.setActiveItem((ElementPanel) pane.shapes.get(0));
		// The brush takes shape a's red fill and applyIfSelected gives it to the active shape b.
		designer.formatPanel.brushButton.doClick();
		designer.setActiveItem((ElementPanel) pane.shapes.get(1));
		designer.formatPanel.applyIfSelected();
		assertEquals(java.awt.Color.RED, ((Block) pane.getPrintDoc().shapeList.get(1)).fillColor);
		designer.frame.dispose();
	}

	/** 插入栏的图片带上选定的文件;编辑文本后在属性编辑器中应用,文本不变;新建后标题没有原来的文件 */
	@Test
	public void insertsAnImageAppliesEditedTextAndNews() throws Exception {
		File dir = Files.createTempDirectory("designer").toFile();
		final File pic = new File(dir, "pic.png");
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", pic);
		final DocDesigner designer = open(dir, "<xdoc><body><rect name=\"r\" x=\"300\" y=\"300\" width=\"80\" height=\"40\"><para><text>ab</text></para></rect></body></xdoc>");
		final DocPane pane = designer.getCurrentPane();
		designer.insertOptions.state = DocCanvas.TYPE_XDOC;
		mouse(pane, MouseEvent.MOUSE_PRESSED, 100, 100);
		// The release opens a modal file chooser, so it is posted to the event thread while the
		// test thread finds the chooser window.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mouse(pane, MouseEvent.MOUSE_RELEASED, 200, 160);
			}
		});
		final JFileChooser chooser = (JFileChooser) DesignerXmlTest.find(DesignerXmlTest.shown(JFileChooser.class), JFileChooser.class, null);
		// Selecting and approving on the event thread closes the chooser with pic.png chosen.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(pic);
				chooser.approveSelection();
			}
		});
		DesignerXmlTest.shown(null);

		ElementPanel rect = (ElementPanel) pane.shapes.get(0);
		rect.setText("cd"); // 同编辑文本对话框
		designer.activateElement(rect, true);
		Thread.sleep(300);
		// Applying properties after setText keeps "cd", as read back from shapeList 0.
		designer.propertyEditor.applyProperties();
		File out = new File(dir, "b.xdoc");
		designer.save(out.getPath());
		XDoc back = DocumentIO.readFile(out.getPath());
		assertEquals("cd", back.shapeList.get(0).toString());
		// The inserted image box, at index 1, keeps the chosen file's path as src.
		assertEquals(pic.getPath(), ((ImageBox) back.shapeList.get(1)).src);

		((javax.swing.JMenuItem) designer.frame.getJMenuBar().getMenu(0).getMenuComponent(0)).doClick();
		// After the first File menu item, the title ends with a space and no file name.
		assertEquals("文档设计器 ", designer.frame.getTitle());
		designer.frame.dispose();
	}
}
