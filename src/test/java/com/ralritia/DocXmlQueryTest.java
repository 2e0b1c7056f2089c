/*
 * Runs small templates whose xdata element embeds XML, and compares their plain-text output. It
 * covers the row function xs used as a table source, xv evaluated against each row node, column
 * aliases, a cross-tab subquery over cells, and count and sum over xs rows.
 */
package com.ralritia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Test;

/**
 * 以文档XML数据的行函数xs(...)为来源的查询:列表标记、查询设计器的XML查询、/xdoc表格的交叉表,及xs行上的统计
 */
public class DocXmlQueryTest {
	/**
	 * Two rows with NAME and PRICE: 笔 3 and 墨 5.
	 */
	static final String ROWS = "<rowset><row><NAME>笔</NAME><PRICE>3</PRICE></row><row><NAME>墨</NAME><PRICE>5</PRICE></row></rowset>";

	/** 运行有xdata的文档,结果为文字 */
	static String run(String xdata, String body) throws Exception {
		// The data is inlined in xdata; the output is the trimmed UTF-8 text.
		String xml = "<xdoc><xdata>" + xdata + "</xdata><body>" + body + "</body></xdoc>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DocumentIO.writeStreamAs(XmlUtils.loadDocument(null, xml, new HashMap()), out, "txt");
		return out.toString("UTF-8").trim();
	}

	/** XML面板的列表标记from xs('...'):数据列表取来源的全部行,xv()相对各行的结点 */
	@Test
	public void listTokenFromXs() throws Exception {
		assertEquals("笔 3\n墨 5", run(ROWS, "<table name=\"x\" sql=\"from xs('/rowset/row')\"><para><text>{%xv('./NAME')%} {%xv('./PRICE')%}</text></para></table>"));
	}

	/** QueryDialog为XML来源生成的select xv('./..') 别名,... from xs('...') */
	@Test
	public void selectWithAliasesFromXs() throws Exception {
		String sql = "select xv('./NAME') name,xv('./PRICE') price from xs('/rowset/row')";
		// V reads the aliases in upper case (NAME, PRICE) even though the SQL writes them in lower
		// case.
		assertEquals("笔=3\n墨=5", run(ROWS, "<table name=\"x\" sql=\"" + sql + "\"><para><text>{%V('x','NAME')%}={%V('x','PRICE')%}</text></para></table>"));
	}

	/** XmlEditorPanel对/xdoc表格生成的交叉表子查询,经查询设计器成为select c1,c2 from (...) */
	@Test
	public void crossTabOfXdocTable() throws Exception {
		// Rows 2 and 10; a cell without col counts as column 1 through nvl, and " b " is trimmed.
		// Ordering by to_int puts row 2 before row 10, where string order would put "10" first.
		String cells = "<xdoc><table><c row=\"10\" col=\"1\">j</c><c row=\"2\" col=\"2\"> b </c><c row=\"2\">a</c><c row=\"10\" col=\"2\">k</c></table></xdoc>";
		String sql = "select c1,c2 from (select max(decode(nvl(xv('./@col'),1),1,trim(xv()))) c1,max(decode(nvl(xv('./@col'),1),2,trim(xv()))) c2"
				+ " from xs('/xdoc/table/*') group by xv('./@row') order by to_int(xv('./@row')))";
		assertEquals("a|b\nj|k", run(cells, "<table name=\"x\" sql=\"" + sql + "\"><para><text>{%V('x','C1')%}|{%V('x','C2')%}</text></para></table>"));
	}

	/** XML面板的统计标记count/sum(xs('...'),xv()):xv()对xs的各行求值 */
	@Test
	public void aggregatesOverXsRows() throws Exception {
		// count gives 2 and sum gives 3 + 5 = 8.0, a floating-point number.
		assertEquals("2 8.0", run(ROWS, "<para><text>{%count(xs('/rowset/row/PRICE'),xv())%} {%sum(xs('/rowset/row/PRICE'),xv())%}</text></para>"));
	}
}
