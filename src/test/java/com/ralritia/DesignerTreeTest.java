/*
 * Tests the data item tree and the outline panel of the designer. open creates an H2 table ITEM
 * with two rows, then a document with a parameter, a connection, inline XML data, headings and
 * data elements d, g, ch, t2 and x. Helpers locate the tree inside dataTree, expand paths by node
 * text, click popup items through reflection, and close message boxes from a timer while capturing
 * their text. The tests check the tree's nodes, search, copy and refresh; exporting field
 * expressions and aggregates, pasting them and running the document; double-click activation and
 * focus-driven selection; and the outline's update after typing in a heading.
 */
package com.ralritia;

import static org.junit.Assert.*;

import com.hg.doc.tree.DocTree;
import com.hg.doc.tree.XmlNode;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/** 数据项树和大纲:显示、查找、复制、刷新、拖放公式后运行、激活与显示元素结点、大纲跟随标题 */
public class DesignerTreeTest {

	/** 参数、H2上的数据列表、分组、图表、表格和XML数据 */
	static DocDesigner open(File dir) throws Exception {
		// A file database under dir with user sa and an empty password; the document's conn uses
		// the same URL, so elements d and g read these two rows.
		Connection c = DriverManager.getConnection("jdbc:h2:" + dir.getPath() + "/db", "sa", "");
		c.createStatement().execute("CREATE TABLE ITEM(ID INT, NAME VARCHAR(10), PRICE INT);"
				+ "INSERT INTO ITEM VALUES(1,'笔',3),(2,'墨',5)");
		c.close();
		// Table x queries the inline xdata through xs('/items/item') instead of a connection.
		String xml = "<xdoc><param name=\"who\" caption=\"姓名\" value=\"张三\"/>"
				+ "<conn name=\"db\" driver=\"org.h2.Driver\" url=\"jdbc:h2:" + dir.getPath() + "/db\" user=\"sa\" password=\"\"/>"
				+ "<xdata><items><item id=\"7\" name=\"甲\"/><item id=\"8\" name=\"乙\"/></items></xdata><body>"
				+ "<para heading=\"1\"><text>第一章</text></para><para heading=\"2\"><text>第一节</text></para>"
				+ "<para><text>正文</text></para><para heading=\"1\"><text>第二章</text></para>"
				+ "<table name=\"d\" x=\"100\" y=\"200\" width=\"300\" height=\"30\" url=\"db\" sql=\"SELECT * FROM ITEM ORDER BY ID\"/>"
				+ "<group name=\"g\" x=\"100\" y=\"260\" width=\"160\" height=\"40\" url=\"db\" sql=\"SELECT * FROM ITEM\"/><chart name=\"ch\" x=\"300\" y=\"260\" width=\"160\" height=\"100\" dataRef=\"d\"/>"
				+ "<table2 name=\"t2\" x=\"100\" y=\"400\" width=\"200\" height=\"30\" rowHeights=\"30\" colWidths=\"200\"/>"
				+ "<table name=\"x\" x=\"100\" y=\"500\" width=\"300\" height=\"30\" sql=\"xs('/items/item')\"/></body></xdoc>";
		return DesignerTest.open(dir, xml);
	}

	static DocTree tree(DocDesigner designer) {
		// dataTree holds the search toolbar at index 0, the scrolled tree at index 1 and a toolbar
		// of toggles at index 2.
		return (DocTree) ((JScrollPane) designer.dataTree.getComponent(1)).getViewport().getView();
	}

