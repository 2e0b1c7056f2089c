/*
 * Drives the JDBC server window through its main. It checks the layout, starts and stops the
 * server from the port field, confirms that an invalid port raises an error dialog, and closes the
 * window through its quit confirmation while System.exit is intercepted. A second test compiles a
 * class into a jar at runtime and checks that, after LibraryLoader.load, a running server can call
 * it through an SQL alias. The helpers find components recursively, poll for modal dialogs, send
 * one serialized Request over a socket, and poll until a port refuses connections.
 */
package com.hg.jdbc;

import static org.junit.Assert.*;

import com.hg.sql.ConnScriptRunner;
import com.hg.sql.DatabaseManager;
import com.hg.util.DataIO;
import com.hg.util.LibraryLoader;
import com.hg.util.Request;
import com.hg.util.Response;
import com.hg.util.SysMgr;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The JDBC server window, run as its main would run it (under Xvfb).
 */
public class JdbcServerFrameTest {

	/**
	 * Depth-first walk that adds every descendant of the given type to found; found is also
	 * returned, so callers can chain get(0).
	 */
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

	/** waits for a modal option dialog and returns its pane */
	private static JOptionPane waitPane() throws Exception {
		// Polls up to 100 times at 100 ms intervals, about ten seconds, for a showing JDialog, and
		// takes the first JOptionPane inside it.
		for (int t = 0; t < 100; t++) {
			Window[] ws = Window.getWindows();
			for (int i = 0; i < ws.length; i++) {
				if (ws[i] instanceof JDialog && ws[i].isShowing()) {
					return (JOptionPane) find((Container) ws[i], JOptionPane.class, new ArrayList()).get(0);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * One request per socket: the serialized request is written, a single response is read, and
	 * the socket is closed.
	 */
	private static Response send(int port, Request req) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		DataIO.write(req.serialize(), new DataOutputStream(socket.getOutputStream()));
		Response resp = new Response(DataIO.read(new DataInputStream(socket.getInputStream())));
		socket.close();
		return resp;
	}

	/** the listening socket is closed by the server's own thread, so allow it a moment */
	private static void assertRefused(int port) throws Exception {
		// Up to 40 tries 50 ms apart; only a ConnectException counts as closed, and any other
		// exception propagates.
		for (int t = 0; t < 40; t++) {
			try {
				new Socket("127.0.0.1", port).close();
			} catch (java.net.ConnectException e) {
				return;
			}
			Thread.sleep(50);
		}
		fail("port " + port + " still open");
	}

	@Test
	public void windowStartsStopsServesAndRefusesABadPort() throws Exception {
		JdbcServerFrame.main(new String[0]);
		final JdbcServerFrame f = JdbcServerFrame.serverFrame;
		assertTrue(f.isShowing());
		assertEquals("JDBC\u670d\u52a1\u56688.0.6", f.getTitle());
		assertEquals(2, find(f.getContentPane(), JButton.class, new ArrayList()).size());
		// The first TextField in the content pane is the port field, prefilled with 1977.
		com.hg.swing.TextField portField = (com.hg.swing.TextField) find(f.getContentPane(), com.hg.swing.TextField.class, new ArrayList()).get(0);
		assertEquals("1977", portField.getText());
		assertEquals(1, find(f.getContentPane(), com.hg.swing.StatusBar.class, new ArrayList()).size());

		int port = freePort();
		portField.setText(String.valueOf(port));
		// The first serverAction starts the server and the next stops it; the loop allows up to
		// 2.5 s for isStart to turn true.
		f.serverAction();
		for (int t = 0; t < 50 && !f.server.isStart(); t++) {
			Thread.sleep(50);
		}
		Request hello = new Request();
		hello.command = "hello";
		// hello with an unknown connection id succeeds but reports ok as false; execute with the
		// same id returns an error message.
		hello.connectionId = "none";
		Response r = send(port, hello);
		assertTrue(r.success);
		assertEquals("false", r.getString("ok"));
		hello.command = "execute";
		assertEquals("\u65e0\u6548\u8fde\u63a5", send(port, hello).message);

		f.serverAction();
		assertRefused(port);
		assertFalse(f.server.isStart());

		// With a non-numeric port, serverAction shows a modal dialog, so it is posted to the event
		// thread and this thread answers the dialog.
		portField.setText("x1977");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				f.serverAction();
			}
		});
		JOptionPane pane = waitPane();
		assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
		assertTrue(String.valueOf(pane.getMessage()).startsWith("\u670d\u52a1\u7aef\u53e3\u8f93\u5165\u9519\u8bef"));
		pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
		// The error leaves the server stopped.
		assertFalse(f.server.isStart());

		// closing the window: confirm, stop the running server, exit
		portField.setText(String.valueOf(port));
		f.serverAction();
		for (int t = 0; t < 50 && !f.server.isStart(); t++) {
			Thread.sleep(50);
		}
		final int[] exitStatus = { -1 };
		// Permits everything except exit, which records its status and throws so the JVM keeps
		// running; the finally block removes the manager.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						// quit asks for confirmation; after YES it stops the server and calls
						// exit, whose SecurityException is swallowed here.
						f.quit();
					} catch (SecurityException e) {
					}
				}
			});
			waitPane().setValue(Integer.valueOf(JOptionPane.YES_OPTION));
			for (int t = 0; t < 50 && exitStatus[0] < 0; t++) {
				Thread.sleep(50);
			}
		} finally {
			System.setSecurityManager(null);
		}
		// Exit status 0 plus a refused port show that the window stopped the server before
		// exiting.
		assertEquals(0, exitStatus[0]);
		assertFalse(f.server.isStart());
		assertRefused(port);
		f.dispose();
	}

	@Test
	public void addedJarClassesBecomeLoadable() throws Exception {
		// Writes a one-method class, compiles it with the system compiler, which needs a JDK, and
		// packs the class file into hello.jar.
		File dir = new File("target/libtest");
		new File(dir, "demo").mkdirs();
		File src = new File(dir, "demo/Hello.java");
		FileOutputStream out = new FileOutputStream(src);
		out.write("package demo; public class Hello { public static String hi() { return \"hi\"; } }".getBytes());
		out.close();
		// run returns 0 on success and writes Hello.class next to the source.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
		File jar = new File(dir, "hello.jar");
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
		jos.putNextEntry(new ZipEntry("demo/Hello.class"));
		jos.write(java.nio.file.Files.readAllBytes(new File(dir, "demo/Hello.class").toPath()));
		jos.close();

		// a server started before the jar is loaded sees its classes
		SysMgr.homePath = java.nio.file.Files.createTempDirectory("hglib").toString() + "/";
		new ConnScriptRunner(new DatabaseManager()).execute("CREATE DATABASE lib USER sa PASSWORD 'pw'");
		int port = freePort();
		JdbcServer server = new JdbcServer();
		server.start(port);
		try {
			// The statement is created before the jar is loaded, so the session already exists
			// when the library arrives.
			java.sql.Statement st = new NetConnection("127.0.0.1", port, "lib", "sa", "pw", false, "").createStatement();
			LibraryLoader.load(jar.getPath());
			// After loading, the class resolves through the thread's context class loader.
			assertEquals("demo.Hello", Class.forName("demo.Hello", true, Thread.currentThread().getContextClassLoader()).getName());
			st.execute("CREATE ALIAS HI FOR \"demo.Hello.hi\"");
			java.sql.ResultSet rs = st.executeQuery("SELECT HI()");
			assertTrue(rs.next());
			assertEquals("hi", rs.getString(1));
		} finally {
			server.stop();
		}
		try {
			// Loading a file that does not exist must throw HgException.
			LibraryLoader.load(new File(dir, "missing.jar").getPath());
			fail();
		} catch (com.hg.util.HgException e) {
		}
	}
}
