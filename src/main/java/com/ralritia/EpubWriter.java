/*
 * Writes an XDoc as an EPUB zip: a mimetype entry, container.xml, content.opf, toc.ncx, a cover
 * image, one XHTML file per chapter, inline images and the document's own XML. writeContentOpf
 * splits paragraphs into chapters and sets bookId; writeToc and writeChapters then read both, so
 * the order of calls in write matters. writeChapters gathers each non-text paragraph item into
 * images, which write afterwards renders as img{n}.png. All this state lives in the instance
 * fields and is filled during a write.
 */
package com.ralritia;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

import com.hg.util.ColorUtil;
import com.hg.util.DateFormats;
import com.hg.util.StringUtil;

public class EpubWriter {
	
	public final static String ROOT_DIR = "XDOC";
	/**
	 * Non-text paragraph items in the order writeChapters meets them; an item's index n names its
	 * file images/img{n}.png.
	 */
	private List images = new ArrayList();
	/**
	 * One paragraph list per chapter, in document order; index i becomes c{i}.html, manifest id
	 * c{i} and navPoint c{i}.
	 */
	private List chapters = new ArrayList();
	/**
	 * Generated in writeContentOpf and reused as the NCX dtb:uid, so both files name the same
	 * book.
	 */
	private String bookId;
	
	public void write(XDoc doc, OutputStream out) throws Exception {
		ZipOutputStream zipOut = new ZipOutputStream(out);
		
		// The mimetype entry is written first and uncompressed, as EPUB readers expect.
		byte[] mime = "application/epub+zip".getBytes("UTF-8");
		ZipEntry mimeEntry = new ZipEntry("mimetype");
		mimeEntry.setMethod(ZipEntry.STORED);
		// A STORED zip entry needs its size and CRC set before putNextEntry, so both are computed
		// from the bytes first.
		mimeEntry.setSize(mime.length);
		CRC32 crc = new CRC32();
		crc.update(mime);
		mimeEntry.setCrc(crc.getValue());
		zipOut.putNextEntry(mimeEntry);
		zipOut.write(mime);
		writeContainer(zipOut);
		writeContentOpf(zipOut, doc);		
		writeToc(zipOut, doc);
		writeCover(zipOut, doc);
		writeChapters(zipOut, doc);
		
		// Runs after writeChapters because that method fills images; each one is rendered through
		// ContainerElement.toImage.
		for (int i = 0; i < images.size(); i++) {
			zipOut.putNextEntry(new ZipEntry(new StringBuffer(ROOT_DIR).append("/images/img").append(i).append(".png").toString()));
			BufferedImage bi = ContainerElement.toImage((ContainerElement)images.get(i));
			ImageIO.write(bi, "png", zipOut);
		}
		
		// Stores the document's own XML as xdoc.xml, which the manifest lists under id XDOC.
		writeText(zipOut, ROOT_DIR + "/xdoc.xml", DocLoader.toXml(doc).asXML());
		
		zipOut.flush();
		// Closes both the zip and the caller's stream, so the caller cannot write to it
		// afterwards.
		zipOut.close();
		out.flush();
		out.close();
	}
		
	private void writeCover(ZipOutputStream zipOut, XDoc doc) throws Exception {
		BufferedImage bi;
		// A non-empty thumb meta is loaded as the cover image; otherwise the title is rendered as
		// bold 24-point text in an autosized block with no border.
		if (doc.getMeta("thumb").length() > 0) {
			bi = GraphicsSetup.loadImage(null, null, doc.getMeta("thumb"), Color.BLACK, Color.WHITE, false);
		} else {
			Block block = new Block(doc);
			Block.setText(block, doc.getMeta("title"));
			((TextRun2)((Paragraph2)block.children.get(0)).children.get(0)).font = new Font("", Font.BOLD, 24);
			block.sizeMode = "autosize";
			block.autoSize();
			block.border = null;
			bi = ContainerElement.toImage(block);
		}
		
		zipOut.putNextEntry(new ZipEntry(ROOT_DIR + "/" + "images/cover.png"));
		ImageIO.write(bi, "png", zipOut);
	}
	
	private void writeContainer(ZipOutputStream zipOut) throws Exception {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("container", "urn:oasis:names:tc:opendocument:xmlns:container");
		root.addAttribute("version", "1.0");
		root = root.addElement("rootfiles").addElement("rootfile");
		// Points readers at content.opf under ROOT_DIR.
		root.addAttribute("full-path", new StringBuffer(ROOT_DIR).append("/content.opf").toString());
		root.addAttribute("media-type", "application/oebps-package+xml");
		writeXml(zipOut, "META-INF/container.xml", doc);
	}
		
