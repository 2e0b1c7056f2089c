/*
 * Tests the designer's reference-XML panel through its action map and the real Swing dialogs it
 * opens. load sets an address and reloads it, and act queues a panel action on the event thread so
 * that a modal dialog does not block the test thread. shown polls the open windows until the
 * wanted one appears, or until all dialogs have closed. find searches component trees, and answer
 * and fill operate the confirm and node dialogs. The tests cover loading from a file, inline XML,
 * JSON and SQL, editing with the lock, exporting and saving, and dragging each marker type onto
 * the canvas.
 */
package com.ralritia;

import static org.junit.Assert.*;

import com.hg.sql.DbPool;
import com.hg.swing.QueryDialog;

import java.awt.*;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;

import javax.swing.*;

import org.junit.Test;

/**
 * 参考XML面板:打开各种来源,编辑元素和属性,锁定,导出,拖出各种标记生成元素
 */
public class DesignerXmlTest {
	/**
	 * A no-op given to invokeAndWait; returning from that call means every event queued before it
	 * has been handled.
	 */
	static final Runnable NOTHING = new Runnable() {
		public void run() {
		}
	};
	static final String XML = "<r><item id=\"1\"><name>A</name><price>3</price></item><item id=\"2\"><name>B</name><price>5</price></item></r>";

	static DocDesigner open(File dir) throws Exception {
		return DesignerTest.open(dir, "<xdoc><body><para><text>x</text></para></body></xdoc>");
	}

	static void load(XmlEditorPanel panel, String address) throws Exception {
		panel.setAddress(address);
		// reloadIfChanged gets a connection made from the panel's own document.
		XdocImporter.reloadIfChanged(panel, XmlUtils.createConnection(panel.doc));
	}

