/*
 * Exercises the designer's shape library panel and, in slide view, its page list and thumbnail
 * panel. The first test fills a library file from two shapes and an imported document, deletes an
 * entry, compares the list's thumbnail with renderThumb, and double-clicks an entry to insert it
 * at the caret. The second test types into a page, inserts and deletes pages, reorders pages
 * through the transfer handler, pastes a clipboard image as the thumbnail and then clears it. Each
 * result is saved and read back; find, shown and same are component-search and pixel-compare
 * helpers.
 */
package com.ralritia;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.Test;

/**
 * 图形库的添加、删除、导入和双击插入,幻灯片文档的页面插入、删除、拖动和缩略图,保存后读回
 */
public class DesignerLibraryTest {

	/**
	 * Depth-first search for the first component of cls in child order; when tip is non-null the
	 * match also needs that tooltip, and the cast to JButton then requires cls to be a button
	 * type. A matching subtree is searched twice, once to test and once to return.
	 */
	static Component find(Container c, Class cls, String tip) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (cls.isInstance(child) && (tip == null || tip.equals(((JButton) child).getToolTipText())))
				return child;
			if (child instanceof Container && find((Container) child, cls, tip) != null)
				return find((Container) child, cls, tip);
		}
		return null;
	}

	/** 列表中第index项显示的缩略图 */
	static BufferedImage shown(JList list, int index) {
		// Asks the list's renderer for the unselected, unfocused cell at index and takes the image
		// from its ImageIcon, so the renderer must return a JLabel whose icon holds a
		// BufferedImage.
		JLabel label = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index), index, false, false);
		return (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
	}

	/**
	 * Compares pixels over a's size only; b must be at least as large or getRGB throws, and a
	 * larger b still passes.
	 */
	static boolean same(BufferedImage a, BufferedImage b) {
		for (int x = 0; x < a.getWidth(); x++)
			for (int y = 0; y < a.getHeight(); y++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}

	@Test
	public void libraryAddsDeletesImportsAndInserts() throws Exception {
		File dir = Files.createTempDirectory("library").toFile();
		DocDesigner designer = DesignerTest.open(dir, "<xdoc><body><para><text>ab</text></para>"
				+ "<rect name=\"r1\" x=\"300\" y=\"200\" width=\"120\" height=\"60\" fillColor=\"#ffff00\"/>"
				+ "<ellipse name=\"e1\" x=\"450\" y=\"200\" width=\"100\" height=\"60\" fillColor=\"#00ff00\"/></body></xdoc>");
		DocPane pane = designer.getCurrentPane();
		DocLibraryPanel lib = designer.libPanel;
		String path = new File(dir, "lib.xdoc").getPath();
		// The library is backed by lib.xdoc, so the reads of path below see what addShape,
		// importDoc and deleteSelected wrote.
		lib.insertLibrary(path);
		designer.setActiveItem((ElementPanel) pane.shapes.get(0));
		lib.addShape();
		designer.setActiveItem((ElementPanel) pane.shapes.get(1));
		lib.addShape();
		Files.write(new File(dir, "imp.xdoc").toPath(), "<xdoc><body><para><text>导入</text></para></body></xdoc>".getBytes("UTF-8"));
		lib.importDoc(new File(dir, "imp.xdoc").getPath());
		XDoc back = DocumentIO.readFile(path);
		// Three entries: r1, e1 and the imported document, with e1 wrapped as the first child of
		// entry 1.
		assertEquals(3, back.paraList.size());
		assertEquals("e1", ((Block) ((DocElement) back.paraList.get(1)).children.get(0)).id);

		final JList list = (JList) find(lib, JList.class, null);
		shown(list, 0);
		SwingUtilities.invokeAndWait(new Runnable() { // 列表在事件线程中布局
			public void run() {
				list.setSelectedIndex(0);
			}
		});
		// Deleting selected entry 0 (r1) leaves two entries with e1 first, and the list's cell
		// image must match renderThumb for the new entry 0.
		lib.deleteSelected(true);
		back = DocumentIO.readFile(path);
		assertEquals(2, back.paraList.size());
		assertEquals("e1", ((Block) ((DocElement) back.paraList.get(0)).children.get(0)).id);
		assertTrue(same(lib.renderThumb(0), shown(list, 0)));

		// 双击把选中的条目插在插入点(第一行)
		designer.setActiveItem(pane);
		list.setSelectedIndex(0);
		// A click count of 2 at (5,5) is the double click that inserts the selected entry.
		lib.mouseClicked(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		ElementPanel added = (ElementPanel) pane.shapes.get(pane.shapes.size() - 1);
		// The inserted shape sits one step unit above the first line's y plus 1; for example, a
		// line at y 100 with a step unit of 20 puts it at y 81.
		assertEquals(((Step) pane.lines.get(0)).y + 1, added.getY() + designer.getStepUnit());
		// r1, e1 and the inserted entry give three shapes.
		assertEquals(3, pane.getPrintDoc().shapeList.size());
		designer.frame.dispose();
	}

	@Test
	public void slidePagesAndThumbnail() throws Exception {
		File dir = Files.createTempDirectory("slides").toFile();
		// In slide view each body paragraph holding a rect is one page, giving pages p1, p2 and
		// p3.
		DocDesigner designer = DesignerTest.open(dir, "<xdoc><meta><view>slide</view></meta><body>"
				+ "<para><rect name=\"p1\"><para><text>一</text></para></rect></para>"
				+ "<para><rect name=\"p2\"><para><text>二</text></para></rect></para>"
				+ "<para><rect name=\"p3\"><para><text>三</text></para></rect></para></body></xdoc>");
		PageListPanel pages = designer.pageList;
		designer.thumbPanel.generateThumb();
		// The first page's thumbnail source is kept to show later that the first page changed.
		String first = designer.thumbPanel.getSource();
		pages.selectPage(1);
		ElementPanel page = pages.selector.activeItem;
		// Typing X on page index 1 produces the "X二" text read back at the end.
		page.dispatchEvent(new KeyEvent(page, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'X'));
		pages.insertPage();
		pages.deleteSelected();

		// 把第三页拖到第一页前
		PageTransferHandler handler = (PageTransferHandler) pages.getTransferHandler();
		// Page index 2 is exported, and selectedIndices {0} is where it is dropped, giving the
		// order [三][一][X二].
		pages.selectPage(2);
		Transferable t = handler.createTransferable(pages);
		pages.selectedIndices = new int[] { 0 }; // 放下的位置
		assertTrue(handler.importData(new TransferHandler.TransferSupport(pages, t)));
		handler.exportDone(pages, t, TransferHandler.MOVE);
		designer.thumbPanel.generateThumb(); // 现在的第一页
		assertFalse(first.equals(designer.thumbPanel.getSource()));

		// A 90x60 red image offered on the clipboard only as imageFlavor.
		final BufferedImage image = new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 90, 60);
		g.dispose();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return DataFlavor.imageFlavor.equals(f);
			}

			public Object getTransferData(DataFlavor f) {
				return image;
			}
		}, null);
		// pasteImage stores the image as the thumb meta value, read back as a data:image URI.
		designer.thumbPanel.pasteImage();
		File out = new File(dir, "b.xdoc");
		designer.save(out.getPath());
		XDoc back = DocumentIO.readFile(out.getPath());
		String texts = "";
		for (int i = 0; i < back.paraList.size(); i++)
			texts += "[" + ((DocElement) back.paraList.get(i)).children.get(0) + "]";
		assertEquals("[三][一][X二]", texts);
		assertTrue(back.getMeta("thumb").startsWith("data:image"));

		((JButton) find(designer.thumbPanel, JButton.class, "清除")).doClick();
		designer.save(out.getPath());
		assertEquals("", DocumentIO.readFile(out.getPath()).getMeta("thumb"));
		designer.frame.dispose();
	}
}