	private void writeChapters(ZipOutputStream zipOut, XDoc doc) throws Exception {
		String backImgVal = null;
		StringBuffer buf = new StringBuffer();
		
		// A background image takes precedence over a fill colour, and a white fill adds no style;
		// the chosen value is set as the body style of every chapter.
		if (doc.backRect.backImage.length() > 0) {
			backImgVal = "background-image:url(images/back.png)";
			zipOut.putNextEntry(new ZipEntry(new StringBuffer(ROOT_DIR).append("/images/back.png").toString()));
			BufferedImage bi = GraphicsSetup.loadImage(null, null, doc.backRect.backImage, Color.BLACK, Color.WHITE, false);
			ImageIO.write(bi, "png", zipOut);
		} else if (doc.backRect.fillColor != null && !doc.backRect.fillColor.equals(Color.WHITE)) {
			backImgVal = new StringBuffer("background-color:").append(ColorUtil.toHex(doc.backRect.fillColor, false)).toString();
		}
		
		for (int i = 0; i < chapters.size(); i++) {
			Document cdoc = DocumentHelper.createDocument();
			Element html = cdoc.addElement("html", "http://www.w3.org/1999/xhtml");
			html.addAttribute("xml:lang", "zh-CN");		
			
			Element head = html.addElement("head");
			Element md = head.addElement("meta");
			md.addAttribute("http-equiv", "Content-Type");
			md.addAttribute("content", "text/html; charset=utf-8");
			
			Element body = html.addElement("body");
			if (backImgVal != null) {
				body.addAttribute("style", backImgVal);
			}
			List para_list = (List) chapters.get(i);
			
			for (int j = 0; j < para_list.size(); j++) {				
				Paragraph2 p = (Paragraph2)para_list.get(j);
				// The first paragraph's text becomes the chapter's title.
				if (j == 0) {
					head.addElement("title").setText(p.toString());
				}
				buf.setLength(0);
				Element cp;
				// Heading levels 1 to 6 map to h1 to h6; any other level becomes a plain p.
				if (p.headingLevel > 0 && p.headingLevel < 7) {
					cp = body.addElement(new StringBuffer("h").append(p.headingLevel).toString());
				} else {
					cp = body.addElement("p");
				}
				// Only right and center alignment produce a text-align rule; other alignments add
				// none.
				if (p.align.length() > 0 && p.align.equals("right") || p.align.equals("center")) buf.append("text-align:").append(p.align).append(";");
				if (p.indent > 0) buf.append("padding-left:").append(p.indent).append("px;");
				if (p.backColor != null) buf.append("background-color:").append(ColorUtil.toHex(p.backColor, false)).append(";");
				if (buf.length() > 0) cp.addAttribute("style", buf.toString());
				
				List ary;
				// When the paragraph has a prefix, its leading items come before its children.
				if (p.prefix.length() > 0) {
					ary = p.getLeadingItems();
				} else {
					ary = new ArrayList();
				}
				ary.addAll(p.children);
				
				for (int k = 0; k < ary.size(); k++) {
					if (ary.get(k) instanceof TextRun2) {
						appendRun(cp, (TextRun2)ary.get(k));
					} else {
						// The img src uses images.size() before the add, so the item's index
						// matches its file; the third non-text item becomes img2.png.
						Element img = cp.addElement("img");
						img.addAttribute("src", new StringBuffer("images/img").append(images.size()).append(".png").toString());
						images.add(ary.get(k));
					}
				}
			}
			
			writeXml(zipOut, new StringBuffer(ROOT_DIR).append("/").append("c").append(i).append(".html").toString(), cdoc);			
		}
	}
	
