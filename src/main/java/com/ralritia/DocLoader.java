/*
 * Reads and writes the xdoc XML format with dom4j. Input from text, a stream, or a file or URL (a
 * zip is detected by its signature) is parsed by read and then built into an XDoc by fromXml,
 * which dispatches on the tag names under the root. Elements are created by parseElement, which
 * looks up a class registry keyed by each class's label and recurses into child elements. Writing
 * mirrors this: toXml and toXmlElement turn fields, attribute maps and children back into XML,
 * writeXdoc serialises it as UTF-8, and writeZip wraps it in a single-entry zip.
 */
package com.ralritia;

import com.hg.util.ConnectionConfig;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * xdoc格式的读写:
 * &lt;xdoc&gt;&lt;meta/&gt;&lt;paper/&gt;&lt;param/&gt;*&lt;conn/&gt;*&lt;rowset/&gt;*&lt;lang/&gt;*&lt;xdata/&gt;&lt;style/&gt;&lt;back/&gt;&lt;front/&gt;&lt;body/&gt;&lt;/xdoc&gt;,
 * 元素以label为标签,字段为属性,子元素为子节点;zip包中为xdoc.xdoc
 */
public class DocLoader {
	/**
	 * Maps an XML tag name (an element's label) to the class constructed for it; it is filled once
	 * at class load and only read afterwards.
	 */
	private static HashMap classes = new HashMap();
	static {
		Class[] cls = {Paragraph2.class, TextRun2.class, Block.class, XEllipse.class, SheetModel.class, XShape.class,
				IfEle.class, ForLoopEle.class, WhileLoop.class, DataSource.class, DocWrapper.class, PagedList.class,
				ViewModel.class, Cursor2.class, Table2.class, TableCell2.class, ImageBox.class, ChartData.class,
				EmbedDocShape.class, ExtEleElement.class, GroupShape.class, ElementData.class, ControlElement.class,
				MatrixElement.class, EleBarcode.class, HorizontalRule.class, ShapeTextData.class};
		for (int i = 0; i < cls.length; i++) {
			try {
				// Each class is instantiated with a null document only to read its label. Every
				// listed class therefore needs a public (XDoc) constructor here and an (XDoc,
				// HashMap) constructor in parseElement. A failure aborts loading DocLoader itself,
				// and a repeated label would overwrite the earlier class.
				DocElement e = (DocElement) cls[i].getConstructor(new Class[] {XDoc.class}).newInstance(new Object[] {null});
				classes.put(e.label, cls[i]);
			} catch (Exception ex) {
				throw new ExceptionInInitializerError(ex);
			}
		}
	}

	public static XDoc parse(String xml) throws HgException {
		return fromXml(read(new StringReader(xml), null).getRootElement());
	}

	public static XDoc readXdoc(InputStream in) throws HgException {
		return fromXml(read(null, in).getRootElement());
	}

