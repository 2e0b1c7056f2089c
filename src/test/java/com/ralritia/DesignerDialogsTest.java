/*
 * Drives the designer's property inspector and its dialogs from the test thread, as a user would.
 * waitFor polls for the window a step opens, press queues button clicks on the event thread, and
 * answer confirms option panes. Because clicks are queued, the tests sleep or wait before reading
 * any state. Results are checked by saving and reading the document back, by running it with the
 * collected parameters, or by reading values off the dialogs. sharedTranslations points user.home
 * at a temporary folder and restores it afterwards.
 */
package com.ralritia;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * 属性编辑器的动作和设计器的对话框:参数、运行参数、多语言、编号、文字图形、图案选择
 */
public class DesignerDialogsTest {

	/** 等到出现可见的type窗口 */
	static Window waitFor(Class type) throws Exception {
		// Polls up to 100 times, 100 ms apart, about ten seconds in all. For JDialog, only dialogs
		// whose first content component is a JOptionPane count, so other dialogs are not taken for
		// option boxes.
		for (int n = 0; n < 100; n++) {
			Window[] ws = Window.getWindows();
			for (int i = 0; i < ws.length; i++)
				if (ws[i].isVisible() && type.isInstance(ws[i])
						&& (type != JDialog.class || ((JDialog) ws[i]).getContentPane().getComponentCount() > 0
								&& ((JDialog) ws[i]).getContentPane().getComponent(0) instanceof JOptionPane))
					return ws[i];
			Thread.sleep(100);
		}
		fail("没有" + type.getName());
		return null;
	}

	/** 以确定关闭出现的选项框,input不为null时为输入的值 */
	static void answer(Object input) throws Exception {
		JOptionPane pane = (JOptionPane) ((JDialog) waitFor(JDialog.class)).getContentPane().getComponent(0);
		if (input != null)
			pane.setInputValue(input);
		// Setting the pane's value to OK_OPTION closes its dialog and returns from the call that
		// showed it.
		pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
	}