	/**
	 * Skips runs with empty text. The href is split on a newline, the first part being the link
	 * and an optional second part its target; the style and text then go on the inner a when there
	 * is a link. Only top and center vertical alignment produce a rule, the font size passes
	 * through the document's intScale, and underline takes precedence over strikethrough.
	 */
	private void appendRun(Element ele, TextRun2 r) {
		if (r.text.length() > 0) {
			Element run_ele = ele.addElement("span");			
			if (r.href.length() > 0) {
				run_ele = run_ele.addElement("a");
				String[] arr = r.href.split("\n");
				run_ele.addAttribute("href", arr[0]);
				if (arr.length > 1) run_ele.addAttribute("target", arr[1]);
			}
			StringBuffer buf = new StringBuffer();
			if (r.valign != null) {
				if (r.valign.equals("top")) {
					buf.append("vertical-align:top;");
				} else if (r.valign.equals("center")) {
					buf.append("vertical-align:middle;");
				} 
			}
			buf.append("font-family:").append(r.font.getName()).append(";");
			buf.append("font-size:").append(r.document.intScale(r.font.getSize())).append("px;");
			if (r.font.isBold()) buf.append("font-weight:bold;");	
			if (r.font.isItalic()) buf.append("font-style:italic;");	
			if (r.underline) buf.append("text-decoration:underline;");
			else if (r.strikethrough) buf.append("text-decoration:line-through;");
			if (r.fontColor != null) buf.append("color:").append(ColorUtil.toHex(r.fontColor, false)).append(";");
			if (r.backColor != null) buf.append("background-color:").append(ColorUtil.toHex(r.backColor, false)).append(";");
			
			run_ele.addAttribute("style", buf.toString());
			run_ele.setText(r.text);
		}
	}
	
	/**
	 * Builds the package file from the document meta and a fresh identifier, and splits paragraphs
	 * into chapters as it goes.
	 */
	private void writeContentOpf(ZipOutputStream zipOut, XDoc doc) throws Exception {
		Document cdoc = DocumentHelper.createDocument();
		Element root = cdoc.addElement("package", "http://www.idpf.org/2007/opf");
		root.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
		root.addAttribute("unique-identifier", "bookid");
		root.addAttribute("version", "2.0");
		
		Element metadata = root.addElement("metadata");
		metadata.addElement("dc:title").setText(doc.getMeta("title"));
		metadata.addElement("dc:description").setText(doc.getMeta("description"));
		metadata.addElement("dc:creator").setText(doc.getMeta("author"));
		metadata.addElement("dc:publisher").setText(doc.getMeta("organization"));
		metadata.addElement("dc:date").setText(DateFormats.currentDate());
		metadata.addElement("dc:builder").setText("XDOC");
		metadata.addElement("dc:builder_version").setText("8.0.6");
		Element e = metadata.addElement("dc:identifier");
		e.addAttribute("id", "bookid");
		bookId = StringUtil.newId();
		e.setText(bookId);
		e = metadata.addElement("meta");
		e.addAttribute("name", "cover"); 
		e.addAttribute("content", "cover-image");
		
		Element manifest = root.addElement("manifest");
		e = manifest.addElement("item");
		e.addAttribute("id", "ncx"); 
		e.addAttribute("href", "toc.ncx");
		e.addAttribute("media-type", "application/x-dtbncx+xml");		
		
		List cAry = null;
		// Each level-1 heading opens a new chapter. If the first paragraph is not level 1, chapter
		// c0 opens with a generated level-1 title paragraph, bold 28, and that first paragraph
		// joins it; e.g. [text, H1 A, text] gives c0 = [title, text] and c1 = [A, text].
		for (int i = 0; i < doc.paraList.size(); i++) {
			Paragraph2 p = (Paragraph2)doc.paraList.get(i);
			if (i == 0 && p.headingLevel != 1) {
				cAry = new ArrayList();
				Paragraph2 cp = new Paragraph2(doc);
				cp.headingLevel = 1;
				TextRun2 r = cp.createRun();
				r.text = doc.getMeta("title");
				r.font = new Font("", Font.BOLD, 28);
				cAry.add(cp);
				
				e = manifest.addElement("item");
				e.addAttribute("id", "c0");
				e.addAttribute("href", "c0.html");
				e.addAttribute("media-type", "application/xhtml+xml");
				
				chapters.add(cAry);
			} else if (p.headingLevel == 1) {
				cAry = new ArrayList();
				e = manifest.addElement("item");
				// chapters.size() is read before the add, so the new chapter's id equals its
				// index.
				e.addAttribute("id", new StringBuffer("c").append(chapters.size()).toString());
				e.addAttribute("href", new StringBuffer("c").append(chapters.size()).append(".html").toString());
				e.addAttribute("media-type", "application/xhtml+xml");
				
				chapters.add(cAry);
			}
			cAry.add(p);
		}
		
		e = manifest.addElement("item");
		e.addAttribute("id", "cover-image");
		e.addAttribute("href", "images/cover.png");
		e.addAttribute("media-type", "image/png");	
		
		int imgCount = 0;
		for (int i = 0; i < chapters.size(); i++) {
			List para_list = (List) chapters.get(i);			
			for (int j = 0; j < para_list.size(); j++) {
				Paragraph2 p = (Paragraph2)para_list.get(j);
				for (int k = 0; k < p.children.size(); k++) {
					// Only ContainerElement items in p.children are counted, in chapter and paragraph
					// order, to number img{n} manifest entries.
					if (p.children.get(k) instanceof ContainerElement) {
						e = manifest.addElement("item");
						e.addAttribute("id", new StringBuffer("img").append(imgCount).toString());
						e.addAttribute("href", new StringBuffer("images/img").append(imgCount).append(".png").toString());
						imgCount++;
						e.addAttribute("media-type", "image/png");
					}
				}
			}
		}
		
		e = manifest.addElement("item");
		e.addAttribute("id", "XDOC");
		e.addAttribute("href", "xdoc.xml");
		e.addAttribute("media-type", "text/xml");	
		
		// The spine lists every chapter in order, marked linear.
		Element spine = root.addElement("spine");
		spine.addAttribute("toc", "ncx");
		for (int i = 0; i < chapters.size(); i++) {
			e = spine.addElement("itemref");
			e.addAttribute("idref", new StringBuffer("c").append(i).toString());
			e.addAttribute("linear", "yes");
		}
		
		Element guide = root.addElement("guide");
		// The guide names c0.html as the cover reference.
		e = guide.addElement("reference");
		e.addAttribute("href", "c0.html");
		e.addAttribute("type", "cover"); 
		e.addAttribute("title", "");
		
		writeXml(zipOut, ROOT_DIR + "/" + "content.opf", cdoc);
	}
	
