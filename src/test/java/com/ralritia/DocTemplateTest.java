/*
 * Runs XML templates inside the test process with XmlUtils.loadDocument and renders the result as
 * plain text, or as zipped pages, for comparison. The first test shows how each expression and
 * control element expands, including what an unknown function leaves behind. The second test
 * checks named connections, row sets, Q and the XML data functions against several _xdataurl
 * sources. A class-level in-memory H2 database named tpl holds the ITEM rows that the template's
 * db connection reads through the same URL. The second test changes process-wide state:
 * SysMgr.homePath and the doc.path system property.
 */
package com.ralritia;

import static org.junit.Assert.*;

import com.hg.util.SysMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 运行模板:参数、值、属性、元数据、翻译、页码文字,数据连接和数据源,条件、循环、嵌入文档和标题函数
 */
public class DocTemplateTest {
	/**
	 * Opened once for the class; DB_CLOSE_DELAY=-1 keeps the ITEM table alive for later
	 * connections to the same URL.
	 */
	static Connection h2;

	@BeforeClass
	public static void data() throws Exception {
		h2 = DriverManager.getConnection("jdbc:h2:mem:tpl;DB_CLOSE_DELAY=-1", "sa", "");
		h2.createStatement().execute("CREATE TABLE ITEM(ID INT, NAME VARCHAR, PRICE INT)");
		h2.createStatement().execute("INSERT INTO ITEM VALUES(1,'笔',3),(2,'墨',5)");
	}

	/**
	 * The first argument is passed as null; params override the template's param defaults. The
	 * output is the txt rendering, trimmed at both ends.
	 */
	static String run(String xml, HashMap params) throws Exception {
		XDoc result = XmlUtils.loadDocument(null, xml, params);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DocumentIO.writeStreamAs(result, out, "txt");
		return out.toString().trim();
	}

	/** 参数、值、元数据、翻译、表达式、SQL,条件、循环、分栏、嵌入文档,标题页,错误的表达式 */
	@Test
	public void runsExpressionsAndControlElements() throws Exception {
		// Traced result with name=李四 and n=2. The caller's name overrides the default 张三.
		// _language=en turns T('你好') into Hello. A('t1','TEXT') repeats the evaluated text of t1.
		// M('title') gives the title as written. The SQL expression gives 42. The unknown function
		// stays in the text with a comment after it. Only the first if holds. The for and while
		// loops each give two lines. The embedded document sees who=嵌入. HS() rows number the
		// headings, for example 1 and 1,1.
		String xml = "<xdoc runHead=\"true\"><meta><title>{%P('name')%}的报告</title></meta>"
				+ "<param name=\"name\" value=\"张三\"/><param name=\"n\" value=\"2\"/><param name=\"_language\" value=\"en\"/>"
				+ "<lang name=\"en\"><text key=\"你好\">Hello</text></lang><body>"
				+ "<para heading=\"1\"><text name=\"t1\">{%T('你好')%}{%P('name')%} n={%P('n')%}</text></para>"
				+ "<para heading=\"2\"><text>{%A('t1','TEXT')%}|{%M('title')%}|{%! SELECT 6*7 %}</text></para>"
				+ "<para heading=\"1\"><text>{%NOSUCHFN(1)%}</text></para>"
				+ "<if condition=\"P('n')&gt;1\"><para><text>是</text></para></if>"
				+ "<if condition=\"P('n')&gt;5\"><para><text>否</text></para></if>"
				+ "<for name=\"f\" from=\"1\" to=\"{%P('n')%}\"><para><text>第{%V('f','i')%}次</text></para></for>"
				+ "<while name=\"w\" condition=\"V('w','i')&lt;3\"><para><text>循环{%V('w','i')%}</text></para></while>"
				+ "<column><para><text>栏</text></para></column>"
				+ "<cdoc param=\"who=嵌入\"><xdoc><param name=\"who\" value=\"?\"/><body><para><text>内{%P('who')%}</text></para></body></xdoc></cdoc>"
				+ "<table name=\"h\" sql=\"HS()\"><para><text>{%HI()%} {%HT()%}</text></para>"
				+ "<table sql=\"HS()\"><para><text>{%HI()%} {%HT()%}</text></para></table></table>"
				+ "</body></xdoc>";
		HashMap params = new HashMap();
		params.put("name", "李四");
		String text = run(xml, params);
		assertTrue(text, text.startsWith("Hello李四 n=2\nHello李四 n=2|{%P('name')%}的报告|42\n{%NOSUCHFN(1)/*"));
		assertTrue(text, text.indexOf("NOSUCHFN", 8) > 0);
		assertTrue(text, text.indexOf("是\n第1次\n第2次\n循环1\n循环2\n栏\n内嵌入\n1 Hello李四 n=2\n1,1 Hello李四 n=2|") > 0);
		// The second level-1 heading is numbered 2 in the heading table.
		assertTrue(text, text.indexOf("\n2 {%NOSUCHFN(1)") > 0);
		assertTrue(text, text.indexOf("否") < 0);
		// Inside the body M() returned the raw title, but after loading, the document's title meta
		// has its expression evaluated.
		assertEquals("李四的报告", XmlUtils.loadDocument(null, xml, params).getMeta("title"));
		// An opening {% with no closing mark is returned unchanged.
		assertEquals("a {% b", XmlUtils.formatText(null, "a {% b"));

		// #PAGENO# and #PAGECOUNT# are filled in per page. The xdoc.zip format writes the pages as
		// numbered xdoc entries, and the loop skips entries until 1.xdoc.
		XDoc paged = XmlUtils.loadDocument(null, "<xdoc><body><para><text>第#PAGENO#页,共#PAGECOUNT#页</text></para></body></xdoc>", null);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		DocumentIO.writeStreamAs(paged, zip, "xdoc.zip");
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		ZipEntry e;
		while (!(e = zin.getNextEntry()).getName().equals("1.xdoc"))
			;
		// A single page gives page 1 of 1.
		assertEquals("第1页,共1页", DocLoader.readXdoc(zin).paraList.get(0).toString());
	}

