/*
 * Builds one document that fills in meta data, a parameter, a connection, a query, paper settings,
 * xdata, a selected style, paragraphs, a table and a long list of element types. It then checks
 * round trips through DocumentIO as .xdoc and as .zip, using the full DocLoader XML as the
 * equality key plus spot checks of single fields. Other tests cover reading a plain text file,
 * refusing an unknown output extension, copying element trees and passing a style change on to
 * matching blocks. sample is shared by two tests, and only what DocLoader serializes is covered by
 * the XML equality.
 */
package com.ralritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.util.ConnectionConfig;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class DocModelTest {

	/**
	 * Non-default values are set on each part, so a field lost on write or read shows up as an XML
	 * difference. The order of shapeList matters: index 10 is the EmbedDocShape that the
	 * round-trip test reads back.
	 */
	static XDoc sample() throws Exception {
		XDoc doc = new XDoc();
		doc.metaMap.put("title", "样例");
		doc.metaMap.put("author", "hg");
		ParamDef p = new ParamDef("n", "3");
		p.caption = "数量";
		doc.params.add(p);
		ConnectionConfig c = new ConnectionConfig();
		c.driver = "org.h2.Driver";
		c.url = "jdbc:h2:mem:x";
		c.user = "sa";
		doc.connMap.put("db", c);
		doc.rowSetMap.put("rs", new QueryDef(doc, "rs", "db", "select 1"));
		doc.getPaper().width = 700;
		doc.getPaper().setLeftMargin(30);
		doc.xdata = DocumentHelper.parseText("<data><a x=\"1\">t</a></data>");
		doc.column = 2;

		Block style = new Block(doc);
		style.id = "normal";
		style.fillColor = Color.YELLOW;
		// The style is both added to ctx.items and selected, so the round trip must restore the
		// selection by id.
		doc.ctx.items.add(style);
		doc.ctx.selected = style;

		Paragraph2 para = new Paragraph2(doc);
		para.headingLevel = 1;
		para.prefix = "1.";
		// An alpha of 100 checks that translucency survives the round trip, not only the RGB
		// values.
		para.backColor = new Color(1, 2, 3, 100);
		TextRun2 r = para.createRun();
		// The newline, ampersand and angle brackets check line breaks and XML escaping in run
		// text.
		r.text = "第一行\n第二行 & <x>";
		// The font is derived from size 1 to 10.5, so a fractional size together with bold and
		// italic must survive.
		r.font = new Font("Serif", Font.BOLD | Font.ITALIC, 1).deriveFont(10.5f);
		r.underline = true;
		r.fontColor = Color.RED;
		TextRun2 r2 = para.createRun();
		// Expression text must be stored literally and never evaluated when the document is saved.
		r2.text = "{%P('n')%}";
		// Feeding the run's own attribute map back through setAttMap must leave it able to
		// round-trip.
		r2.setAttMap(r2.getAttMap());
		doc.paraList.add(para);

		Table2 table = new Table2(doc);
		table.colWidths = "50,60";
		for (int i = 0; i < 2; i++) {
			TableCell2 cell = new TableCell2(doc);
			cell.col = i;
			cell.colSpan = 1;
			Block.setText(cell, "c" + i);
			table.children.add(cell);
		}
		Paragraph2 p2 = new Paragraph2(doc);
		p2.children.add(table);
		doc.paraList.add(p2);

		Block b = new Block(doc);
		b.x = 10;
		b.y = 20;
		// A null fill must come back as null, not as a default colour.
		b.fillColor = null;
		b.dashStyle = "2";
		b.children.add(new XEllipse(doc));
		doc.shapeList.add(b);
		XShape path = new XShape(doc);
		path.path = "m0,0 l10,10 x e";
		doc.shapeList.add(path);
		SheetModel poly = new SheetModel(doc);
		poly.pointsText = "0,0 10,0 5,5";
		doc.shapeList.add(poly);
		HorizontalRule line = new HorizontalRule(doc);
		line.x2 = 50;
		doc.shapeList.add(line);
		ImageBox img = new ImageBox(doc);
		img.src = "a.png";
		doc.shapeList.add(img);
		HashMap m = new HashMap();
		m.put("type", "Code128");
		m.put("value", "123");
		doc.shapeList.add(new EleBarcode(doc, m));
		GroupShape gs = new GroupShape(doc);
		gs.groupName = DocLoader.toXmlElement(new XEllipse(doc)).asXML();
		doc.shapeList.add(gs);
		IfEle ie = new IfEle(doc);
		ie.condition = "1=2";
		ie.children.add(new Block(doc));
		doc.shapeList.add(ie);
		ForLoopEle fe = new ForLoopEle(doc);
		fe.toValue = 3;
		fe.flow = 1;
		doc.shapeList.add(fe);
		WhileLoop we = new WhileLoop(doc);
		we.condition = "1=0";
		doc.shapeList.add(we);
		EmbedDocShape ed = new EmbedDocShape(doc);
		// The parameter text contains a newline, which must be kept when written as XML.
		ed.param = "a=1\nb=x";
		ed.run = false;
		ed.srcDoc = new XDoc();
		ed.srcDoc.paraList.add(new Paragraph2(ed.srcDoc));
		doc.shapeList.add(ed);
		ControlElement ce = new ControlElement(doc);
		ce.controlType = "select";
		ce.options = "1,一\n2,二";
		doc.shapeList.add(ce);
		DataSource ds = new DataSource(doc);
		ds.sql = "select * from t";
		ds.children.add(new Block(doc));
		doc.shapeList.add(ds);
		ChartData chart = new ChartData(doc);
		chart.dataRef = "rs";
		doc.shapeList.add(chart);
		doc.shapeList.add(new ElementData(doc));
		doc.shapeList.add(new DocWrapper(doc));
		doc.shapeList.add(new Cursor2(doc));
		doc.shapeList.add(new ViewModel(doc));
		doc.shapeList.add(new PagedList(doc));
		doc.shapeList.add(new MatrixElement(doc));
		doc.shapeList.add(new ExtEleElement(doc));
		Block.setText(doc.frontRect, "前景");
		return doc;
	}

	/**
	 * The full serialization is the comparison key, so two documents count as equal exactly when
	 * DocLoader writes them the same way.
	 */
	static String xml(XDoc doc) {
		return DocLoader.toXml(doc).asXML();
	}

	/** 经DocumentIO写出再读入的文档与原文档的每个字段相同,zip包亦然 */
	@Test
	public void writesAndReadsEveryPart() throws Exception {
		XDoc doc = sample();
		File f = File.createTempFile("doc", ".xdoc");
		DocumentIO.writeFile(doc, f.getPath());
		XDoc back = DocumentIO.readFile(f.getPath());
		// Comparing the whole XML catches any field lost on write or read, beyond the single
		// fields checked below.
		assertEquals(xml(doc), xml(back));

		assertEquals("样例", back.getMeta("title"));
		assertEquals(700, back.getPaper().width);
		assertEquals(30, back.getPaper().getLeftMargin());
		assertEquals("select 1", ((QueryDef) back.rowSetMap.get("rs")).getSql());
		assertEquals("jdbc:h2:mem:x", ((ConnectionConfig) back.connMap.get("db")).url);
		assertEquals("1", back.xdata.getRootElement().element("a").attributeValue("x"));
		assertEquals("normal", back.ctx.selected.id);
		TextRun2 r = (TextRun2) ((Paragraph2) back.paraList.get(0)).children.get(0);
		assertEquals("第一行\n第二行 & <x>", r.text);
		assertEquals(10.5f, r.font.getSize2D(), 0);
		assertTrue(r.font.isBold() && r.underline);
		assertEquals("{%P('n')%}", ((TextRun2) ((Paragraph2) back.paraList.get(0)).children.get(1)).text);
		assertEquals(new Color(1, 2, 3, 100), ((Paragraph2) back.paraList.get(0)).backColor);
		Table2 t = (Table2) ((Paragraph2) back.paraList.get(1)).children.get(0);
		assertEquals("c1", ((TableCell2) t.children.get(1)).getParagraphs().get(0).toString());
		assertNull(((Block) back.shapeList.get(0)).fillColor);
		assertTrue(((Block) back.shapeList.get(0)).children.get(0) instanceof XEllipse);
		// Every shape must come back as the same concrete class at the same index.
		for (int i = 0; i < doc.shapeList.size(); i++)
			assertEquals(doc.shapeList.get(i).getClass(), back.shapeList.get(i).getClass());
		// Index 10 follows from the order of sample: block, path, polygon, line, image, barcode,
		// group, if, for, while, then the embedded document.
		EmbedDocShape ed = (EmbedDocShape) back.shapeList.get(10);
		assertEquals("a=1\nb=x", ed.param);
		assertTrue(!ed.run);
		assertEquals(1, ed.srcDoc.paraList.size());

		// The same path with a .zip extension makes writeFile produce the zip package, which must
		// read back to identical XML.
		File z = new File(f.getPath().replace(".xdoc", ".zip"));
		DocumentIO.writeFile(doc, z.getPath());
		assertEquals(xml(doc), xml(DocumentIO.readFile(z.getPath())));
		f.delete();
		z.delete();
	}

	/** 文本文件每行一段,首行为标题;不支持的输出格式报错 */
	@Test
	public void readsTextAndRefusesUnknownFormats() throws Exception {
		File f = File.createTempFile("doc", ".txt");
		Files.write(f.toPath(), "标题\n第二行\n".getBytes("UTF-8"));
		XDoc doc = DocumentIO.readFile(f.getPath());
		// The text "标题\n第二行\n" yields two paragraphs: the trailing newline adds no empty one, and
		// the first line is both a paragraph and the title.
		assertEquals(2, doc.paraList.size());
		assertEquals("第二行", doc.paraList.get(1).toString());
		assertEquals("标题", doc.getMeta("title"));
		try {
			// The output format comes from the extension, and an unknown one raises HgException
			// naming that extension.
			DocumentIO.writeFile(doc, f.getPath() + ".nosuch");
			fail();
		} catch (HgException e) {
			assertEquals("不支持的输出格式nosuch", e.getMessage());
		}
		f.delete();
		new File(f.getPath() + ".nosuch").delete();
	}

	/** 复制元素,及样式改变时传到文档的各元素 */
	@Test
	public void copiesElementsAndPushesStyleChanges() throws Exception {
		XDoc doc = sample();
		DocElement tree = (DocElement) doc.shapeList.get(0);
		// copyTree must give a separate instance whose serialized XML is identical, and clone must
		// keep the same attribute map.
		DocElement copy = DocElement.copyTree(doc, tree);
		assertNotSame(tree, copy);
		assertEquals(DocLoader.toXmlElement(tree).asXML(), DocLoader.toXmlElement(copy).asXML());
		assertEquals(tree.getAttMap(), ((DocElement) ((Block) tree).clone()).getAttMap());

		// A selection holder whose child has content normal defines the style, with a red stroke.
		XDoc d = new XDoc();
		Block style = new Block(d);
		style.content = "normal";
		style.strokeColor = Color.RED;
		Block holder = new Block(d);
		holder.children.add(style);
		d.ctx.setSelection(holder);
		Block red = new Block(d);
		red.strokeColor = Color.RED;
		Block green = new Block(d);
		green.strokeColor = Color.GREEN;
		d.shapeList.add(red);
		d.shapeList.add(green);
		Block changed = new Block(d);
		changed.content = "normal";
		changed.strokeColor = Color.BLUE;
		Block holder2 = new Block(d);
		holder2.children.add(changed);
		// Selecting a new holder changes the normal style to blue; the blocks that matched the old
		// red stroke must follow, while the green block keeps its own colour.
		d.ctx.setSelection(holder2);
		assertEquals(Color.BLUE, red.strokeColor);
		assertEquals(Color.GREEN, green.strokeColor);
		// Duplicating the selected element under the id copy must leave the copy selected.
		d.ctx.duplicate(d.ctx.selected.id, "copy");
		assertEquals("copy", d.ctx.selected.id);
	}
}
