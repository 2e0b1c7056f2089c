/*
 * Lays out a document's paragraphs into lines, splits those lines into pages and draws one page
 * per call through Printable. The constructor attaches itself to doc.print, clears doc.heads and
 * paginates at once. print draws the background rectangle, the page's stored lines, the shapes
 * whose y falls on that page and then the foreground rectangle. While drawing, drawLine appends
 * link and tooltip areas to the print object of each run's document, and print adds heading
 * entries the first time a page is drawn.
 */
package com.ralritia;

import com.hg.swing.ToolTipArea;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 文档的分页和绘制:段落按纸张的可打印宽度折行分页,图形按y坐标所在的页绘制,
 * 绘制时登记各页的链接、提示和输入区域
 */
public class DocPrintable implements Printable {
	public XDoc doc;
	/**
	 * hrefs and toolTips are filled by drawLine; each area's shape is in device coordinates, taken
	 * from the current transform.
	 */
	public ArrayList toolTips = new ArrayList(), hrefs = new ArrayList(), inputs = new ArrayList(), anchors = new ArrayList();
	private ArrayList pages;
	/**
	 * Indices of pages whose headings are already in doc.heads; add returns false when a page is
	 * printed again, so its headings are not listed twice.
	 */
	private HashSet headPages = new HashSet();

	/**
	 * An identity transform with antialiasing and fractional metrics, so measured widths do not
	 * depend on any screen or printer.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	/**
	 * 排版文档:设置页数,打印时重新收集标题
	 */
	public DocPrintable(XDoc doc) {
		this.doc = doc;
		doc.print = this;
		doc.heads.clear();
		paginate();
	}

	/** 一行文字:各段文字、所属的文字元素和横坐标 */
	static class Line {
		/**
		 * The three lists are parallel: entry i is a text piece (null for an inline block), its
		 * TextRun2 or Block, and its x offset. w is the used width, x is the indent plus the
		 * alignment shift, and y is the offset below the top margin.
		 */
		ArrayList texts = new ArrayList(), runs = new ArrayList(), xs = new ArrayList();
		float ascent, height, w;
		int x, y;
		Paragraph2 para;
	}

