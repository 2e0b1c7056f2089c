/*
 * Runs the designer against the document server that DocServerTest starts in the same JVM. OnShow
 * waits for the next dialog of a given class to open and drives it from the event thread, so the
 * test thread can click a button that opens a modal dialog and stay blocked until the handler
 * closes it. The tests register from the login dialog and edit user info, find a server document
 * through the chooser's search box and open it, and run a server report with typed parameter
 * fields into a PDF and a zipped HTML file. Each test disposes its designer frame.
 */
package com.ralritia;

import static org.junit.Assert.*;

import com.hg.doc.dialog.DocChooserDialog;
import com.hg.doc.dialog.LoginDialog;
import com.hg.doc.dialog.RunDialog;
import com.hg.doc.dialog.UserInfoDialog;
import com.hg.pdfviewer.DateField;
import com.hg.swing.BaseDialog;
import com.hg.swing.FileField;
import com.hg.swing.FormField;
import com.hg.swing.OptionField;
import com.hg.swing.TextArea;
import com.hg.swing.TextField;
import com.lowagie.text.pdf.PdfReader;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 设计器与文档服务器:登录对话框中注册、修改用户信息,按名称找到服务器文档并打开,运行服务器上的报表 */
public class DesignerServerTest {
	/**
	 * Base URL of the server, copied in start and used for registration and login.
	 */
	static String base;

	/** 服务器同DocServerTest(它的设置在同一JVM中只读一次) */
	@BeforeClass
	public static void start() throws Exception {
		DocServerTest.start();
		base = DocServerTest.base;
	}

	@AfterClass
	public static void stop() throws Exception {
		DocServerTest.stop();
	}

	/** 下一个type对话框打开时,在事件线程中操作它 */
	static abstract class OnShow implements AWTEventListener {
		/**
		 * Dialog class to wait for; handle casts the source to BaseDialog, so it must be a
		 * BaseDialog type.
		 */
		Class type;

		OnShow(Class type) {
			this.type = type;
			// Listens to window events of all AWT windows, so an OnShow must be created before the
			// action that opens its dialog.
			Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.WINDOW_EVENT_MASK);
		}

		public void eventDispatched(AWTEvent e) {
			// The listener removes itself before calling handle, so each instance handles one
			// dialog, and dialogs opened inside handle are not caught again.
			if (e.getID() == WindowEvent.WINDOW_OPENED && type.isInstance(e.getSource())) {
				Toolkit.getDefaultToolkit().removeAWTEventListener(this);
				handle((BaseDialog) e.getSource());
			}
		}

