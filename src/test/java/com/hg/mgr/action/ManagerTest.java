/*
 * Runs the database manager application against a live JdbcServer and drives it as a user would.
 * Starting from one database, it creates a second from the toolbar, changes a password, and tries
 * a drop that is refused while a user session is open. It then refreshes the tree, runs scripts
 * and exits. The mgr.* system properties are set before VDBApplet.main so the manager can reach
 * the server with the admin account. press clicks a button on the event thread and answers each
 * input dialog in turn; children renders the tree's top level.
 */
package com.hg.mgr.action;

import static org.junit.Assert.*;

import com.hg.jdbc.JdbcServer;
import com.hg.mgr.VDBApplet;
import com.hg.mgr.tree.ManagerTree;
import com.hg.mgr.tree.NodeInfo;
import com.hg.sql.DbConnection;
import com.hg.sql.DatabaseManager;
import com.hg.util.SysMgr;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/**
 * The database manager as its main starts it, against a running JDBC server.
 */
public class ManagerTest {

	private static ArrayList find(Container c, Class type, ArrayList found) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (type.isInstance(child)) {
				found.add(child);
			}
			if (child instanceof Container) {
				find((Container) child, type, found);
			}
		}
		return found;
	}

	/** presses a toolbar button on the event thread and answers its input dialogs */
	private static void press(final AbstractButton b, String[] answers) throws Exception {
		// The click is posted to the event thread because it opens modal dialogs, which this
		// thread then answers.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		// Each answer waits up to 5 s for a showing dialog, fills its input and presses OK; the
		// closing invokeAndWait lets queued event work finish before the caller checks results.
		for (int a = 0; a < answers.length; a++) {
			JOptionPane pane = null;
			for (int t = 0; t < 100 && pane == null; t++) {
				Thread.sleep(50);
				Window[] ws = Window.getWindows();
				for (int i = 0; i < ws.length; i++) {
					if (ws[i] instanceof JDialog && ws[i].isShowing()) {
						pane = (JOptionPane) find((Container) ws[i], JOptionPane.class, new ArrayList()).get(0);
					}
				}
			}
			pane.setInputValue(answers[a]);
			pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
			Thread.sleep(200);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	private static String children(DefaultMutableTreeNode root) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < root.getChildCount(); i++) {
			NodeInfo info = (NodeInfo) ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject();
			// Name plus + when started and - when stopped; e.g. a started and b stopped give "a+
			// b-".
			sb.append(info.name).append(info.started ? "+" : "").append(info.stopped ? "-" : "").append(" ");
		}
		return sb.toString().trim();
	}

	@Test
	public void managerListsCreatesAndDropsDatabases() throws Exception {
		SysMgr.homePath = Files.createTempDirectory("hgmgr").toString() + "/";
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// Set before VDBApplet.main, with the same port and admin account the server and the local
		// manager use.
		System.setProperty("mgr.port", String.valueOf(port));
		System.setProperty("mgr.user", "admin");
		System.setProperty("mgr.password", "secret");
		JdbcServer server = new JdbcServer();
		server.start(port);
		DatabaseManager local = new DatabaseManager();
		// Database a is created through the $mgr admin connection; a wrong admin password must
		// raise HgException.
		local.connect("$mgr", "admin", "secret").execute("CREATE DATABASE a USER sa PASSWORD 'pw'");
		try {
			local.connect("$mgr", "admin", "wrong");
			fail();
		} catch (com.hg.util.HgException e) {
		}
		try {
			VDBApplet.main(new String[0]);
			Frame frame = null;
			Frame[] fs = Frame.getFrames();
			for (int i = 0; i < fs.length; i++) {
				// The manager window is the showing frame whose title starts with HGSQL.
				if (fs[i].isShowing() && fs[i].getTitle().startsWith("HGSQL")) {
					frame = fs[i];
				}
			}
			ManagerTree tree = (ManagerTree) find(frame, ManagerTree.class, new ArrayList()).get(0);
			ManagerPanel panel = (ManagerPanel) find(frame, ManagerPanel.class, new ArrayList()).get(0);
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			// a exists but has no open session, so it shows as stopped.
			assertEquals("a-", children(root));
			assertEquals(1, panel.entries.getRowCount());

			ArrayList buttons = find(panel, AbstractButton.class, new ArrayList());
			// Button indices follow the panel's component order. Button 1 adds an entry from name,
			// user and password, which stays marked as new until button 5 applies it and b's
			// database file appears.
			press((AbstractButton) buttons.get(1), new String[] { "b", "sa", "pw" });
			assertEquals("新建", panel.entries.getValueAt(1, 1));
			press((AbstractButton) buttons.get(5), new String[0]);
			assertTrue(new File(SysMgr.homePath + "db/b.mv.db").exists());
			assertEquals(2, panel.entries.getRowCount());

			DbConnection user = local.connect("b", "sa", "pw");
			panel.table.setRowSelectionInterval(0, 0);
			// With row 0 (a) selected, button 2 sets a's user password to pw2, which the later
			// connect with pw2 confirms.
			press((AbstractButton) buttons.get(2), new String[] { "sa", "pw2" });
			panel.table.setRowSelectionInterval(1, 1);
			// With row 1 (b) selected, button 3 marks it for dropping; button 5 then tries the
			// drop while user's session is open.
			press((AbstractButton) buttons.get(3), new String[0]);
			// the drop is refused while b is in use: its error dialog is dismissed
			press((AbstractButton) buttons.get(5), new String[] { "" });
			local.connect("a", "sa", "pw2").close();
			assertTrue("dropped while in use", new File(SysMgr.homePath + "db/b.mv.db").exists());
			user.close();

			// the tree: a refresh with nothing selected does nothing, with the root selected it reloads
			java.lang.reflect.Field menu = ManagerTree.class.getDeclaredField("popupMenu");
			menu.setAccessible(true);
			AbstractButton refresh = (AbstractButton) ((JPopupMenu) menu.get(tree)).getComponent(0);
			local.connect("$mgr", "admin", "secret").execute("DROP DATABASE b");
			DbConnection open = local.connect("a", "sa", "pw2");
			tree.clearSelection();
			refresh.doClick();
			assertEquals("a-", children(root));
			// Row 0 is the root; reloading shows b gone and a started by the open connection.
			tree.setSelectionRow(0);
			refresh.doClick();
			assertEquals("a+", children(root));
			open.close();

			panel.script.setText("SHOW DATABASES");
			((AbstractButton) buttons.get(0)).doClick();
			// The script runs asynchronously, so poll up to 5 s for output; the result is a
			// tab-separated header line followed by one row.
			for (int t = 0; t < 50 && panel.result.getText().length() == 0; t++) {
				Thread.sleep(100);
			}
			assertEquals("NAME\tSTARTED\na\tfalse", panel.result.getText());
			panel.script.setText("CREATE DATABASE c USER sa PASSWORD 'pw'");
			((AbstractButton) buttons.get(0)).doClick();
			// Waits until the previous SHOW output has been replaced.
			for (int t = 0; t < 50 && panel.result.getText().startsWith("NAME"); t++) {
				Thread.sleep(100);
			}
			assertEquals("执行完成", panel.result.getText());

			// Button 6 closes the manager, leaving its frame non-displayable.
			press((AbstractButton) buttons.get(6), new String[0]);
			assertFalse(frame.isDisplayable());
		} finally {
			server.stop();
		}
	}
}
