/*
 * Drives the document designer through its Swing controls on small XML documents written to
 * temporary directories, then saves each one and reads it back with DocumentIO to check what was
 * stored. The first test formats all body text with the font toolbar, italicizes a rectangle's
 * text and edits a polygon through the polygon toolbar. The second test switches the format
 * scheme, applies a style-library entry to selected text, and adds a scheme to a document that had
 * none. Each test opens its own designer through DesignerTest.open and disposes the frame at the
 * end.
 */
package com.ralritia;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;

import org.junit.Test;

/**
 * 设计器的文字工具条、多边形工具条、样式库和格式方案,另存后读回
 */
public class DesignerFormatTest {

	/**
	 * Casts the block's first child to TextRun2; callers pass read-back paragraphs whose first
	 * child is the text run, and any other child type throws ClassCastException.
	 */
	static TextRun2 run(Object block) {
		return (TextRun2) ((DocElement) block).children.get(0);
	}

	/** 文字工具条用于选中的文字和选中的图形,多边形工具条在选中多边形时出现 */
	@Test
	public void fontAndPolygonToolBars() throws Exception {
		File dir = Files.createTempDirectory("format").toFile();
		DocDesigner designer = DesignerTest.open(dir, "<xdoc><body><para><text>ab</text></para>"
				+ "<rect name=\"r\" x=\"300\" y=\"100\" width=\"80\" height=\"40\"><para><text>cd</text></para></rect>"
				+ "<polygon name=\"p\" x=\"300\" y=\"300\" width=\"100\" height=\"100\" points=\"0,0 100,0 50,100\"/></body></xdoc>");
		DocPane pane = designer.getCurrentPane();
		FontToolBar bar = designer.headerPanel;
		// Selecting everything first makes the size, strikethrough, format menu and combo changes
		// reach the body text, read back as size 24, strikethrough, format "upper" and valign
		// "top".
		pane.selectAll();
		bar.fontSizeBox.setSelectedItem("24");
		bar.throughlineButton.doClick();
		((JMenu) bar.formatMenuButton.getPopupMenu().getComponent(2)).getItem(0).doClick();
		// "其它"的输入框关掉后格式不变
		new Thread() {
			public void run() {
				try {
					// The one-second wait lets the input box opened by the menu item at index 4
					// appear before the loop runs.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				// The loop disposes every showing JDialog, not just the input box.
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++)
					if (windows[i] instanceof JDialog && windows[i].isShowing())
						windows[i].dispose();
			}
		}.start();
		((JMenuItem) bar.formatMenuButton.getPopupMenu().getComponent(4)).doClick();
		((JComboBox) bar.getComponent(bar.getComponentCount() - 1)).setSelectedIndex(2);
		// Clearing the selection keeps the italic below on the rectangle's own text, which is
		// checked through shapeList index 0.
		pane.clearAllSelection();

		designer.activateElement((ElementPanel) pane.shapes.get(0), true);
		bar.italicButton.doClick();
		// The polygon toolbar is hidden while the rectangle is active and becomes visible once the
		// polygon is activated.
		assertFalse(designer.toolPanel.isVisible());

		DrawView polygon = (DrawView) pane.shapes.get(1);
		designer.activateElement(polygon, true);
		assertTrue(designer.toolPanel.isVisible());
		((AbstractButton) designer.toolPanel.getComponent(6)).doClick();
		((AbstractButton) designer.toolPanel.getComponent(1)).doClick();
		// The read-back points "8,0 108,0 58,100 50,50" are the original three points shifted by 8
		// in x, plus a fourth point 50,50.
		polygon.dispatchEvent(new MouseEvent(polygon, MouseEvent.MOUSE_CLICKED, 0, 0, 54, 54, 1, false, MouseEvent.BUTTON1));

		File out = new File(dir, "b.xdoc");
		designer.save(out.getPath());
		XDoc back = DocumentIO.readFile(out.getPath());
		TextRun2 text = run(back.paraList.get(0));
		assertEquals(24, text.font.getSize());
		assertTrue(text.strikethrough);
		assertEquals("upper", text.format);
		assertEquals("top", text.valign);
		assertTrue(run(((DocElement) back.shapeList.get(0)).children.get(0)).font.isItalic());
		assertEquals("8,0 108,0 58,100 50,50", ((SheetModel) back.shapeList.get(1)).pointsText);
		designer.frame.dispose();
	}

	/** 切换文档的格式方案改变该样式的文字;样式库的样式用到选中的文字;没有方案的文档新建方案后可以保存 */
	@Test
	public void stylesAndSchemes() throws Exception {
		File dir = Files.createTempDirectory("format").toFile();
		// The style block holds two schemes, "一" and "二", each defining class 正文 with red or green
		// text; "一" starts selected, so the body text is red.
		DocDesigner designer = DesignerTest.open(dir, "<xdoc><style selected=\"一\">"
				+ "<rect name=\"一\"><para><text fontColor=\"#ff0000\">正文</text></para></rect>"
				+ "<rect name=\"二\"><para><text fontColor=\"#00ff00\">正文</text></para></rect></style>"
				+ "<body><para class=\"正文\"><text class=\"正文\" fontColor=\"#ff0000\">ab</text></para></body></xdoc>");
		((JComboBox) designer.schemePanel.toolBar2.getComponent(3)).setSelectedItem("二");
		// Choosing "二" in the combo at index 3 of toolBar2 turns the class-正文 text green and makes
		// "二" the selected scheme in the saved file.
		File out = new File(dir, "b.xdoc");
		designer.save(out.getPath());
		XDoc back = DocumentIO.readFile(out.getPath());
		assertEquals(Color.GREEN, run(back.paraList.get(0)).fontColor);
		assertEquals("二", back.ctx.selected.id);

		File lib = new File(dir, "style.xdoc");
		// The library holds one paragraph whose text has fontSize 30; list index 0 picks it.
		Files.write(lib.toPath(), "<xdoc><body><para><text fontSize=\"30\">大字</text></para></body></xdoc>".getBytes("UTF-8"));
		StyleLibPanel styles = new StyleLibPanel(designer, lib.getPath());
		((JList) ((JScrollPane) styles.getComponent(1)).getViewport().getView()).setSelectedIndex(0);
		designer.getCurrentPane().selectAll();
		// With all text selected, the entry is applied to the body text, which reads back as size
		// 30 with className "大字", the entry's text.
		styles.addShapeAtSelection();
		designer.save(out.getPath());
		TextRun2 text = run(DocumentIO.readFile(out.getPath()).paraList.get(0));
		assertEquals(30, text.font.getSize());
		assertEquals("大字", text.className);

		// Overwriting b.xdoc with a document without a style block leaves ctx.items empty until
		// addShape creates one scheme; writeFile then stores the scheme count read back as 1.
		Files.write(out.toPath(), "<xdoc><body><para><text>ab</text></para></body></xdoc>".getBytes("UTF-8"));
		designer.openPath(out.getPath(), "");
		designer.schemePanel.addShape();
		DocumentIO.writeFile(designer.getCurrentPane().getPrintDoc(), out.getPath());
		assertEquals(1, DocumentIO.readFile(out.getPath()).ctx.items.size());
		designer.frame.dispose();
	}
}