	/** 有名称的连接(H2与引擎实例)、数据集、数据列表,S、Q,及各种来源的XML数据 */
	@Test
	public void readsConnectionsRowSetsAndDataSources() throws Exception {
		// A fresh home, so the shop database and the lib folder below are created from scratch.
		String home = Files.createTempDirectory("hgtpl").toString() + "/";
		SysMgr.homePath = home;
		// Creates the engine database shop with user hg, which the template's eng connection opens
		// as jdbc:hg:loc:shop.
		new com.hg.sql.DatabaseManager().createDatabase("shop", "USER hg PASSWORD 'hg'");
		com.hg.sql.DbConnection shop = new com.hg.sql.DatabaseManager().connect("shop", "hg", "hg");
		shop.execute("CREATE TABLE GOODS(NAME VARCHAR)");
		shop.execute("INSERT INTO GOODS VALUES('纸'),('砚')");
		shop.close();
		// Library document lib/d under doc; the source XDOC:lib,d reads it, while XDOC:lib without
		// a document name fails.
		new File(home, "doc/lib").mkdirs();
		Files.write(new File(home, "doc/lib/d.xdoc").toPath(), "<xdoc><meta><title>库文档</title></meta></xdoc>".getBytes("UTF-8"));
		File xml = new File(home, "data.xml");
		Files.write(xml.toPath(), "<data><item><name>文件甲</name></item><item><name>文件乙</name></item></data>".getBytes("UTF-8"));
		// Sets doc.path process-wide; it is not cleared afterwards.
		System.setProperty("doc.path", "doc");

		// In the text output the two plain paragraphs come first, then the table rows. The Q query
		// gives 墨, the last paragraph prints the root name and first item, and the tables print
		// GOODS rows, ITEM rows in ID order and the data's item elements.
		String tpl = "<xdoc><conn name=\"eng\" driver=\"com.hg.jdbc.HgLocDriver\" url=\"jdbc:hg:loc:shop\" user=\"hg\" password=\"hg\"/>"
				+ "<conn name=\"db\" driver=\"org.h2.Driver\" url=\"jdbc:h2:mem:tpl;DB_CLOSE_DELAY=-1\" user=\"sa\" password=\"\"/>"
				+ "<rowset name=\"rs\" conn=\"eng\" sql=\"SELECT * FROM GOODS\"/><body>"
				+ "<table name=\"q\" sql=\"S('rs')\"><para><text>引擎{%V('q','NAME')%}</text></para></table>"
				+ "<table name=\"d\" url=\"db\" sql=\"SELECT * FROM ITEM ORDER BY ID\"><para><text>{%$d.NAME%}={%V('d','PRICE')%}</text></para></table>"
				+ "<para><text>{%Q('db','SELECT NAME FROM ITEM WHERE ID=2','txt')%}</text></para>"
				+ "<table name=\"x\" sql=\"XS('/*/*')\"><para><text>项{%V('x','i')%}{%XV('./name')%}</text></para></table>"
				+ "<para><text>{%XN('/*')%}:{%XV('/*/*[1]')%}</text></para></body></xdoc>";
		assertEquals("墨\ndata:文件甲\n引擎纸\n引擎砚\n笔=3\n墨=5\n项1文件甲\n项2文件乙", run(tpl, source(xml.getPath())));
		// runHead="true" does not change this output.
		assertEquals("墨\ndata:文件甲\n引擎纸\n引擎砚\n笔=3\n墨=5\n项1文件甲\n项2文件乙", run(tpl.replaceFirst("<xdoc>", "<xdoc runHead=\"true\">"), source(xml.getPath())));
		// A JSON source is rooted at obj; its first child a holds j.
		assertTrue(run(tpl, source("JSON:{\"a\":{\"b\":\"j\"}}")).startsWith("墨\nobj:j"));
		// A null member gives an empty value.
		assertTrue(run(tpl, source("JSON:{\"a\":null,\"b\":\"j\"}")).startsWith("墨\nobj:\n"));
		// An SQL source is rooted at rowset; its first row holds v.
		assertTrue(run(tpl, source("SQL:SELECT 'v' AS V")).startsWith("墨\nrowset:v"));
		// A script source returns XML text whose root x becomes the data.
		assertTrue(run(tpl, source("BSH:return \"<x><y>b</y></x>\";")).startsWith("墨\nx:b"));
		assertTrue(run(tpl, source("XDOC:lib,d")).indexOf("xdoc:") > 0);
		// A bad source does not fail the run: the exception name appears in the data paragraph
		// instead.
		assertTrue(run(tpl, source("XML:<bad")).startsWith("墨\nDocumentException:"));
		assertTrue(run(tpl, source("XDOC:lib")).startsWith("墨\nDocumentException:"));
	}

	/**
	 * Only _xdataurl is set, so the templates fall back to their own param defaults.
	 */
	static HashMap source(String url) {
		HashMap m = new HashMap();
		m.put("_xdataurl", url);
		return m;
	}
}