	/** 按下c中文字或提示为text的按钮 */
	static boolean press(Container c, final String text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			final Component b = c.getComponent(i);
			if (b instanceof AbstractButton && (text.equals(((AbstractButton) b).getText()) || text.equals(((AbstractButton) b).getToolTipText()))) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						((AbstractButton) b).doClick();
					}
				}); // 不等它结束:其中可能弹出模式对话框
				return true;
			}
			// The search goes depth first and stops at the first button whose text or tooltip
			// matches.
			if (b instanceof Container && press((Container) b, text))
				return true;
		}
		return false;
	}

	/** 文档菜单的一项 */
	static void menu(DocDesigner designer, String item) {
		// Only menu index 2 of the frame's menu bar is searched, and the item is found by its
		// text.
		press(designer.frame.getJMenuBar().getMenu(2).getPopupMenu(), item);
	}

	@Test
	public void inspectorAppliesDataActionAndEmbeds() throws Exception {
		File dir = Files.createTempDirectory("inspector").toFile();
		Connection c = DriverManager.getConnection("jdbc:h2:" + dir + "/db", "sa", "");
		c.createStatement().execute("CREATE TABLE ITEM(ID INT, NAME VARCHAR(20), PRICE INT); INSERT INTO ITEM VALUES(1, '笔', 3)");
		c.close();
		File sub = new File(dir, "sub.xdoc");
		Files.write(sub.toPath(), "<xdoc><body><para><text>子文档</text></para></body></xdoc>".getBytes("UTF-8"));
		DocDesigner designer = DesignerTest.open(dir, "<xdoc><conn name=\"db\" driver=\"org.h2.Driver\" url=\"jdbc:h2:" + dir
				+ "/db\" user=\"sa\" password=\"\"/><body><table name=\"d\" x=\"20\" y=\"100\" width=\"200\" height=\"40\" url=\"db\" sql=\"SELECT * FROM ITEM\"><para><text>x</text></para></table>"
				+ "<cdoc name=\"s\" x=\"20\" y=\"200\" width=\"100\" height=\"60\" url=\"" + sub + "\"/></body></xdoc>");
		DocPane pane = designer.getCurrentPane();
		PropertyEditor inspector = designer.propertyEditor;
		designer.activateElement((ElementPanel) pane.shapes.get(0), true);
		Thread.sleep(300); // 选定后的焦点事件重新显示属性
		inspector.setValue("width", "250");
		press(inspector, "应用");
		press(inspector, "数据");
		// The data action shows an option pane, which is confirmed without input. Afterwards the
		// block holds one placeholder per query column, as the read-back of {%$d.ID%} {%$d.NAME%}
		// {%$d.PRICE%} shows.
		answer(null);
		Thread.sleep(300);
		designer.activateElement((ElementPanel) pane.shapes.get(1), true);
		// On the cdoc shape this clears its url and keeps the content of sub.xdoc inside the
		// document, as the read-back checks.
		press(inspector, "转为内置");
		Thread.sleep(300);
		File out = new File(dir, "b.xdoc");
		designer.save(out.getPath());
		XDoc back = DocumentIO.readFile(out.getPath());
		assertEquals(250, ((Block) back.shapeList.get(0)).width);
		assertEquals("{%$d.ID%} {%$d.NAME%} {%$d.PRICE%}", back.shapeList.get(0).toString());
		EmbedDocShape embedded = (EmbedDocShape) back.shapeList.get(1);
		assertEquals("", embedded.url);
		assertEquals("子文档", embedded.srcDoc.paraList.get(0).toString());
		designer.frame.dispose();
	}

	@Test
	public void parametersRunAndTranslations() throws Exception {
		File dir = Files.createTempDirectory("dialogs").toFile();
		DocDesigner designer = DesignerTest.open(dir, "<xdoc><body><para><text>你好{%p('who')%}{%t('早')%}</text></para></body></xdoc>");
		XDoc doc = designer.getCurrentPane().getDocument();
		menu(designer, "新建参数");
		AttributeDialog create = (AttributeDialog) waitFor(AttributeDialog.class);
		assertTrue(create.getHeight() >= create.getPreferredSize().height);
		// OK with an empty name raises an option pane and leaves the dialog open. Only after name
		// and value are filled does OK create the parameter.
		press(create, "确定");
		answer(null);
		assertTrue(create.isVisible());
		create.setValue("name", "who");
		create.setValue("value", "张三");
		press(create, "确定");
		Thread.sleep(500);
		assertEquals("who", ((ParamDef) doc.params.get(0)).key);

		menu(designer, "编辑参数");
		// The edit command first asks which parameter to edit, and the option pane is answered
		// with the parameter object itself.
		answer(doc.params.get(0));
		AttributeDialog edit = (AttributeDialog) waitFor(AttributeDialog.class);
		edit.setValue("value", "李四");
		press(edit, "确定");
		Thread.sleep(500);
		HashMap values = new RunParamsDialog(doc.params, doc, designer).collectValues();
		assertEquals("李四", values.get("who"));
		// p('who') takes the collected value, and t('早') with no translation gives back its key.
		assertEquals("你好李四早", XmlUtils.runDocument(null, doc, values).paraList.get(0).toString());

		menu(designer, "多语言");
		final TranslationDialog languages = (TranslationDialog) waitFor(TranslationDialog.class);
		// addLanguage is queued on the event thread, so the test thread stays free to answer the
		// input pane it shows with "en".
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				languages.addLanguage();
			}
		});
		answer("en");
		press(languages, "导入字符串");
		Thread.sleep(300);
		press(languages, "确定");
		Thread.sleep(500);
		File out = new File(dir, "b.xdoc");
		designer.save(out.getPath());
		// Imported strings carry an empty English translation until one is entered.
		assertEquals("", DocumentIO.readFile(out.getPath()).getLanguage().lookup("en", "早"));
		designer.frame.dispose();
	}

	/** 公共多语言:启动时读入save写的文件,文档菜单打开它,没有自己翻译的文档运行时用它 */
	@Test
	public void sharedTranslations() throws Exception {
		File dir = Files.createTempDirectory("shared").toFile();
		String home = System.getProperty("user.home");
		// Redirecting user.home makes the designer read the shared translation file placed under
		// .xdoc in the temporary folder. The old value is restored in finally.
		System.setProperty("user.home", dir.getPath());
		try {
			new File(dir, ".xdoc").mkdirs();
			Files.write(new File(dir, ".xdoc/lang.xml").toPath(), "<langs><lang name=\"en\"><text key=\"Hello\">Hi</text></lang></langs>".getBytes("UTF-8"));
			DocDesigner designer = DesignerTest.open(dir, "<xdoc><param name=\"_language\" value=\"en\"/><body><para><text>{%T('Hello')%}</text></para></body></xdoc>");
			XDoc doc = designer.getCurrentPane().getDocument();
			// The document has no translations of its own and sets _language to en, so T('Hello')
			// takes "Hi" from the shared file.
			assertEquals("Hi", XmlUtils.runDocument(null, doc, new RunParamsDialog(doc.params, doc, designer).collectValues()).paraList.get(0).toString());
			menu(designer, "公共多语言");
			TranslationDialog languages = (TranslationDialog) waitFor(TranslationDialog.class);
			assertEquals("公共多语言编辑", languages.getTitle());
			languages.dispose();
			designer.frame.dispose();
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	public void numberingTextShapeAndPatterns() throws Exception {
		final NumberingDialog numbering = new NumberingDialog();
		// setNumber is queued on the event thread because it shows the dialog, which waitFor then
		// finds.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				numbering.setNumber("n");
			}
		});
		waitFor(NumberingDialog.class);
		numbering.setValue("pre", "(");
		press(numbering, "确定");
		Thread.sleep(300);
		// The prefix "(" is placed before the placeholder for the number n.
		assertEquals("({%n%}", numbering.buildNumbering());

		FontDialog font = new FontDialog();
		font.setValue("text", "AB");
		// The created text shape takes exactly the rectangle it is given.
		assertEquals(new Rectangle(10, 20, 100, 40), font.createTextShape(new Rectangle(10, 20, 100, 40)).getBounds());

		JFrame frame = new JFrame();
		PatternPicker picker = new PatternPicker();
		PatternPickerButton button = new PatternPickerButton();
		frame.getContentPane().add(picker, "North");
		frame.getContentPane().add(button, "South");
		frame.pack();
		frame.setVisible(true);
		picker.showPicker();
		// The picker's check boxes and confirm are static, so they act on the picker shown last.
		PatternPicker.bits[4].setSelected(true);
		PatternPicker.confirm();
		assertEquals("11111000", picker.getValue());
		button.showPopup();
		// The listener reads the icon of the button that fired: icon 14 sets the value "14".
		PatternPickerButton.pickerListener.actionPerformed(new ActionEvent(new javax.swing.JButton(PatternPickerButton.icons[14]), 0, ""));
		assertEquals("14", button.getValue());
		frame.dispose();
	}
}