	/**
	 * 读取文件或URL,zip包取第一项
	 */
	public static XDoc load(String path) throws HgException {
		try {
			// "://" found after the first character means a URL; everything else is opened as a
			// local file path.
			InputStream in = path.indexOf("://") > 0 ? new URL(path).openStream() : new FileInputStream(path);
			try {
				in = new BufferedInputStream(in);
				// Marking allows the two signature bytes to be peeked and then rewound; if the
				// first byte is not 'P', the second is never read.
				in.mark(2);
				boolean zip = in.read() == 'P' && in.read() == 'K';
				in.reset();
				if (zip) {
					ZipInputStream zin = new ZipInputStream(in);
					// Only the first zip entry is read, matching the single xdoc.xdoc entry that
					// writeZip produces.
					zin.getNextEntry();
					in = zin;
				}
				XDoc doc = readXdoc(in);
				// The source path is kept on the document; readXdoc alone leaves url unset.
				doc.url = path;
				return doc;
			} finally {
				// Closing the outermost wrapper (zip, buffered or raw) also closes the underlying
				// file or URL stream.
				in.close();
			}
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	private static Document read(StringReader r, InputStream in) throws HgException {
		SAXReader reader = XmlUtil.createSAXReader();
		try {
			// Exactly one source is used, and the reader takes precedence when both are given; any
			// parse error becomes an HgException carrying the parser's message.
			return r != null ? reader.read(r) : reader.read(in);
		} catch (Exception e) {
			throw new HgException("xdoc格式错误:" + e.getMessage(), e);
		}
	}

	public static void writeXdoc(XDoc doc, OutputStream out) throws HgException {
		try {
			// The writer is flushed but never closed, so the caller's stream stays open; writeZip
			// relies on this to close its entry afterwards.
			XMLWriter w = XmlUtil.createWriter(new OutputStreamWriter(out, "UTF-8"));
			w.write(toXml(doc));
			w.flush();
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public static void writeZip(XDoc doc, OutputStream out) throws HgException {
		try {
			ZipOutputStream zout = new ZipOutputStream(out);
			zout.putNextEntry(new ZipEntry("xdoc.xdoc"));
			writeXdoc(doc, zout);
			zout.closeEntry();
			// finish writes the zip directory without closing out, leaving the caller responsible
			// for closing the stream.
			zout.finish();
			zout.flush();
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/**
	 * 交给格式插件的文档:其XML
	 */
	public static Object toFormat(XDoc doc) {
		return toXml(doc);
	}

	/**
	 * 格式插件读出的XML(Document、Element或XML文本)转为文档
	 */
	public static XDoc fromFormat(Object o) throws HgException {
		if (o instanceof Document)
			return fromXml(((Document) o).getRootElement());
		if (o instanceof Element)
			return fromXml((Element) o);
		return parse(String.valueOf(o));
	}

	/**
	 * Builds the tree in the order that fromXml reads it back, with root attributes first. fromXml
	 * falls back to its defaults for any attribute that is absent.
	 */
	public static Document toXml(XDoc doc) {
		Element root = DocumentHelper.createElement("xdoc");
		root.addAttribute("column", String.valueOf(doc.column));
		root.addAttribute("excursion", String.valueOf(doc.excursion));
		root.addAttribute("layoutFlow", doc.layoutFlow);
		root.addAttribute("sizeType", doc.sizeType);
		root.addAttribute("runHead", String.valueOf(doc.runHead));
		root.addAttribute("xdataUrl", doc.xdataUrl);
		Element e = root.addElement("meta");
		Iterator it = doc.metaMap.keySet().iterator();
		while (it.hasNext()) {
			String k = (String) it.next();
			e.addElement(k).setText(String.valueOf(doc.metaMap.get(k)));
		}
		// Paper is written only when the paper settings produce an element; a null result omits
		// the paper tag entirely.
		if (doc.getPaper().toXml() != null)
			root.add(doc.getPaper().toXml());
		for (int i = 0; i < doc.params.size(); i++) {
			ParamDef p = (ParamDef) doc.params.get(i);
			root.addElement("param").addAttribute("name", p.key).addAttribute("caption", p.caption)
					.addAttribute("value", p.value).addAttribute("inputType", p.kind).addAttribute("option", p.note);
		}
		it = doc.connMap.keySet().iterator();
		while (it.hasNext()) {
			String k = (String) it.next();
			ConnectionConfig c = (ConnectionConfig) doc.connMap.get(k);
			root.addElement("conn").addAttribute("name", k).addAttribute("driver", c.driver).addAttribute("url", c.url)
					.addAttribute("user", c.user).addAttribute("password", c.password);
		}
		it = doc.rowSetMap.keySet().iterator();
		while (it.hasNext()) {
			QueryDef q = (QueryDef) doc.rowSetMap.get(it.next());
			// The rowset "conn" attribute carries getParams(), and fromXml passes it back as the
			// third QueryDef constructor argument.
			root.addElement("rowset").addAttribute("name", q.name).addAttribute("conn", q.getParams())
					.addAttribute("sql", q.getSql());
		}
		if (doc.getLanguage() != null) {
			it = doc.getLanguage().translations.keySet().iterator();
			while (it.hasNext()) {
				String lang = (String) it.next();
				e = root.addElement("lang").addAttribute("name", lang);
				HashMap m = (HashMap) doc.getLanguage().translations.get(lang);
				Iterator ti = m.keySet().iterator();
				while (ti.hasNext()) {
					String k = (String) ti.next();
					e.addElement("text").addAttribute("key", k).setText(String.valueOf(m.get(k)));
				}
			}
		}
		if (doc.xdata != null && doc.xdata.getRootElement() != null)
			root.addElement("xdata").add(doc.xdata.getRootElement().createCopy());
		e = root.addElement("style");
		if (doc.ctx.selected != null)
			e.addAttribute("selected", doc.ctx.selected.id);
		addAll(e, doc.ctx.items);
		root.addElement("back").add(toXmlElement(doc.backRect));
		root.addElement("front").add(toXmlElement(doc.frontRect));
		e = root.addElement("body");
		// Body order is all paragraphs followed by all shapes; on reading, fromXml splits them
		// again by type, so only the order within each group matters.
		addAll(e, doc.paraList);
		addAll(e, doc.shapeList);
		return DocumentHelper.createDocument(root);
	}

	private static void addAll(Element e, List l) {
		for (int i = 0; i < l.size(); i++)
			e.add(toXmlElement((DocElement) l.get(i)));
	}

	/**
	 * Null attribute values are skipped, and a TextRun2's text is written as element text instead
	 * of an attribute; parseElement mirrors this by putting the element text back under TEXT_NAME.
	 */
	public static Element toXmlElement(DocElement de) {
		// 格式方案面板新建的方案是没有标签的DocElement,按矩形写出
		Element e = DocumentHelper.createElement(de.label != null ? de.label : "rect");
		HashMap m = de.getAttMap();
		Iterator it = m.keySet().iterator();
		while (it.hasNext()) {
			String k = (String) it.next();
			if (m.get(k) == null)
				continue;
			if (k.equals(DocElement.TEXT_NAME) && de instanceof TextRun2)
				e.setText(m.get(k).toString());
			else
				e.addAttribute(k, m.get(k).toString());
		}
		if (de instanceof EmbedDocShape && ((EmbedDocShape) de).srcDoc != null)
			e.add(toXml(((EmbedDocShape) de).srcDoc).getRootElement().detach());
		addAll(e, de.children);
		return e;
	}

	public static XDoc fromXml(Element root) throws HgException {
		XDoc doc = new XDoc();
		// Both integer attributes fall back to the new document's current values when they are
		// missing; the attribute map is read twice.
		doc.column = MapUtil.getInt(ShapeParser.readAttributes(root), "column", doc.column);
		doc.excursion = MapUtil.getInt(ShapeParser.readAttributes(root), "excursion", doc.excursion);
		doc.layoutFlow = root.attributeValue("layoutFlow", doc.layoutFlow);
		doc.sizeType = root.attributeValue("sizeType", doc.sizeType);
		// Only the exact text "true" sets runHead, so a missing or differently cased value gives
		// false.
		doc.runHead = "true".equals(root.attributeValue("runHead"));
		doc.xdataUrl = root.attributeValue("xdataUrl", doc.xdataUrl);
		// Children of the root are handled in document order and unknown tag names are ignored;
		// repeated tags add to the same maps, with later names overwriting earlier ones.
		List l = root.elements();
		for (int i = 0; i < l.size(); i++) {
			Element e = (Element) l.get(i);
			String n = e.getName();
			if (n.equals("meta")) {
				List ml = e.elements();
				for (int j = 0; j < ml.size(); j++)
					doc.metaMap.put(((Element) ml.get(j)).getName(), ((Element) ml.get(j)).getText());
			} else if (n.equals("paper")) {
				readPaper(doc.getPaper(), ShapeParser.readAttributes(e));
			} else if (n.equals("param")) {
				ParamDef p = new ParamDef(e.attributeValue("name", ""), e.attributeValue("value", ""));
				p.caption = e.attributeValue("caption", "");
				p.kind = e.attributeValue("inputType", p.kind);
				p.note = e.attributeValue("option", "");
				doc.params.add(p);
			} else if (n.equals("conn")) {
				ConnectionConfig c = new ConnectionConfig();
				c.driver = e.attributeValue("driver", "");
				c.url = e.attributeValue("url", "");
				c.user = e.attributeValue("user", "");
				c.password = e.attributeValue("password", "");
				doc.connMap.put(e.attributeValue("name", ""), c);
			} else if (n.equals("rowset")) {
				String name = e.attributeValue("name", "");
				doc.rowSetMap.put(name, new QueryDef(doc, name, e.attributeValue("conn", ""), e.attributeValue("sql", "")));
			} else if (n.equals("lang")) {
				// The translation store is created lazily on the first lang tag, so a document
				// with no lang tag keeps a null language.
				if (doc.getLanguage() == null)
					doc.setLanguage(new TranslationStore());
				HashMap m = new HashMap();
				List tl = e.elements("text");
				for (int j = 0; j < tl.size(); j++)
					m.put(((Element) tl.get(j)).attributeValue("key", ""), ((Element) tl.get(j)).getText());
				doc.getLanguage().translations.put(e.attributeValue("name", ""), m);
			} else if (n.equals("xdata")) {
				if (e.elements().size() > 0)
					doc.xdata = DocumentHelper.createDocument(((Element) e.elements().get(0)).createCopy());
			} else if (n.equals("style")) {
				doc.ctx.items.addAll(parseAll(doc, e));
				// Selection runs after the items are added so that the stored id can be found
				// among them.
				doc.ctx.select(e.attributeValue("selected", ""));
			} else if (n.equals("back") && e.elements().size() > 0) {
				doc.backRect = (Block) parseElement(doc, (Element) e.elements().get(0));
			} else if (n.equals("front") && e.elements().size() > 0) {
				doc.frontRect = (Block) parseElement(doc, (Element) e.elements().get(0));
			} else if (n.equals("body")) {
				ArrayList body = parseAll(doc, e);
				for (int j = 0; j < body.size(); j++) {
					// Container elements become shapes and everything else becomes paragraphs,
					// reversing the merge done in toXml.
					if (body.get(j) instanceof ContainerElement)
						doc.shapeList.add(body.get(j));
					else
						doc.paraList.add(body.get(j));
				}
			}
		}
		return doc;
	}

	private static void readPaper(PaperSettings p, HashMap m) {
		p.width = MapUtil.getInt(m, "width", p.width);
		p.height = MapUtil.getInt(m, "height", p.height);
		p.margin = MapUtil.getInt(m, "margin", p.margin);
		// The individual margins are read after the general margin and passed -1 when absent.
		p.setTopMargin(MapUtil.getInt(m, "topMargin", -1));
		p.setLeftMargin(MapUtil.getInt(m, "leftMargin", -1));
		p.setRightMargin(MapUtil.getInt(m, "rightMargin", -1));
		p.setBottomMargin(MapUtil.getInt(m, "bottomMargin", -1));
	}

	private static ArrayList parseAll(XDoc doc, Element e) throws HgException {
		ArrayList l = new ArrayList();
		List el = e.elements();
		for (int i = 0; i < el.size(); i++)
			l.add(parseElement(doc, (Element) el.get(i)));
		return l;
	}

	public static DocElement parseElement(XDoc doc, Element e) throws HgException {
		// One unrecognised tag anywhere fails the whole load with an HgException naming the tag.
		Class cls = (Class) classes.get(e.getName());
		if (cls == null)
			throw new HgException("不可识别的元素" + e.getName());
		HashMap m = ShapeParser.readAttributes(e);
		// Only text runs take the element's text content; other elements use attributes alone.
		if (cls == TextRun2.class)
			m.put(DocElement.TEXT_NAME, e.getText());
		DocElement de;
		try {
			// Elements are built through their (XDoc, HashMap) constructor, which receives the
			// document and the parsed attributes.
			de = (DocElement) cls.getConstructor(new Class[] {XDoc.class, HashMap.class}).newInstance(new Object[] {doc, m});
		} catch (Exception ex) {
			throw new HgException(ex);
		}
		List el = e.elements();
		for (int i = 0; i < el.size(); i++) {
			Element c = (Element) el.get(i);
			// A nested xdoc child is parsed recursively as a complete document; all other children
			// are parsed recursively into de.children, keeping their order.
			if (c.getName().equals("xdoc"))
				((EmbedDocShape) de).srcDoc = fromXml(c);
			else
				de.children.add(parseElement(doc, c));
		}
		return de;
	}
}
