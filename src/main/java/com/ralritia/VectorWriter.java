/*
 * Renders documents to vector formats through FreeHEP. write(XDoc, ...) picks the Graphics2D for
 * the format, sizes it to the paper and prints pages into it through DocPrintable. write(Block)
 * wraps one block in a new document whose paper matches the block and returns its SVG as text.
 * PostScript output is scaled to points and gets a custom page size with no margins.
 */
package com.ralritia;

import com.hg.util.HgException;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.PageConstants;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.ps.EPSGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.freehep.graphicsio.swf.SWFGraphics2D;

/**
 * 输出矢量格式(svg、emf、ps、eps、swf):以FreeHEP的Graphics2D绘制文档各页,ps为多页,其余只有第一页
 */
public class VectorWriter {

	/**
	 * 块的svg文本，页面为块的大小
	 */
	public static String write(Block b) throws HgException {
		XDoc doc = new XDoc();
		PaperSettings paper = doc.getPaper();
		paper.width = b.width;
		paper.height = b.height;
		paper.margin = 0;
		// A clone is moved to the origin, so the source block keeps its own position.
		Block c = (Block) b.clone();
		c.x = 0;
		c.y = 0;
		doc.shapeList.add(c);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(doc, "svg", out);
		try {
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	public static void write(XDoc doc, String format, OutputStream os) throws HgException {
		DocPrintable dp = new DocPrintable(doc);
		PaperSettings paper = doc.getPaper();
		//ps和eps以点为单位
		double k = format.endsWith("ps") ? 72 / DocFormats.unitsPerInch : 1;
		Dimension size = new Dimension((int) Math.ceil(paper.getScaledWidth() * k), (int) Math.ceil(paper.getScaledHeight() * k));
		//FreeHEP结束时关闭流,输出流由调用者关闭
		OutputStream out = new FilterOutputStream(os) {
			public void write(byte[] b, int off, int len) throws IOException {
				// Writes are passed on in bulk instead of FilterOutputStream's default of one byte
				// at a time.
				this.out.write(b, off, len);
			}

			public void close() throws IOException {
				flush();
			}
		};
		AbstractVectorGraphicsIO g;
		if (format.equals("svg")) {
			g = new SVGGraphics2D(out, size);
		} else if (format.equals("emf")) {
			g = new EMFGraphics2D(out, size);
		} else if (format.equals("ps")) {
			PSGraphics2D psg = new PSGraphics2D(out, size);
			psg.setMultiPage(true);
			g = psg;
		} else if (format.equals("eps")) {
			g = new EPSGraphics2D(out, size);
		} else if (format.equals("swf")) {
			g = new SWFGraphics2D(out, size);
		} else {
			throw new HgException("不支持的输出格式" + format);
		}
		if (k != 1) {
			//纸张即页面,无页边距
			UserProperties props = new UserProperties();
			props.setProperty(PSGraphics2D.PAGE_SIZE, PageConstants.CUSTOM_PAGE_SIZE);
			props.setProperty(PSGraphics2D.CUSTOM_PAGE_SIZE, size);
			props.setProperty(PSGraphics2D.PAGE_MARGINS, new Insets(0, 0, 0, 0));
			g.setProperties(props);
		}
		//不取屏幕大小,服务器上无显示时也能输出
		g.setDeviceIndependent(true);
		try {
			g.startExport();
			// Only PSGraphics2D gets every page, each opened with its page number as label; other
			// formats print page 0 only.
			int count = g instanceof PSGraphics2D ? dp.getPageCount() : 1;
			for (int i = 0; i < count; i++) {
				if (g instanceof PSGraphics2D)
					((PSGraphics2D) g).openPage(size, String.valueOf(i + 1));
				Graphics2D pg = (Graphics2D) g.create();
				// Scaling a child graphics for each page keeps the scale from carrying into the
				// next page.
				pg.scale(k, k);
				dp.print(pg, null, i);
				pg.dispose();
				if (g instanceof PSGraphics2D) {
					//FreeHEP不结束页面设置(save和两个begin),也不输出页面:在注释之后的一行补上
					g.writeComment("\nend end restore showpage");
					((PSGraphics2D) g).closePage();
				}
			}
			g.endExport();
		} catch (IOException e) {
			throw new HgException(e);
		}
	}
}