	/** 按结点文字逐级展开,返回路径 */
	static TreePath path(DocTree tree, String[] names) {
		// From the root, each step expands the current node and moves to the child whose text
		// equals the next name; if several match the last wins, and a missing name leaves the path
		// unchanged.
		TreePath p = new TreePath(tree.getModel().getRoot());
		for (int i = 0; i < names.length; i++) {
			tree.expandPath(p);
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) p.getLastPathComponent();
			for (int j = 0; j < n.getChildCount(); j++)
				if (n.getChildAt(j).toString().equals(names[i]))
					p = p.pathByAddingChild(n.getChildAt(j));
		}
		// Only the last component is checked, so a missing middle name fails only if it changes
		// the final node.
		assertEquals(names[names.length - 1], p.getLastPathComponent().toString());
		return p;
	}

	static void popup(DocTree tree, int item) throws Exception {
		// popupMenu is private and is read by reflection; these tests use item 0 to copy the
		// expression and item 1 to refresh.
		Field f = DocTree.class.getDeclaredField("popupMenu");
		f.setAccessible(true);
		((JMenuItem) ((JPopupMenu) f.get(tree)).getComponent(item)).doClick();
	}

	/** 定时关闭弹出的消息框,返回其文字 */
	static String answer(Runnable r) {
		// One-element array so the listener can store the message.
		final String[] text = { null };
		// The Swing timer fires every 200 ms on the event thread; while r blocks in a modal
		// message, it reads the JOptionPane message and disposes the dialog. If no dialog appears
		// the result is null, and with several the last one wins.
		Timer timer = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Window[] ws = Window.getWindows();
				for (int j = 0; j < ws.length; j++)
					if (ws[j] instanceof JDialog && ws[j].isShowing()) {
						text[0] = String.valueOf(((JOptionPane) ((JDialog) ws[j]).getContentPane().getComponent(0)).getMessage());
						ws[j].dispose();
					}
			}
		});
		timer.start();
		r.run();
		timer.stop();
		return text[0];
	}

	@Test
	public void showsFindsCopiesAndRefreshes() throws Exception {
		DocDesigner designer = open(Files.createTempDirectory("tree").toFile());
		DocTree tree = tree(designer);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// Top-level nodes in order: parameters, content, foreground, background, predefined.
		assertEquals("[参数, 内容, 前景, 背景, 预定义]", java.util.Collections.list(root.children()).toString());
		path(tree, new String[] { "参数", "姓名" });
		path(tree, new String[] { "预定义", "页码" });
		path(tree, new String[] { "内容", "g", "字段", "PRICE" });
		path(tree, new String[] { "内容", "x", "字段", "name" });
		tree.setSelectionPath(path(tree, new String[] { "内容", "d", "字段", "NAME" }));
		final JTextField find = (JTextField) ((JToolBar) designer.dataTree.getComponent(0)).getComponent(1);
		find.setText("唯一计数");
		// Searching from the selected NAME node selects the node "唯一计数".
		find.postActionEvent();
		assertEquals("唯一计数", tree.getSelectionPath().getLastPathComponent().toString());
		find.setText("zzz");
		// A search with no match shows a message box with "未找到".
		assertEquals("未找到", answer(new Runnable() {
			public void run() {
				find.postActionEvent();
			}
		}));
		tree.setSelectionPath(path(tree, new String[] { "内容", "d", "字段", "NAME" }));
		popup(tree, 0);
		// Copying field NAME of d gives the expression {%$d.NAME%}.
		assertEquals("{%$d.NAME%}", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		((ElementPanel) designer.getCurrentPane().shapes.get(0)).model.id = "dd";
		// After shape 0's id is changed to dd, refreshing 内容 through item 1 shows a node dd.
		tree.setSelectionPath(path(tree, new String[] { "内容" }));
		popup(tree, 1);
		path(tree, new String[] { "内容", "dd" });
		designer.frame.dispose();

		// a predefined group lists the same children when it is built again
		XmlNode group = new XmlNode(DocumentHelper.parseText("<g><k name=\"a\"/><k name=\"b\"/></g>").getRootElement(), "g", null, false);
		// Calling it twice still gives two children, so a rebuild does not append to earlier
		// results.
		assertEquals(2, group.buildChildren().size());
		assertEquals(2, group.buildChildren().size());
	}

	@Test
	public void dragsFieldExpressionAndAggregateIntoTheRunDocument() throws Exception {
		DocDesigner designer = open(Files.createTempDirectory("tree").toFile());
		DocTree tree = tree(designer);
		DocPane pane = designer.getCurrentPane();
		ElementPanel list = (ElementPanel) pane.shapes.get(0);
		JToolBar bar = (JToolBar) designer.dataTree.getComponent(2);
		((JToggleButton) bar.getComponent(0)).setSelected(true);
		// A private clipboard keeps the export away from the system clipboard.
		Clipboard clip = new Clipboard("drag");
		tree.setSelectionPath(path(tree, new String[] { "内容", "d", "字段", "NAME" }));
		tree.getTransferHandler().exportToClipboard(tree, clip, TransferHandler.COPY);
		// Pasting into list element d at (10,10) adds a child holding the field expression.
		list.pasteTransferable(clip.getContents(null), new Point(10, 10));
		assertEquals("{%$d.NAME%}", ((ElementPanel) list.shapes.get(0)).getPlainText());
		tree.setSelectionPaths(new TreePath[] { path(tree, new String[] { "参数", "姓名" }),
				path(tree, new String[] { "内容", "d", "字段", "PRICE", "求和" }) });
		tree.getTransferHandler().exportToClipboard(tree, clip, TransferHandler.COPY);
		int n = pane.shapes.size();
		pane.pasteTransferable(clip.getContents(null), new Point(600, 100));
		assertEquals(n + 2, pane.shapes.size());
		assertEquals("{%$p.who%}", ((ElementPanel) pane.shapes.get(n)).getPlainText());
		assertEquals("{%sum(s('d'),PRICE)%}", ((ElementPanel) pane.shapes.get(n + 1)).getPlainText());
		((JToggleButton) bar.getComponent(3)).setSelected(true);
		tree.getTransferHandler().exportToClipboard(tree, clip, TransferHandler.COPY);
		// With toggle 3 selected, the export is the node captions joined by "\n".
		assertEquals("姓名\n求和", clip.getData(DataFlavor.stringFlavor));
		// Running the document fills in the two ITEM names, the parameter value 张三 and 8, an id
		// from the xdata items.
		XDoc run = XmlUtils.runDocument(null, pane.getPrintDoc(), new HashMap());
		String xml = DocLoader.toXml(run).asXML();
		assertTrue(xml, xml.indexOf(">笔<") > 0 && xml.indexOf(">墨<") > 0);
		assertTrue(xml, xml.indexOf(">张三<") > 0);
		assertTrue(xml, xml.indexOf(">8<") > 0);
		designer.frame.dispose();
	}

	@Test
	public void doubleClickActivatesAndSelectionRevealsNode() throws Exception {
		DocDesigner designer = open(Files.createTempDirectory("tree").toFile());
		final DocTree tree = tree(designer);
		DocPane pane = designer.getCurrentPane();
		tree.setSelectionPath(path(tree, new String[] { "内容", "x" }));
		// Double-clicking with x selected activates shape 4, since the shapes are d, g, ch, t2 and
		// x in that order.
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		assertSame(pane.shapes.get(4), designer.getActiveSelection());
		final ElementPanel chart = (ElementPanel) pane.shapes.get(2);
		final Object[] shown = new Object[1];
		// 在事件线程中一次做完,窗口真正的焦点事件插不进来
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// A focus gain on the chart selects its node ch in the tree.
				chart.dispatchEvent(new FocusEvent(chart, FocusEvent.FOCUS_GAINED));
				shown[0] = tree.getSelectionPath().getLastPathComponent();
			}
		});
		assertEquals("ch", shown[0].toString());
		designer.frame.dispose();
	}

	@Test
	public void outlineFollowsHeadings() throws Exception {
		DocDesigner designer = open(Files.createTempDirectory("tree").toFile());
		javax.swing.JTree outline = designer.navPanel.tree;
		// Only level-1 headings are top-level; with the root at row 0, 第一节 at row 2 sits under
		// 第一章.
		assertEquals("[第一章, 第二章]", java.util.Collections.list(((DefaultMutableTreeNode) outline.getModel().getRoot()).children()).toString());
		assertEquals("第一节", outline.getPathForRow(2).getLastPathComponent().toString());
		final DocPane pane = designer.getCurrentPane();
		// 在事件线程中一次做完,窗口真正的焦点事件插不进来
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				pane.dispatchEvent(new FocusEvent(pane, FocusEvent.FOCUS_GAINED));
				// Typing at the caret, which is at the start of the first heading, changes the
				// outline label at row 1 to 新第一章.
				DesignerTest.type(pane, "新");
			}
		});
		assertEquals("新第一章", outline.getPathForRow(1).getLastPathComponent().toString());
		designer.frame.dispose();
	}
}