	/**
	 * 将段落折成宽度width以内的行
	 */
	static ArrayList layout(Paragraph2 p, int width) {
		ArrayList lines = new ArrayList();
		Line line = new Line();
		// Only the first line gets the indent, because a new Line starts at x 0; on every line the
		// available width is width minus line.x.
		line.x = p.indent;
		float x = 0;
		ArrayList items = new ArrayList(p.getLeadingItems());
		items.addAll(p.children);
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof Block) {
				// 段落中的图形按其大小排在行内,排不下时换行
				Block b = (Block) items.get(i);
				if (b instanceof Table2)
					((Table2) b).syncSizes();
				else
					b.autoSize();
				// A block wraps only if the line already holds something, so a block wider than
				// the line still gets a line of its own.
				if (x > 0 && x + b.width > width - line.x) {
					lines.add(line);
					line = new Line();
					x = 0;
				}
				line.texts.add(null);
				line.runs.add(b);
				line.xs.add(new Float(x));
				line.height = Math.max(line.height, b.height);
				x += b.width;
				line.w = x;
				continue;
			}
			if (!(items.get(i) instanceof TextRun2))
				continue;
			TextRun2 t = (TextRun2) items.get(i);
			String s = t.text;
			int start = 0;
			// j runs through s.length() inclusive, so the last piece is flushed as if a newline
			// ended it; s from start to j is remeasured at each step.
			for (int j = 0; j <= s.length(); j++) {
				boolean end = j == s.length() || s.charAt(j) == '\n';
				float w = (float) t.font.getStringBounds(s, start, j, FRC).getWidth();
				// Example: 100 available, x 0, start 0, and chars 0 to 4 measure 105 at j 5, so k
				// is 4. Chars 0 to 3 stay on this line, and measuring restarts on a new line at
				// char 4. A single character on an empty line is placed even if too wide, which
				// keeps the loop moving.
				if (x + w > width - line.x && j > start + 1 || x + w > width - line.x && x > 0) {
					int k = j > start ? j - 1 : j;
					if (k > start) {
						add(line, t, s.substring(start, k), x);
						line.w = x + (float) t.font.getStringBounds(s, start, k, FRC).getWidth();
					}
					lines.add(line);
					line = new Line();
					x = 0;
					start = k;
					j--;
					continue;
				}
				// A newline or the end of the text flushes the pending piece; only a real newline
				// also starts a new line, and start skips past it.
				if (end) {
					add(line, t, s.substring(start, j), x);
					x += w;
					line.w = x;
					if (j < s.length()) {
						lines.add(line);
						line = new Line();
						x = 0;
						start = j + 1;
					}
				}
			}
			// Font-wide metrics are taken from a fixed sample character, so a line of short glyphs
			// still gets the font's full height.
			line.ascent = Math.max(line.ascent, t.font.getLineMetrics("国", FRC).getAscent());
			line.height = Math.max(line.height, t.font.getLineMetrics("国", FRC).getHeight());
		}
		lines.add(line);
		for (int i = 0; i < lines.size(); i++) {
			Line l = (Line) lines.get(i);
			// Lines that received no metrics, such as an empty paragraph, fall back to the default
			// 12-point font.
			if (l.height == 0) {
				l.height = FontCache.getFont("", 0, 12).getLineMetrics("国", FRC).getHeight();
				l.ascent = FontCache.getFont("", 0, 12).getLineMetrics("国", FRC).getAscent();
			}
			// Spacing is added to every line. Example: width 400, x 0, w 300; center adds 50 to x
			// and right adds 100.
			l.height += p.lineSpacing;
			if (p.align.equals("center"))
				l.x += (int) ((width - l.x - l.w) / 2);
			else if (p.align.equals("right"))
				l.x += (int) (width - l.x - l.w);
		}
		return lines;
	}

	private static void add(Line line, TextRun2 t, String s, float x) {
		line.texts.add(s);
		line.runs.add(t);
		line.xs.add(new Float(x));
		line.ascent = Math.max(line.ascent, t.font.getLineMetrics(s, FRC).getAscent());
		line.height = Math.max(line.height, t.font.getLineMetrics(s, FRC).getHeight());
	}

	static void drawLine(Graphics2D g, Line l, int x, int y) {
		for (int i = 0; i < l.texts.size(); i++) {
			if (l.runs.get(i) instanceof Block) {
				Graphics2D gb = (Graphics2D) g.create();
				gb.translate(x + l.x + ((Float) l.xs.get(i)).floatValue(), y);
				((Block) l.runs.get(i)).draw(gb);
				gb.dispose();
				continue;
			}
			TextRun2 t = (TextRun2) l.runs.get(i);
			// The text is formatted at draw time against the run's document, so the background,
			// underline and link areas use the formatted width.
			String text = XmlUtils.formatPageText((String) l.texts.get(i), t.document);
			float tx = x + l.x + ((Float) l.xs.get(i)).floatValue();
			Rectangle2D r = t.font.getStringBounds(text, FRC);
			// The box is lifted so that the font's ascent meets the line's shared baseline at y
			// plus l.ascent, letting mixed font sizes share one baseline.
			r.setRect(tx, y + l.ascent - t.font.getLineMetrics(text, FRC).getAscent(), r.getWidth(), r.getHeight());
			if (t.backColor != null) {
				g.setColor(t.backColor);
				g.fill(r);
			}
			g.setFont(t.font);
			g.setColor(t.fontColor == null ? Color.BLACK : t.fontColor);
			g.drawString(text, tx, y + l.ascent);
			if (t.underline)
				g.draw(new Line2D.Double(tx, y + l.ascent + 1, tx + r.getWidth(), y + l.ascent + 1));
			if (t.strikethrough)
				g.draw(new Line2D.Double(tx, y + l.ascent - r.getHeight() / 4, tx + r.getWidth(), y + l.ascent - r.getHeight() / 4));
			XDoc d = t.document;
			// Areas are recorded only when the run's document is currently attached to a
			// DocPrintable.
			if (d != null && d.print != null && t.href.length() > 0)
				d.print.hrefs.add(new ToolTipArea(t.href, g.getTransform().createTransformedShape(r)));
			if (d != null && d.print != null && t.tooltip.length() > 0)
				d.print.toolTips.add(new ToolTipArea(t.tooltip, g.getTransform().createTransformedShape(r)));
		}
	}

	/**
	 * 在(x,y)起绘制段落,返回所占的高度
	 */
	static int drawParagraphs(Graphics2D g, List paras, int x, int y, int width) {
		int h = 0;
		for (int i = 0; i < paras.size(); i++) {
			if (!(paras.get(i) instanceof Paragraph2))
				continue;
			ArrayList lines = layout((Paragraph2) paras.get(i), width);
			for (int j = 0; j < lines.size(); j++) {
				Line l = (Line) lines.get(j);
				// With a null g nothing is drawn, and the call only measures height.
				if (g != null)
					drawLine(g, l, x, y + h);
				h += l.height;
			}
		}
		return h;
	}

	/**
	 * 分页:每页为其各行,pageBreak的段落从新页开始
	 */
	private void paginate() {
		pages = new ArrayList();
		PaperSettings paper = doc.getPaper();
		ArrayList page = new ArrayList();
		int y = 0;
		for (int i = 0; i < doc.paraList.size(); i++) {
			if (!(doc.paraList.get(i) instanceof Paragraph2))
				continue;
			Paragraph2 p = (Paragraph2) doc.paraList.get(i);
			// A page break opens a new page only if the current page has lines, so a break on the
			// first paragraph adds no empty page.
			if (p.pageBreak && page.size() > 0) {
				pages.add(page);
				page = new ArrayList();
				y = 0;
			}
			ArrayList lines = layout(p, paper.getPrintableWidth());
			p.height = 0;
			for (int j = 0; j < lines.size(); j++) {
				Line l = (Line) lines.get(j);
				l.para = p;
				// Lines are never split; a line that would cross the printable height moves on,
				// unless the page is empty, so a line taller than the page still gets placed.
				if (y + l.height > paper.getPrintableHeight() && page.size() > 0) {
					pages.add(page);
					page = new ArrayList();
					y = 0;
				}
				l.y = y;
				y += l.height;
				p.height += l.height;
				page.add(l);
			}
		}
		// The last page is always added, so a document with no paragraphs still has one page.
		pages.add(page);
		for (int i = 0; i < doc.shapeList.size(); i++) {
			if (doc.shapeList.get(i) instanceof Block) {
				// Shapes use a document-wide y. Example: paper height 1000 and y 2350 give page
				// index 2, so the page list is padded to three pages. Math.max avoids division by
				// zero.
				int n = ((Block) doc.shapeList.get(i)).y / Math.max(1, paper.height) + 1;
				while (pages.size() < n)
					pages.add(new ArrayList());
			}
		}
		doc.pageCount = pages.size();
	}

	/**
	 * 排版文档:分页并设置页数和各段落的高度
	 */
	public static void prepare(XDoc doc) {
		new DocPrintable(doc);
	}

	public int getPageCount() {
		if (pages == null)
			paginate();
		return pages.size();
	}

	public int print(Graphics g, PageFormat pf, int page) {
		if (page >= getPageCount())
			return NO_SUCH_PAGE;
		// pageNo is 1-based and is set before drawing so that text formatted on this page can use
		// it.
		doc.pageNo = page + 1;
		PaperSettings paper = doc.getPaper();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.scale(doc.scale, doc.scale);
		drawRect(g2, doc.backRect, paper, true);
		ArrayList lines = (ArrayList) pages.get(page);
		boolean collect = headPages.add(new Integer(page));
		for (int i = 0; i < lines.size(); i++) {
			Line l = (Line) lines.get(i);
			drawLine(g2, l, paper.getLeftMargin(), paper.getTopMargin() + l.y);
			// One entry is made for the first line of each heading paragraph on the page,
			// including its continuation at the top of a later page; startPos holds the page index
			// and endPos the unscaled y.
			if (collect && l.para.headingLevel > 0 && (i == 0 || ((Line) lines.get(i - 1)).para != l.para)) {
				ParaEntry e = new ParaEntry(l.para);
				e.startPos = page;
				e.endPos = paper.getTopMargin() + l.y;
				doc.heads.add(e);
			}
		}
		for (int i = 0; i < doc.shapeList.size(); i++) {
			if (!(doc.shapeList.get(i) instanceof Block))
				continue;
			Block b = (Block) doc.shapeList.get(i);
			if (b.y / Math.max(1, paper.height) != page || !XmlUtils.checkCondition(b))
				continue;
			Graphics2D gb = (Graphics2D) g2.create();
			// y modulo paper height gives the position on the page: y 2350 on height 1000 draws at
			// 350.
			gb.translate(b.x, b.y % Math.max(1, paper.height));
			b.draw(gb);
			gb.dispose();
		}
		drawRect(g2, doc.frontRect, paper, false);
		g2.dispose();
		return PAGE_EXISTS;
	}

	/**
	 * 第page页画成的图片,大小为按缩放的纸张;opaque时为白底
	 */
	public BufferedImage getPageImage(int page, boolean opaque) {
		PaperSettings paper = doc.getPaper();
		// Sizes are clamped to at least 1 because BufferedImage rejects zero; print does not read
		// its PageFormat, so null is passed.
		BufferedImage bi = new BufferedImage(Math.max(1, paper.getScaledWidth()), Math.max(1, paper.getScaledHeight()),
				opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		GraphicsSetup.apply(g);
		if (opaque) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		}
		print(g, null, page);
		g.dispose();
		return bi;
	}

	/**
	 * 第page页的内容组成的文档
	 */
	public XDoc getPageDocument(int page) {
		// Paper, metadata and the background and foreground rectangles are shared by reference
		// with the source document.
		XDoc pd = new XDoc();
		pd.setPaper(doc.getPaper());
		pd.metaMap.putAll(doc.metaMap);
		pd.backRect = doc.backRect;
		pd.frontRect = doc.frontRect;
		if (page >= getPageCount())
			return pd;
		ArrayList lines = (ArrayList) pages.get(page);
		doc.pageNo = page + 1;
		Paragraph2 p = null;
		TextRun2 last = null;
		for (int i = 0; i < lines.size(); i++) {
			Line l = (Line) lines.get(i);
			// Consecutive lines of one source paragraph rejoin into one Paragraph2, and each wrap
			// point becomes a newline appended to the previous text run.
			if (p == null || i == 0 || ((Line) lines.get(i - 1)).para != l.para) {
				p = new Paragraph2(pd, l.para.getAttMap());
				pd.paraList.add(p);
				last = null;
			} else if (last != null) {
				last.text += "\n";
			}
			for (int j = 0; j < l.texts.size(); j++) {
				// A null text marks an inline block, which is reused as is.
				if (l.texts.get(j) == null) {
					p.children.add(l.runs.get(j));
					continue;
				}
				last = new TextRun2(pd, ((TextRun2) l.runs.get(j)).getAttMap());
				last.text = XmlUtils.formatPageText((String) l.texts.get(j), doc);
				p.children.add(last);
			}
		}
		PaperSettings paper = doc.getPaper();
		for (int i = 0; i < doc.shapeList.size(); i++) {
			if (doc.shapeList.get(i) instanceof Block && ((Block) doc.shapeList.get(i)).y / Math.max(1, paper.height) == page)
				pd.shapeList.add(doc.shapeList.get(i));
		}
		return pd;
	}

	/**
	 * 背景和前景:以整张纸为大小绘制内容,背景的填充色为页面的底色
	 */
	private void drawRect(Graphics2D g, Block b, PaperSettings paper, boolean back) {
		if (b == null)
			return;
		// The block is drawn at paper size, and its own width and height are put back afterwards.
		int w = b.width, h = b.height;
		b.width = paper.width;
		b.height = paper.height;
		if (back && b.fillColor != null) {
			g.setColor(b.fillColor);
			g.fillRect(0, 0, b.width, b.height);
		}
		b.drawContent(g, b.getShape(g));
		b.width = w;
		b.height = h;
	}
}
