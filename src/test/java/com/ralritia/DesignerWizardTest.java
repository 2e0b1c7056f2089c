/*
 * Tests drive the designer's data wizard through its private fields and methods. Each test builds
 * an H2 database with ITEM and SALE tables and a document connected to it, then opens that
 * document in the designer. It fills the wizard's data-source controls, jumps to the
 * component-type step and advances twice. It then saves the document, reads it back, runs it and
 * checks that the row text appears in the result XML in query order. open, prepare and runFromDb
 * set up the source, and finishAndRun is the shared path from the type step to the run result.
 */
package com.ralritia;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.Test;

/**
 * 数据向导在画布上建立数据元素,保存读回后运行得到数据行
 */
public class DesignerWizardTest {

	/**
	 * getDeclaredField sees only fields declared on the object's own class, so this works only for
	 * fields of the wizard class itself, not inherited ones.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Invokes a private no-argument method; an exception thrown inside it reaches the caller
	 * wrapped in InvocationTargetException.
	 */
	static void call(Object o, String name) throws Exception {
		Method m = o.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(o);
	}

	/** 有ITEM、SALE两个表的H2库和连接它的文档,设计器打开该文档 */
	static DocDesigner open(File dir) throws Exception {
		// The database file sits in the caller's temporary directory, so every call starts with no
		// tables; the plain CREATE TABLE statements below would fail against a file that already
		// has them.
		String url = "jdbc:h2:" + new File(dir, "db").getPath();
		Connection c = DriverManager.getConnection(url, "sa", "");
		Statement st = c.createStatement();
		st.execute("CREATE TABLE ITEM(ID INT, NAME VARCHAR(20), PRICE INT)");
		// These two ITEM rows produce the "1 笔 3" and "2 墨 5" lines the list and table tests look
		// for.
		st.execute("INSERT INTO ITEM VALUES(1,'笔',3),(2,'墨',5)");
		st.execute("CREATE TABLE SALE(ITEM_ID INT, QTY INT)");
		st.execute("INSERT INTO SALE VALUES(1,10),(2,20)");
		// JDBC connections auto-commit by default, so the rows are already stored when the
		// document's own connection to the same URL reads them.
		c.close();
		// The rowset rs reads SALE ordered by ITEM_ID; wizardListReadsTheNamedRowSet selects it by
		// this name and expects "1 10" before "2 20".
		return DesignerTest.open(dir, "<xdoc><conn name=\"db\" driver=\"org.h2.Driver\" url=\"" + url + "\" user=\"sa\" password=\"\"/>"
				+ "<rowset name=\"rs\" conn=\"db\" sql=\"SELECT * FROM SALE ORDER BY ITEM_ID\"/>"
				+ "<body><para><text>a</text></para></body></xdoc>");
	}

	/** 从显示方式一步选radio所指的方式走到完成,保存读回后运行,返回结果文档的XML */
	static String finishAndRun(DocDesigner designer, File dir, String radio) throws Exception {
		DocWizardDialog wizard = designer.wizard;
		// Setting currentStep directly skips the earlier wizard pages; from "compType" the two
		// goNext calls must leave the wizard confirmed, as the assert checks.
		Field step = DocWizardDialog.class.getDeclaredField("currentStep");
		step.setAccessible(true);
		step.set(wizard, "compType");
		((AbstractButton) get(wizard, radio)).setSelected(true);
		call(wizard, "goNext");
		call(wizard, "goNext");
		assertTrue(wizard.confirmed);
		File out = new File(dir, "b.xdoc");
		// Saving and reading back makes the check cover what the wizard stored in the file, not
		// only the elements held in memory.
		designer.save(out.getPath());
		XDoc back = DocumentIO.readFile(out.getPath());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The run result is written as xdoc and decoded as UTF-8, so the Chinese row text can be
		// matched with indexOf.
		DocLoader.writeXdoc(XmlUtils.runDocument(null, back, null), bytes);
		return bytes.toString("UTF-8");
	}

	static DocWizardDialog prepare(DocDesigner designer) throws Exception {
		DocWizardDialog wizard = designer.wizard;
		Field doc = DocWizardDialog.class.getDeclaredField("doc");
		doc.setAccessible(true);
		// The wizard's doc must be set before refreshConnections, so that the connection list
		// offers the document's "db" connection chosen later in connectionCombo.
		doc.set(wizard, designer.getCurrentPane().getDocument());
		call(wizard, "refreshConnections");
		return wizard;
	}

	/** 从连接db的ITEM表做radio所指的元素,返回运行结果 */
	static String runFromDb(String radio) throws Exception {
		File dir = Files.createTempDirectory("wizard").toFile();
		DocDesigner designer = open(dir);
		DocWizardDialog wizard = prepare(designer);
		((AbstractButton) get(wizard, "dbRadio")).setSelected(true);
		((JComboBox) get(wizard, "connectionCombo")).setSelectedItem("db");
		((ScriptEditPanel) get(wizard, "sqlEditor")).setText("SELECT * FROM ITEM ORDER BY ID");
		return finishAndRun(designer, dir, radio);
	}

	@Test
	public void wizardMakesAListThatRunsWithRows() throws Exception {
		String xml = runFromDb("listRadio");
		// The text cannot start the XML, so > 0 means found; requiring the second row after the
		// first checks the ORDER BY ID row order.
		assertTrue(xml, xml.indexOf("1 笔 3") > 0 && xml.indexOf("2 墨 5") > xml.indexOf("1 笔 3"));
	}