	/** 事件线程中稍后执行面板的动作,模态对话框不挡住测试 */
	static void act(final XmlEditorPanel panel, final String action) {
		// Calling the action directly would block the test on any modal dialog it opens, so it
		// runs later on the event thread while the test polls with shown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				panel.getActionMap().get(action).actionPerformed(null);
			}
		});
	}

	/** 等待显示出c类的窗口或含有c类部件的对话框;c为null时等对话框都关闭、事件处理完 */
	static Window shown(Class c) throws Exception {
		// Polls up to 200 times at 50 ms, about 10 seconds, before failing.
		for (int i = 0; i < 200; i++, Thread.sleep(50)) {
			Window[] ws = Window.getWindows();
			Window w = null;
			// With c null, any showing JDialog matches; with c a Window type, a showing window of
			// that type matches; otherwise a showing JDialog that contains a component of type c
			// matches. The last match in the window list wins.
			for (int j = 0; j < ws.length; j++)
				if (ws[j].isShowing() && (c == null ? ws[j] instanceof JDialog : Window.class.isAssignableFrom(c)
						? c.isInstance(ws[j]) : ws[j] instanceof JDialog && find((JDialog) ws[j], c, null) != null))
					w = ws[j];
			// Done when c is null and no dialog shows, or when c is given and a window matched;
			// flushing the event queue first lets pending layout and events finish.
			if ((c == null) == (w == null)) {
				SwingUtilities.invokeAndWait(NOTHING);
				return w;
			}
		}
		throw new AssertionError("no " + c);
	}

	/** c中k类的部件;what不为null时还要名称、提示或动作名为what */
	static Component find(Container c, Class k, String what) {
		// Depth-first search that returns the first component of type k whose name, tooltip or
		// button action name equals what, or the first of type k when what is null.
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component o = c.getComponent(i);
			Action a = o instanceof AbstractButton ? ((AbstractButton) o).getAction() : null;
			if (k.isInstance(o) && (what == null || what.equals(o.getName()) || what.equals(((JComponent) o).getToolTipText())
					|| a != null && what.equals(a.getValue(Action.NAME))))
				return o;
			if (o instanceof Container && find((Container) o, k, what) != null)
				return find((Container) o, k, what);
		}
		return null;
	}

	/** 回答确认框"是" */
	static void answer() throws Exception {
		// Setting the option pane's value to YES closes the dialog that shows it; shown(null) then
		// waits until it has gone.
		final JOptionPane op = (JOptionPane) find(shown(JOptionPane.class), JOptionPane.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				op.setValue(new Integer(JOptionPane.YES_OPTION));
			}
		});
		shown(null);
	}

	/** 执行面板的动作,在显示的结点对话框中填写并确定 */
	static void fill(XmlEditorPanel panel, String action, final String name, final String value) throws Exception {
		// The node dialog is filled and confirmed later on the event thread, so callers follow
		// with shown(null), or with answer() when the confirm step asks a question.
		act(panel, action);
		final NodeEditDialog d = (NodeEditDialog) shown(NodeEditDialog.class);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				d.setValue("name", name);
				d.setValue("value", value);
				d.confirm();
			}
		});
	}

	@Test
	public void opensXmlFileJsonAndSql() throws Exception {
		File dir = Files.createTempDirectory("xmlpanel").toFile();
		XmlEditorPanel panel = open(dir).xmlPanel;
		// 地址栏在树的上方;重新载入后树上仍只有一个双击编辑的监听
		assertEquals(JSplitPane.VERTICAL_SPLIT, panel.getOrientation());
		load(panel, "xml:<a/>");
		// The mouse-listener count before and after a second load must match, so reloading adds no
		// extra double-click listener.
		int n = panel.treePanel.tree.getMouseListeners().length;
		load(panel, "xml:" + XML);
		assertEquals(n, panel.treePanel.tree.getMouseListeners().length);
		Files.write(new File(dir, "r.xml").toPath(), "<f><a>1</a></f>".getBytes("UTF-8"));
		// Triples of address, path and expected value; the JSON text is read back under /obj, so
		// {"a":{"b":"x"}} gives "x" at /obj/a/b.
		String[] loads = {dir + "/r.xml", "/f/a", "1", "json:{\"a\":{\"b\":\"x\"}}", "/obj/a/b", "x"};
		for (int i = 0; i < loads.length; i += 3) {
			load(panel, loads[i]);
			assertEquals(loads[i + 2], panel.doc.xdata.valueOf(loads[i + 1]));
		}
		panel.setAddress("sql:SELECT * FROM ITEM ORDER BY ID");
		// H2 runs INIT when the connection opens, creating and filling ITEM; the escaped semicolon
		// separates the two statements inside the URL. Query rows come back under /rowset/row.
		XdocImporter.reloadIfChanged(panel, new DbPool("t", "jdbc:h2:" + dir + "/db;INIT=CREATE TABLE ITEM(ID INT, NAME VARCHAR(20), "
				+ "PRICE INT)\\;INSERT INTO ITEM VALUES(1,'笔',3),(2,'墨',5)").connect("sa", ""));
		assertEquals("墨", panel.doc.xdata.valueOf("/rowset/row[2]/NAME"));
	}

	@Test
	public void editsLocksExportsAndSaves() throws Exception {
		final File dir = Files.createTempDirectory("xmlpanel").toFile();
		DocDesigner designer = open(dir);
		XmlEditorPanel panel = designer.xmlPanel;
		load(panel, "xml:" + XML);
		((JToggleButton) find(panel, JToggleButton.class, "lock")).doClick();
		panel.treePanel.tree.setSelectionRow(1);
		// Row 1 is the first item. The exported name "my_note" shows that the space in "my note"
		// is replaced, and answer() confirms the question raised on adding.
		fill(panel, "addEle", "my note", "m");
		answer();
		fill(panel, "addAtt", "kind", "pen");
		shown(null);
		panel.treePanel.tree.setSelectionRow(2);
		// The expected export has no="7" and no id attribute or name element, so the edit at row 2
		// renames @id and the delete at row 4 removes name.
		fill(panel, "edit", "no", "7");
		shown(null);
		panel.treePanel.tree.setSelectionRow(4);
		act(panel, "delete");
		answer();
		((JToggleButton) find(panel, JToggleButton.class, "lock")).doClick();
		assertFalse(panel.getActionMap().get("addEle").isEnabled() || panel.treePanel.tree.isEditable());
		act(panel, "exp");
		// The chosen file "e" is written as e.xml, which is the name read back below.
		final JFileChooser fc = (JFileChooser) find(shown(JFileChooser.class), JFileChooser.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				fc.setSelectedFile(new File(dir, "e"));
				fc.approveSelection();
			}
		});
		shown(null);
		// Whitespace is stripped so that the comparison does not depend on the exporter's
		// indentation.
		String text = new String(Files.readAllBytes(new File(dir, "e.xml").toPath()), "UTF-8").replaceAll("\\s", "");
		assertTrue(text, text.contains("<itemkind=\"pen\"no=\"7\"><price>3</price><my_note>m</my_note></item>"));
		designer.save(dir + "/b.xdoc");
		// The saved document carries the edited XML data, including the added kind attribute.
		assertEquals("pen", DocumentIO.readFile(dir + "/b.xdoc").xdata.valueOf("/r/item[1]/@kind"));
	}

	@Test
	public void dragsEachTypeOntoTheCanvas() throws Exception {
		File dir = Files.createTempDirectory("xmlpanel").toFile();
		DocDesigner designer = open(dir);
		XmlEditorPanel panel = designer.xmlPanel;
		load(panel, "xml:" + XML);
		final DocPane pane = designer.getCurrentPane();
		// 行:0 r,1 item,2 @id,3 name,4 price
		String[] drags = {"list", "ml", "barcode", "stxt", "input", "txt", "name", "count", "sum", "guide"};
		// Each drag type is paired with the tree row it is dragged from.
		int[] rows = {1, 1, 4, 3, 3, 3, 2, 4, 4, 1};
		panel.treePanel.tree.expandRow(1);
		for (int i = 0; i < drags.length; i++) {
			// Before the sum drag the box option is turned on, so that drag lands as a boxed shape
			// (shape 5 below); the count drag before it goes into the paragraph.
			if (i == 8)
				((JToggleButton) find(panel, JToggleButton.class, "放入方框，对值、名称和统计项有效")).doClick();
			((JToggleButton) find(panel, JToggleButton.class, drags[i])).doClick();
			panel.treePanel.tree.setSelectionRow(rows[i]);
			final Transferable t = new XmlTransferHandler().createTransferable(panel.treePanel.tree);
			// Drops form a three-column grid 150 apart and rows 80 apart; i = 4 lands at (250,
			// 280).
			final Point at = new Point(100 + 150 * (i % 3), 200 + 80 * (i / 3));
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					pane.pasteTransferable(t, at);
				}
			});
			// The guide drag opens a QueryDialog, which is hidden so that shown(null) can see all
			// dialogs closed.
			if (i == 9)
				shown(QueryDialog.class).setVisible(false);
			shown(null);
		}
		designer.save(dir + "/b.xdoc");
		XDoc back = DocumentIO.readFile(dir + "/b.xdoc");
		// Ten drags give six shapes; the others become text in the first paragraph, checked last.
		assertEquals(6, back.shapeList.size());
		String[] atts = {"sql", "from xs('/r/item')", "expression", "{%xv('/r/item',true)%}", "value", "{%xv('/r/item/price')%}",
				"text", "{%xv('/r/item/name')%}", "name", "name"};
		// Pairs of attribute name and expected value for the first five shapes, in order list, ml,
		// barcode, stxt and input.
		for (int i = 0; i < atts.length; i += 2)
			assertEquals(atts[i + 1], ((DocElement) back.shapeList.get(i / 2)).getAttMap().get(atts[i]));
		assertEquals("{%sum(xs('/r/item/price'),xv())%}", back.shapeList.get(5).toString());
		String para = back.paraList.get(0).toString();
		assertTrue(para, para.contains("{%xv('/r/item/name')%}") && para.contains("id") && para.contains("{%count(xs('/r/item/price'),xv())%}"));
	}
}
