/*
 * Renders each page of an XDoc through DocPrintable into a PNG embedded as a data URL, and stacks
 * the pages as absolutely positioned divs on a grey body. With dhtml set, each recorded link area
 * becomes a transparent anchor over the image. Output is UTF-8, and the stream is flushed but not
 * closed.
 */
package com.ralritia;

import com.hg.swing.ToolTipArea;
import com.hg.util.XmlUtil;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * 输出DHTML:每页为绝对定位的div,内为页面的PNG图片,dhtml时加上页面上链接区域的a
 */
public class HtmlWriter {
	/** 是否输出链接 */
	public boolean dhtml;
	private XDoc doc;

	public HtmlWriter(XDoc doc) {
		this.doc = doc;
	}

	public void write(OutputStream os) throws Exception {
		PrintWriter out = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
		DocPrintable dp = new DocPrintable(doc);
		PaperSettings paper = doc.getPaper();
		// Page size is kept at least 1 pixel each way.
		int w = Math.max(1, paper.getScaledWidth()), h = Math.max(1, paper.getScaledHeight());
		out.println("<html>");
		out.println("<head>");
		out.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
		out.println("<title>" + XmlUtil.attEncode(doc.getMeta("title")) + "</title>");
		out.println("</head>");
		out.println("<body style=\"margin:0;background-color:#c0c0c0;\">");
		for (int i = 0; i < dp.getPageCount(); i++) {
			//链接区域逐页登记
			dp.hrefs.clear();
			BufferedImage img = dp.getPageImage(i, false);
			// Pages stack with 10-pixel gaps: with h of 1000, page 0 starts at 10 and page 1 at
			// 1020.
			out.println("<div style=\"position:absolute;left:10px;top:" + (10 + i * (h + 10)) + "px;width:" + w + "px;height:" + h
					+ "px;overflow:hidden;background-color:white;\">");
			out.println("<img style=\"border:0;\" width=\"" + w + "\" height=\"" + h + "\" src=\"" + GraphicsSetup.toImageData(img) + "\">");
			for (int j = 0; dhtml && j < dp.hrefs.size(); j++) {
				ToolTipArea a = (ToolTipArea) dp.hrefs.get(j);
				//链接文字为网址,换行后为目标窗口
				String[] s = a.text.split("\n");
				Rectangle r = a.shape.getBounds();
				// Anchor coordinates are relative to the absolutely positioned page div; the
				// target attribute is written only when a non-empty second line exists.
				out.println("<a href=\"" + XmlUtil.attEncode(s[0]) + "\"" + (s.length > 1 && s[1].length() > 0 ? " target=\"" + XmlUtil.attEncode(s[1]) + "\"" : "")
						+ " style=\"position:absolute;left:" + r.x + "px;top:" + r.y + "px;width:" + r.width + "px;height:" + r.height + "px;\"></a>");
			}
			out.println("</div>");
		}
		out.println("</body>");
		out.println("</html>");
		//输出流由调用者关闭
		out.flush();
		// PrintWriter swallows I/O errors, so checking after the flush is the only way a failed
		// write is reported.
		if (out.checkError())
			throw new IOException("Error writing HTML document");
	}
}