	/** 图表:向导设的连接和SQL由图表保存,运行时行写入图表的data(原先图表不存url/sql,运行没有数据) */
	@Test
	public void wizardChartRunsWithRows() throws Exception {
		String xml = runFromDb("chartRadio");
		int chart = xml.indexOf("<chart");
		// The chart keeps its rows as escaped XML, so each NAME closing tag followed by its PRICE
		// value, searched from the chart tag on, shows that both rows reached the chart's data.
		assertTrue(xml, chart > 0 && xml.indexOf("笔&lt;/NAME&gt;&lt;PRICE&gt;3", chart) > 0 && xml.indexOf("墨&lt;/NAME&gt;&lt;PRICE&gt;5", chart) > 0);
	}

	/** 选文档中的数据集时,列表按数据集名称取数据(原先名称无人读取,列表没有字段也没有数据) */
	@Test
	public void wizardListReadsTheNamedRowSet() throws Exception {
		File dir = Files.createTempDirectory("wizard").toFile();
		DocDesigner designer = open(dir);
		DocWizardDialog wizard = prepare(designer);
		((AbstractButton) get(wizard, "rowSetRadio")).setSelected(true);
		((JComboBox) get(wizard, "rowSetCombo")).setSelectedItem("rs");
		String xml = finishAndRun(designer, dir, "listRadio");
		// "1 10" and "2 20" are ITEM_ID and QTY from SALE, so these rows can only come from the
		// rowset rs and not from the ITEM query.
		assertTrue(xml, xml.indexOf("1 10") > 0 && xml.indexOf("2 20") > xml.indexOf("1 10"));
	}

	/** 列表(表格):单元的连接和SQL交给单元中的数据列表(原先只留在单元的字段上,表格存为空单元) */
	@Test
	public void wizardListTableRunsWithRows() throws Exception {
		String xml = runFromDb("listTableRadio");
		// Both rows must come after the table2 tag, which places them inside the table rather than
		// elsewhere in the body.
		assertTrue(xml, xml.indexOf("<table2") > 0 && xml.indexOf("1 笔 3") > xml.indexOf("<table2") && xml.indexOf("2 墨 5") > xml.indexOf("1 笔 3"));
	}

	/** XML数据:向导中的XML地址交给文档(原先文档没有XML,列表运行时没有行) */
	@Test
	public void wizardXmlListRunsWithRows() throws Exception {
		File dir = Files.createTempDirectory("wizard").toFile();
		File xmlFile = new File(dir, "items.xml");
		// Two item elements; the query below selects them with xs('/items/item') and reads the id
		// and name children with xv.
		Files.write(xmlFile.toPath(), "<items><item><id>1</id><name>笔</name></item><item><id>2</id><name>墨</name></item></items>".getBytes("UTF-8"));
		DocDesigner designer = open(dir);
		DocWizardDialog wizard = prepare(designer);
		((AbstractButton) get(wizard, "xmlRadio")).setSelected(true);
		// The XML address goes on the designer's XML panel, not on the wizard; the run can only
		// find rows if that address reaches the saved document.
		designer.xmlPanel.setAddress(xmlFile.getPath());
		((ScriptEditPanel) get(wizard, "sqlEditor")).setText("select xv('./id') id, xv('./name') name from xs('/items/item')");
		String xml = finishAndRun(designer, dir, "listRadio");
		assertTrue(xml, xml.indexOf("1 笔") > 0 && xml.indexOf("2 墨") > xml.indexOf("1 笔"));
	}

	/** 表格类:数据集名称的对话框由计时器关闭(取缺省名称),再从db做radio所指的元素 */
	static String tableFromDb(String radio) throws Exception {
		// javax.swing.Timer fires on the event thread every 100 ms and disposes any showing dialog
		// whose first content child is a JOptionPane, so the modal rowset-name prompt closes and
		// the default name is kept.
		Timer timer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Window[] w = Window.getWindows();
				for (int i = 0; i < w.length; i++)
					if (w[i] instanceof JDialog && w[i].isShowing() && ((JDialog) w[i]).getContentPane().getComponent(0) instanceof JOptionPane)
						w[i].dispose();
			}
		});
		timer.start();
		try {
			return runFromDb(radio);
		} finally {
			// Stopping in finally keeps the timer from closing dialogs in later tests even when
			// runFromDb throws.
			timer.stop();
		}
	}

	/** 分组明细表(表格):字段单元中的数据列表按向导建立的数据集逐行生成(原先单元引用数据集名称,运行时没有值) */
	@Test
	public void wizardGroupDetailTableRunsWithRows() throws Exception {
		String xml = tableFromDb("groupDetailTableRadio");
		// Values must come after the PRICE header cell and in row order, and no "{%" may remain,
		// which shows that every cell expression was evaluated during the run.
		assertTrue(xml, xml.indexOf(">1</text>") > xml.indexOf(">PRICE</text>") && xml.indexOf(">2</text>") > xml.indexOf(">1</text>")
				&& xml.indexOf(">墨</text>") > xml.indexOf(">笔</text>") && xml.indexOf("{%") < 0);
	}

	/** 交叉表(表格)同样逐行生成 */
	@Test
	public void wizardCrossTabTableRunsWithRows() throws Exception {
		String xml = tableFromDb("crossTabTableRadio");
		// Prices 3 and 5 must appear after the PRICE header and in that order, with no unevaluated
		// "{%" left.
		assertTrue(xml, xml.indexOf(">3</text>") > xml.indexOf(">PRICE</text>") && xml.indexOf(">5</text>") > xml.indexOf(">3</text>") && xml.indexOf("{%") < 0);
	}
}
