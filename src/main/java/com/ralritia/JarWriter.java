/*
 * Writes a jar whose entries under ROOT come in this order: a UTF-8 info text with the page count,
 * paper width, height and title as key=value lines; the xdoc source; and one PNG per page. Unless
 * the _withviewer option turns it off, the manifest names the viewer main class.
 */
package com.ralritia;

import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.io.OutputStream;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

/**
 * 阅读器格式(jar/jpd):com/hg/jpd/0/下为info(页数、页面大小和标题)、文档源source.xdoc及各页图片n.png;
 * 选项_withviewer不为false时清单的主类为阅读器
 */
public class JarWriter {
	public static final String ROOT = "com/hg/jpd/0/";

	public static void write(XDoc doc, OutputStream os, Map options) throws HgException {
		try {
			Manifest mf = new Manifest();
			mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			if (MapUtil.getBoolean(options, "_withviewer", true))
				mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.hg.pdfviewer.JpdFrame");
			JarOutputStream jos = new JarOutputStream(os, mf);
			DocPrintable printable = new DocPrintable(doc);
			PaperSettings paper = doc.getPaper();
			int pages = printable.getPageCount();
			jos.putNextEntry(new ZipEntry(ROOT + "info"));
			StringBuffer info = new StringBuffer();
			info.append("pages=").append(pages).append("\nwidth=").append(paper.width).append("\nheight=")
					.append(paper.height).append("\ntitle=").append(doc.getMeta("title")).append("\n");
			jos.write(info.toString().getBytes("UTF-8"));
			jos.putNextEntry(new ZipEntry(ROOT + "source.xdoc"));
			DocLoader.writeXdoc(doc, jos);
			for (int i = 0; i < pages; i++) {
				// Image entries are numbered from 1, while page indexes start at 0.
				jos.putNextEntry(new ZipEntry(ROOT + (i + 1) + ".png"));
				ImageIO.write(printable.getPageImage(i, true), "png", jos);
			}
			// finish completes the archive without closing os, which is left to the caller.
			jos.finish();
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}
}
