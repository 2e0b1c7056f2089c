/*
 * Edits documents in an open designer through its named actions, toolbar buttons, the system
 * clipboard and the drag-and-drop methods of the canvas. It then saves with saved, which also
 * disposes the frame, and checks the document read back from the file. Expected texts put each
 * paragraph in brackets. Clipboard content is installed as a one-flavor Transferable. Drags are
 * fed hand-built events instead of a real mouse gesture.
 */
package com.ralritia;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.Test;

/**
 * 编辑菜单和编辑工具栏:从系统剪贴板粘贴、全选、清除格式、在文本框中编辑、入框出框、查找替换,另存后读回
 */
public class DesignerEditTest {

	/**
	 * Runs the named action straight from the menu factory with a null event, on the calling
	 * thread.
	 */
	static void act(DocDesigner designer, String name) {
		((Action) designer.menuFactory.getActions().get(name)).actionPerformed(null);
	}

	static void clip(final DataFlavor flavor, final Object data) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { flavor };
			}
			public boolean isDataFlavorSupported(DataFlavor f) {
				return f.equals(flavor);
			}
			public Object getTransferData(DataFlavor f) {
				// Strings go out as a StringReader, matching the Reader class of the HTML flavor
				// used below; other data goes out as given.
				return data instanceof String ? new StringReader((String) data) : data;
			}
		}, null);
	}

	/**
	 * Saves to b.xdoc in dir, disposes the designer frame and parses the file back into a new
	 * XDoc.
	 */
	static XDoc saved(DocDesigner designer, File dir) throws Exception {
		File out = new File(dir, "b.xdoc");
		designer.save(out.getPath());
		designer.frame.dispose();
		return DocumentIO.readFile(out.getPath());
	}

	/**
	 * Depth first: children of a matching container are searched as well.
	 */
	static void collect(Container c, Class type, ArrayList found) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (type.isInstance(child))
				found.add(child);
			if (child instanceof Container)
				collect((Container) child, type, found);
		}
	}

	/** 按文字或提示点击c中的按钮 */
	static void click(Container c, String text) {
		ArrayList buttons = new ArrayList();
		collect(c, AbstractButton.class, buttons);
		for (int i = 0; i < buttons.size(); i++) {
			AbstractButton b = (AbstractButton) buttons.get(i);
			// Every matching button is clicked, at once on the calling thread, unlike press in the
			// dialog tests, which stops at the first and queues the click.
			if (text.equals(b.getText()) || text.equals(b.getToolTipText()))
				b.doClick();
		}
	}

	/** 从系统剪贴板粘贴HTML(两段,在文字中间)、文字、图片(在光标处)和图片文件 */
	@Test
	public void pastesHtmlTextImageAndFile() throws Exception {
		File dir = Files.createTempDirectory("designer").toFile();
		DocDesigner designer = DesignerTest.open(dir, "<xdoc><body><para><text>ab</text></para></body></xdoc>");
		DocPane pane = designer.getCurrentPane();
		// Offset 1 puts the caret between a and b, so the two HTML paragraphs split "ab" into "aX"
		// and "Yb".
		pane.cursor.offset = 1;
		clip(new DataFlavor("text/html;class=java.io.Reader"), "<html><body><p>X</p><p>Y</p></body></html>");
		act(designer, "paste");
		assertEquals("[aX][Yb]", DesignerTest.texts(pane.getPrintDoc()));
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("T"), null);
		act(designer, "paste");
		clip(DataFlavor.imageFlavor, new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB));
		act(designer, "paste");
		ElementPanel image = (ElementPanel) pane.shapes.get(0);
		Step line = (Step) pane.lines.get(pane.cursor.line);
		// The pasted image is placed at the caret: its top lies above the bottom of the caret's
		// line.
		assertTrue(image.getY() < line.y + line.height);
		File png = new File(dir, "p.png");
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		clip(DataFlavor.javaFileListFlavor, java.util.Collections.singletonList(png));
		act(designer, "paste");

		XDoc back = saved(designer, dir);
		assertEquals(2, back.shapeList.size());
		// The clipboard image is stored inline as a data URL, while the pasted file keeps its
		// path.
		assertTrue(((ImageBox) back.shapeList.get(0)).src.startsWith("data:image"));
		assertTrue(((ImageBox) back.shapeList.get(1)).src.endsWith("p.png"));
		assertTrue(DesignerTest.texts(back).indexOf("T") > 0);
	}

	/** 全选后清除格式:文字不再加粗,矩形的填充色清除而位置不变 */
	@Test
	public void clearsFormatOfAll() throws Exception {
		File dir = Files.createTempDirectory("designer").toFile();
		DocDesigner designer = DesignerTest.open(dir, "<xdoc><body><para><text fontBold=\"true\" fontColor=\"#ff0000\">ab</text></para>"
				+ "<rect name=\"r\" x=\"300\" y=\"200\" width=\"80\" height=\"40\" fillColor=\"#ffff00\"/></body></xdoc>");
		act(designer, "selectAll");
		click(designer, "清除格式");
		XDoc back = saved(designer, dir);
		assertFalse(((TextRun2) ((Paragraph2) back.paraList.get(0)).children.get(0)).font.isBold());
		Block rect = (Block) back.shapeList.get(0);
		assertEquals(300, rect.x);
		assertEquals(200, rect.y);
		assertEquals(java.awt.Color.WHITE, rect.fillColor);
	}

	/** 编辑文本打开文本对话框,确定后写回当前元素 */
	@Test
	public void editsTextInTheDialog() throws Exception {
		File dir = Files.createTempDirectory("designer").toFile();
		final DocDesigner designer = DesignerTest.open(dir, "<xdoc><body><para><text>ab</text></para>"
				+ "<rect name=\"r\" x=\"300\" y=\"200\" width=\"80\" height=\"40\"><para><text>旧</text></para></rect></body></xdoc>");
		// The rectangle becomes the active item, so the edit action works on its text.
		designer.setActiveItem((ElementPanel) designer.getCurrentPane().shapes.get(0));
		// A Swing timer answers the dialog from the event thread. Every 100 ms it looks for a
		// showing TextEditDialog, fills and confirms it, then stops, so the test need not wait on
		// act.
		final Timer timer = new Timer(100, null);
		timer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Window[] w = Window.getWindows();
				for (int i = 0; i < w.length; i++)
					if (w[i] instanceof TextEditDialog && w[i].isShowing()) {
						((TextEditDialog) w[i]).editPanel.setText("新文字");
						((TextEditDialog) w[i]).confirm();
						timer.stop();
					}
			}
		});
		timer.start();
		act(designer, "edit");
		assertEquals("新文字", ((DocElement) saved(designer, dir).shapeList.get(0)).toString());
	}

	/** 选中的文字入框成为行内文本框(画出时位于文字行中),出框后成为浮动图形 */
	@Test
	public void movesTextIntoABoxAndOut() throws Exception {
		File dir = Files.createTempDirectory("designer").toFile();
		DocDesigner designer = DesignerTest.open(dir, "<xdoc><body><para><text>abc</text></para></body></xdoc>");
		DocPane pane = designer.getCurrentPane();
		assertTrue(pane.find("b", false));
		act(designer, "inbox");
		assertEquals(1, pane.overlays.size());
		ElementPanel box = (ElementPanel) pane.overlays.get(0);
		// Painting lays the inline box out within the text line; only after that does it have a
		// positive position.
		pane.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
		assertTrue(box.getX() > 0 && box.getY() > 0);
		designer.setActiveItem(box);
		act(designer, "outbox");
		// outbox removes the overlay and turns the box's text into a floating shape, leaving "ac"
		// in the paragraph.
		assertEquals(0, pane.overlays.size());
		XDoc back = saved(designer, dir);
		assertEquals("[ac]", DesignerTest.texts(back));
		assertEquals("b", ((DocElement) back.shapeList.get(0)).toString());
	}

	/** 编辑菜单的查找替换显示大纲下的查找栏,全部替换 */
	@Test
	public void findsAndReplaces() throws Exception {
		File dir = Files.createTempDirectory("designer").toFile();
		DocDesigner designer = DesignerTest.open(dir, "<xdoc><body><para><text>hello a</text></para><para><text>hello b</text></para></body></xdoc>");
		act(designer, "search");
		ArrayList fields = new ArrayList();
		// The find bar's first text field holds the search text and the second the replacement.
		collect(designer.navPanel, JTextField.class, fields);
		((JTextField) fields.get(0)).setText("hello");
		((JTextField) fields.get(1)).setText("HI");
		click(designer.navPanel, "查找下一个");
		// Find next selects the first "hello" before all occurrences are replaced.
		assertTrue(designer.getCurrentPane().hasSelection());
		click(designer.navPanel, "全部替换");
		assertEquals("[HI a][HI b]", DesignerTest.texts(saved(designer, dir)));
	}

	/** 拖动选中的文字到第二段末尾:拖放经过画布自己的dragGestureRecognized、dragEnter、dragOver和drop,文字移到落点 */
	@Test
	public void dragsSelectedTextToTheDropPoint() throws Exception {
		File dir = Files.createTempDirectory("designer").toFile();
		DocDesigner designer = DesignerTest.open(dir, "<xdoc><body><para><text>AAAA BBBB</text></para><para><text>cd</text></para></body></xdoc>");
		final DocPane pane = designer.getCurrentPane();
		assertTrue(pane.find("BBBB", false));
		// Marking the press as inside the selection makes the gesture a drag of the selected text.
		pane.pressedInSelection = true;
		final Transferable[] dragged = new Transferable[1];
		final MouseEvent press = new MouseEvent(pane, MouseEvent.MOUSE_DRAGGED, 0, 0, 10, 10, 0, false);
		// Overriding startDrag captures the Transferable instead of starting a real drag, and
		// getTriggerEvent supplies the press at (10, 10).
		DragGestureEvent gesture = new DragGestureEvent(DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(pane,
				DnDConstants.ACTION_MOVE, pane), DnDConstants.ACTION_MOVE, new Point(10, 10), java.util.Collections.singletonList(press)) {
			public java.awt.event.InputEvent getTriggerEvent() {
				return press;
			}
			public void startDrag(Cursor c, Transferable t, DragSourceListener l) {
				dragged[0] = t;
			}
		};
		pane.dragGestureRecognized(gesture);
		Step line = (Step) pane.lines.get(1);
		// x 700 lies past the end of the short second line, at its vertical middle, so the drop
		// lands after "cd".
		Point end = new Point(700, line.y + line.height / 2);
		// The drag event answers flavor questions from the captured Transferable, as a real drop
		// target would see them.
		DropTargetDragEvent over = new DropTargetDragEvent(new java.awt.dnd.DropTarget(pane, pane).getDropTargetContext(), end,
				DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY_OR_MOVE) {
			public DataFlavor[] getCurrentDataFlavors() {
				return dragged[0].getTransferDataFlavors();
			}
			public boolean isDataFlavorSupported(DataFlavor f) {
				return dragged[0].isDataFlavorSupported(f);
			}
		};
		pane.dragEnter(over);
		pane.dragOver(over);
		pane.drop(new DropTargetDropEvent(over.getDropTargetContext(), end, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY_OR_MOVE) {
			public Transferable getTransferable() {
				return dragged[0];
			}
		});
		assertEquals("[AAAA ][cdBBBB]", DesignerTest.texts(saved(designer, dir)));
		// a move that no target takes puts the text back
		assertTrue(pane.find("AAAA", false));
		pane.pressedInSelection = true;
		pane.dragGestureRecognized(gesture);
		assertTrue(pane.find("cd", false)); // the caret follows the pointer over other text
		// This DragSourceDropEvent constructor reports no successful drop, so the drag of "AAAA"
		// ends without a target.
		pane.dragDropEnd(new DragSourceDropEvent(new DragSourceContext(gesture, null, null, null, dragged[0], pane)));
		assertEquals("[AAAA ][cdBBBB]", DesignerTest.texts(saved(designer, dir)));
	}

	/** 查找从部分匹配断开处的字符重新开始;居中段落换行前的一行也居中 */
	@Test
	public void findsAfterAPartialMatchAndCentresEachLine() throws Exception {
		DocDesigner designer = DesignerTest.open(Files.createTempDirectory("designer").toFile(),
				"<xdoc><body><para align=\"center\"><text>aab&#10;cd</text></para></body></xdoc>");
		DocPane pane = designer.getCurrentPane();
		// In "aab", a match tried from offset 0 breaks at the second a. The search restarts at
		// that a, so the match starts at offset 1.
		assertTrue(pane.find("ab", false));
		assertEquals(1, pane.selection.start.offset);
		// With centre alignment, the line ending at the &#10; newline starts right of zero.
		assertTrue(((Step) pane.lines.get(0)).x > 0);
		designer.frame.dispose();
	}
}