	/**
	 * Must run after writeContentOpf, since it reads bookId and the chapter list. playOrder counts
	 * from 1.
	 */
	private void writeToc(ZipOutputStream zipOut, XDoc doc) throws Exception {
		Document cdoc = DocumentHelper.createDocument();
		Element root = cdoc.addElement("ncx", "http://www.daisy.org/z3986/2005/ncx/");
		root.addAttribute("version", "2005-1");
		
		Element head = root.addElement("head");
		Element e = head.addElement("meta");
		e.addAttribute("name", "dtb:uid");
		e.addAttribute("content", bookId);
		e = head.addElement("meta");
		e.addAttribute("name", "dtb:depth");
		e.addAttribute("content", "1");
		e = head.addElement("meta");
		e.addAttribute("name", "dtb:totalPageCount");
		e.addAttribute("content", "0");
		e = head.addElement("meta");
		e.addAttribute("name", "dtb:maxPageNumber");
		e.addAttribute("content", "0");
		
		root.addElement("docTitle").addElement("text").setText(doc.getMeta("title"));
		root.addElement("docAuthor").addElement("text").setText(doc.getMeta("author"));
		Element navMap = root.addElement("navMap");
		for (int i = 0; i < chapters.size(); i++) {
			e = navMap.addElement("navPoint");
			e.addAttribute("id", new StringBuffer("c").append(i).toString());
			e.addAttribute("playOrder", String.valueOf(i + 1));
			// Each label is the text of the chapter's first paragraph, or empty for a chapter with
			// no paragraphs.
			e.addElement("navLabel").addElement("text").setText(((List)chapters.get(i)).size() > 0 ? ((Paragraph2)((List)chapters.get(i)).get(0)).toString() : "");
			e.addElement("content").addAttribute("src", new StringBuffer("c").append(i).append(".html").toString());
		}
		
		writeXml(zipOut, ROOT_DIR + "/" + "toc.ncx", cdoc);
	}
	
	private void writeXml(ZipOutputStream zipOut, String path, Document doc) throws Exception {
		zipOut.putNextEntry(new ZipEntry(path));
		// The XMLWriter is flushed and not closed, so the zip stream stays open for later entries.
		XMLWriter xml = new XMLWriter(zipOut);
		xml.write(doc);
		xml.flush();		
	}
	
	private void writeText(ZipOutputStream zipOut, String path, String text) throws Exception {
		zipOut.putNextEntry(new ZipEntry(path));
		// Text is stored as UTF-8 bytes.
		zipOut.write(text.getBytes("UTF-8"));
		zipOut.flush();
	}
	
}