		abstract void handle(BaseDialog d);
	}

	/** c中第一个文字为text的按钮,text为null时第一个type组件 */
	static Component find(Container c, String text, Class type) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component x = c.getComponent(i);
			// With non-null text, type is ignored and only an AbstractButton with exactly that
			// text matches; the search is depth-first in child order and returns the first hit.
			if (text == null ? type.isInstance(x) : x instanceof AbstractButton && text.equals(((AbstractButton) x).getText()))
				return x;
			Component y = x instanceof Container ? find((Container) x, text, type) : null;
			if (y != null)
				return y;
		}
		return null;
	}

	/**
	 * Throws NullPointerException when no button has that text.
	 */
	static void click(Container c, String text) {
		((AbstractButton) find(c, text, null)).doClick();
	}

	/** 点设计器"服务器"菜单中的一项 */
	static void menu(DocDesigner designer, String text) {
		// Every item in menu 3 whose text equals text is clicked, not only the first.
		JMenu m = designer.frame.getJMenuBar().getMenu(3); // 服务器
		for (int j = 0; j < m.getItemCount(); j++)
			if (m.getItem(j).getText().equals(text))
				m.getItem(j).doClick();
	}

	/** 注册并登录的设计器 */
	static DocDesigner designer(String user) throws Exception {
		// Registers over HTTP with _func=reg and password pw, discarding the response; the name is
		// not URL-encoded, so callers pass plain ASCII names.
		new URL(base + "?_func=reg&name=" + user + "&password=pw").openStream().close();
		DocDesigner designer = DocDesigner.open();
		// Logs in with the same user and password through the server panel's client.
		designer.serverPanel.client.login(base, user, "pw");
		return designer;
	}

	@Test(timeout = 60000)
	public void registersFromTheLoginDialogAndEditsTheUserInfo() throws Exception {
		DocDesigner designer = DocDesigner.open();
		LoginDialog login = new LoginDialog(designer.serverPanel);
		login.setValue("url", base);
		// Registered before clicking 注册, which opens the UserInfoDialog this handler fills and
		// confirms.
		new OnShow(UserInfoDialog.class) {
			void handle(BaseDialog d) {
				d.setValue("name", "nick");
				d.setValue("password", "n1");
				d.setValue("mail", "n@x");
				click(d, "确定");
			}
		};
		click(login, "注册");
		// After registering, the login is confirmed, the designer is connected and ConfigStore
		// keeps "nick" as the user.
		assertTrue(login.confirmed && designer.hasServerConnection());
		assertEquals("nick", ConfigStore.get("docClient.user", ""));

		new OnShow(UserInfoDialog.class) {
			void handle(BaseDialog d) {
				// Appending to the stored "n@x" gives the "n@x,m@y" that the server then returns.
				d.setValue("mail", d.getValue("mail") + ",m@y");
				click(d, "确定");
			}
		};
		menu(designer, "用户信息");
		assertEquals("n@x,m@y", designer.serverPanel.client.getUserInfo().get("mail"));
		designer.frame.dispose();
	}

	@Test(timeout = 60000)
	public void findsAServerDocumentByNameAndOpensIt() throws Exception {
		// User sam uploads a/1.xdoc and a/2.xdoc, whose texts are 1 and 2.
		DocDesigner designer = designer("sam");
		designer.serverPanel.client.makeDirectory("a");
		for (int i = 1; i <= 2; i++)
			designer.serverPanel.client.upload(new ByteArrayInputStream(("<xdoc><body><para><text>" + i + "</text></para></body></xdoc>").getBytes("UTF-8")), "a/" + i + ".xdoc");
		new OnShow(DocChooserDialog.class) {
			void handle(BaseDialog d) {
				JTextField search = (JTextField) find(d.getContentPane(), null, JTextField.class);
				// The upper-case X still finds 2.xdoc, as the remotePath assert requires.
				search.setText("2.X");
				search.postActionEvent(); // 展开目录a,找到a/2.xdoc
				click(d, "确定");
			}
		};
		menu(designer, "打开");
		// remotePath records the server path of the opened document.
		assertEquals("a/2.xdoc", designer.remotePath);
		assertEquals("2", designer.getCurrentPane().getPrintDoc().paraList.get(0).toString());
		// 之后打开的文档不再保存到a/2.xdoc
		designer.openDoc(new XDoc());
		// Opening a new XDoc resets remotePath to "".
		assertEquals("", designer.remotePath);
		designer.frame.dispose();
	}

	@Test
	public void runsAServerReportToFiles() throws Exception {
		DocDesigner designer = designer("ray");
		designer.serverPanel.client.upload(new ByteArrayInputStream(("<xdoc><param name=\"who\" value=\"张三\"/>"
				+ "<param name=\"memo\" inputType=\"textarea\"/><param name=\"color\" value=\"g\" inputType=\"list\" option=\"r,红&#10;g,绿\"/>"
				+ "<param name=\"tags\" value=\"x\" inputType=\"check\" option=\"x&#10;y\"/><param name=\"pw\" inputType=\"password\"/>"
				+ "<param name=\"day\" inputType=\"date\"/><param name=\"f\" inputType=\"file\"/><param name=\"hid\" value=\"h\" inputType=\"hidden\"/>"
				+ "<body><para><text>{%P('who')%}/{%P('color')%}/{%P('tags')%}/{%P('hid')%}</text></para></body></xdoc>").getBytes("UTF-8")), "r.xdoc");
		RunDialog run = new RunDialog(designer.serverPanel, "r.xdoc");
		// Expected field classes in parameter order: who, memo, color and tags (both OptionField),
		// pw, day, f, and hidden hid as an invisible TextField.
		Class[] types = { TextField.class, TextArea.class, OptionField.class, OptionField.class, JPasswordField.class, DateField.class, FileField.class, TextField.class };
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], ((FormField) run.fields.get(i)).component.getClass());
		assertFalse(run.getField("hid").component.isVisible());

		File dir = Files.createTempDirectory("run").toFile();
		((AbstractButton) find(run.getContentPane(), "直接打开", null)).setSelected(false);
		run.setValue("who", "李四");
		// tags takes both options, while color keeps its default g and hid keeps h, so the text
		// renders as 李四/g/x,y/h.
		run.setValue("tags", "x,y");
		run.setValue("$$filePath", new File(dir, "r.pdf").getPath());
		run.setValue("$$format", "pdf");
		run.setValue("$$scale", "50");
		click(run.getContentPane(), "运行");
		// 比例50%:A4页面宽度的一半
		assertEquals(297.375, new PdfReader(new File(dir, "r.pdf").getPath()).getPageSize(1).getWidth(), 0.5);

		// With "压缩" toggled, the HTML output goes into r.zip, whose first page is entry 1.html.
		click(run.getContentPane(), "压缩");
		run.setValue("$$filePath", new File(dir, "r.zip").getPath());
		run.setValue("$$format", "html");
		click(run.getContentPane(), "运行");
		ZipFile zip = new ZipFile(new File(dir, "r.zip"));
		String html = new String(zip.getInputStream(zip.getEntry("1.html")).readAllBytes(), "UTF-8");
		// indexOf must be greater than 0 because markup precedes the text; the HTML is the failure
		// message.
		assertTrue(html, html.indexOf("李四/g/x,y/h") > 0);
		zip.close();
		designer.frame.dispose();
	}
}
