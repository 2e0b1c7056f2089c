/*
 * Packs a document into a jar in one pass: the manifest, the optional viewer classes, then an info
 * text, the XDoc source and the page images. An overriding putNextEntry moves every entry name
 * without a slash under ROOT. The options only decide whether the viewer is bundled, and every
 * failure leaves as an HgException.
 */
package com.ralritia;

import com.hg.pdfviewer.JpdFrame;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * 阅读器格式(jar/jpd):com/hg/jpd/0/下为info(页数、页面大小(1/72英寸)和标题)、文档源source.xdoc、各页图片n.png
 * 及其上的目录、链接、提示和表单项meta.xml;选项_withviewer不为false时带有阅读器,清单的主类为阅读器
 */
public class JarWriter {
	public static final String ROOT = "com/hg/jpd/0/";

	public static void write(XDoc doc, OutputStream os, Map options) throws HgException {
		try {
			Manifest mf = new Manifest();
			mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			// The viewer is bundled by default; only a false option leaves out both the viewer and
			// the Main-Class entry.
			boolean withViewer = MapUtil.getBoolean(options, "_withviewer", true);
			if (withViewer)
				mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.hg.pdfviewer.JpdFrame");
			// 文档的条目(名称中没有目录)放在ROOT下,各页和meta.xml由DocumentIO.writeImagePages写出
			JarOutputStream jos = new JarOutputStream(os, mf) {
				public void putNextEntry(ZipEntry e) throws IOException {
					// Names with a slash, such as the viewer's classes, keep their path; "info"
					// becomes com/hg/jpd/0/info.
					super.putNextEntry(e.getName().indexOf('/') >= 0 ? e : new ZipEntry(ROOT + e.getName()));
				}
			};
			if (withViewer)
				JpdFrame.addViewer(jos);
			// Runs before pageCount and the paper size are read for the info entry.
			DocPrintable.prepare(doc);
			PaperSettings paper = doc.getPaper();
			jos.putNextEntry(new ZipEntry("info"));
			StringBuffer info = new StringBuffer();
			// Page size in points is paper units times 72 over unitsPerInch, rounded, so a width
			// of 8.5 inches in document units gives 612.
			info.append("pages=").append(doc.pageCount).append("\nwidth=").append(Math.round(paper.width * 72 / DocFormats.unitsPerInch))
					.append("\nheight=").append(Math.round(paper.height * 72 / DocFormats.unitsPerInch)).append("\ntitle=")
					.append(doc.getMeta("title")).append("\n");
			jos.write(info.toString().getBytes("UTF-8"));
			jos.putNextEntry(new ZipEntry("source.xdoc"));
			DocLoader.writeXdoc(doc, jos);
			jos.putNextEntry(new ZipEntry("1.png"));
			DocumentIO.writeImagePages(doc, "png", jos);
		} catch (HgException e) {
			// An HgException passes through unchanged, and any other exception is wrapped in one.
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}
}
