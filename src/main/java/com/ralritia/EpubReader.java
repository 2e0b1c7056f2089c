/*
 * Imports an EPUB by unzipping it, finding the package file through META-INF/container.xml, and
 * reading its manifest and spine. Each spine chapter is parsed as HTML, and its paragraphs and
 * shapes are appended in spine order; title and creator become title and author. Images pointing
 * into the unpacked directory are then embedded as data, since the finally block deletes that
 * directory.
 */
package com.ralritia;

import com.hg.util.FileLauncher;
import com.hg.util.StreamUtil;
import com.hg.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 读取EPUB:按content.opf的spine顺序读入各章的HTML
 */
public class EpubReader implements XDocReader {
	public XDoc read(InputStream in) throws Exception {
		String dir = DocxUnpacker.unzip(in);
		try {
			Element rootfile = readXml(dir + "META-INF/container.xml").getRootElement().element("rootfiles").element("rootfile");
			String opfPath = dir + rootfile.attributeValue("full-path");
			String base = new File(opfPath).getParent() + File.separator;
			Element pkg = readXml(opfPath).getRootElement();
			// Manifest id to href, used to resolve spine idrefs; spine entries with no manifest
			// item are skipped.
			HashMap items = new HashMap();
			List l = pkg.element("manifest").elements("item");
			for (int i = 0; i < l.size(); i++) {
				Element e = (Element) l.get(i);
				items.put(e.attributeValue("id"), e.attributeValue("href"));
			}
			XDoc doc = new XDoc();
			l = pkg.element("spine").elements("itemref");
			for (int i = 0; i < l.size(); i++) {
				String href = (String) items.get(((Element) l.get(i)).attributeValue("idref"));
				if (href == null)
					continue;
				String file = base + href;
				// A chapter path resolving outside the unpacked directory is skipped.
				if (!new File(file).getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator))
					continue;
				InputStream chapter = new FileInputStream(file);
				try {
					// The chapter's own directory is the base, so relative image paths resolve
					// inside the unpacked tree.
					XDoc c = HtmlImporter.parse(StreamUtil.openReader(chapter), new File(file).getParent() + File.separator);
					doc.paraList.addAll(c.paraList);
					doc.shapeList.addAll(c.shapeList);
				} finally {
					chapter.close();
				}
			}
			Element meta = pkg.element("metadata");
			if (meta != null && meta.element("title") != null)
				doc.metaMap.put("title", meta.element("title").getText());
			if (meta != null && meta.element("creator") != null)
				doc.metaMap.put("author", meta.element("creator").getText());
			for (int i = 0; i < doc.paraList.size(); i++)
				embedImages((DocElement) doc.paraList.get(i), doc, dir);
			for (int i = 0; i < doc.shapeList.size(); i++)
				embedImages((DocElement) doc.shapeList.get(i), doc, dir);
			return doc;
		} finally {
			FileLauncher.deleteDir(dir);
		}
	}

	/**
	 * 元素归入doc,包中的图片转为data地址(临时目录随后删除)
	 */
	private static void embedImages(DocElement e, XDoc doc, String dir) {
		// Elements were parsed into per-chapter documents, so ownership is moved to the combined
		// document, recursively; an image that fails to load gets an empty src.
		e.document = doc;
		if (e instanceof ImageBox && ((ImageBox) e).src.startsWith(dir)) {
			java.awt.image.BufferedImage bi = GraphicsSetup.loadImage(doc, null, ((ImageBox) e).src, null, null, false);
			((ImageBox) e).src = bi == null ? "" : GraphicsSetup.toImageData(bi);
		}
		for (int i = 0; i < e.children.size(); i++)
			embedImages((DocElement) e.children.get(i), doc, dir);
	}

	private static Document readXml(String path) throws Exception {
		return XmlUtil.createSAXReader().read(new File(path));
	}
}
