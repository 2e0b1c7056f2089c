package com.ralritia;

import com.hg.util.HgException;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 输出RTF文档:段落和文字的格式,表格为RTF表格行
 */
public class ItextRtfWriter {
	/** 每个文档单位的缇数 */
	private static final double TWIPS = 1440 / DocFormats.unitsPerInch;
	/**
	 * Font names and colors kept in first-use order; a run's \f and \cf numbers are positions in
	 * these lists.
	 */
	private ArrayList fonts = new ArrayList(), colors = new ArrayList();
	/**
	 * This is the current output target. writeTable points it at a cell-text buffer for a while,
	 * so writeRun always appends to whichever buffer is current.
	 */
	private StringBuffer body = new StringBuffer();

	public static void write(XDoc doc, OutputStream os) throws HgException {
		ItextRtfWriter w = new ItextRtfWriter();
		w.writeParagraphs(doc.paraList);
		for (int i = 0; i < doc.shapeList.size(); i++) {
			if (doc.shapeList.get(i) instanceof Block)
				w.writeBlock((Block) doc.shapeList.get(i));
		}
		PaperSettings paper = doc.getPaper();
		StringBuffer sb = new StringBuffer("{\\rtf1\\ansi\\ansicpg936\\deff0\n{\\fonttbl");
		for (int i = 0; i < w.fonts.size(); i++) {
			String name = (String) w.fonts.get(i);
			boolean ascii = true;
			for (int j = 0; j < name.length(); j++) {
				if (name.charAt(j) > 127)
					ascii = false;
			}
			sb.append("{\\f").append(i).append(ascii ? "\\fcharset0 " : "\\fcharset134 ");
			escape(sb, name);
			sb.append(";}");
		}
		// The color table opens with an empty entry, so list index 0 is RTF color 1, which is why
		// writeRun adds 1.
		sb.append("}\n{\\colortbl;");
		for (int i = 0; i < w.colors.size(); i++) {
			Color c = (Color) w.colors.get(i);
			sb.append("\\red").append(c.getRed()).append("\\green").append(c.getGreen()).append("\\blue").append(c.getBlue()).append(';');
		}
		sb.append("}\n");
		String title = doc.getMeta("title");
		if (title.length() > 0) {
			sb.append("{\\info{\\title ");
			escape(sb, title);
			sb.append("}}\n");
		}
		sb.append("\\paperw").append(twips(paper.width)).append("\\paperh").append(twips(paper.height));
		sb.append("\\margl").append(twips(paper.getLeftMargin())).append("\\margr").append(twips(paper.getRightMargin()));
		sb.append("\\margt").append(twips(paper.getTopMargin())).append("\\margb").append(twips(paper.getBottomMargin()));
		sb.append('\n').append(w.body).append("}");
		try {
			os.write(sb.toString().getBytes("ISO-8859-1"));
			os.flush();
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	private static int twips(double units) {
		return (int) Math.round(units * TWIPS);
	}

	private void writeParagraphs(List paras) {
		for (int i = 0; i < paras.size(); i++) {
			if (!(paras.get(i) instanceof Paragraph2))
				continue;
			Paragraph2 p = (Paragraph2) paras.get(i);
			boolean hasBlock = false;
			for (int j = 0; j < p.children.size(); j++) {
				if (p.children.get(j) instanceof Block)
					hasBlock = true;
			}
			// A paragraph is written when it has text or holds no block, so a paragraph that only
			// carries blocks adds no empty \par.
			if (p.toString().length() > 0 || !hasBlock) {
				body.append("\\pard\\plain");
				if (p.pageBreak)
					body.append("\\pagebb");
				if ("center".equals(p.align))
					body.append("\\qc");
				else if ("right".equals(p.align))
					body.append("\\qr");
				else if ("justify".equals(p.align))
					body.append("\\qj");
				else
					body.append("\\ql");
				if (p.indent != 0)
					body.append("\\fi").append(twips(p.indent));
				body.append(' ');
				for (int j = 0; j < p.children.size(); j++) {
					if (p.children.get(j) instanceof TextRun2)
						writeRun((TextRun2) p.children.get(j));
				}
				body.append("\\par\n");
			}
			// Embedded blocks follow the paragraph's text, whatever their position among the runs.
			for (int j = 0; j < p.children.size(); j++) {
				if (p.children.get(j) instanceof Block)
					writeBlock((Block) p.children.get(j));
			}
		}
	}

	private void writeRun(TextRun2 t) {
		body.append("{\\f").append(indexOf(fonts, t.font.getName()));
		//字号:文档单位折算为半磅
		body.append("\\fs").append(Math.round(t.font.getSize2D() * 144 / DocFormats.unitsPerInch));
		if (t.font.isBold())
			body.append("\\b");
		if (t.font.isItalic())
			body.append("\\i");
		if (t.underline)
			body.append("\\ul");
		if (t.strikethrough)
			body.append("\\strike");
		if (t.fontColor != null)
			body.append("\\cf").append(indexOf(colors, t.fontColor) + 1);
		if (t.backColor != null)
			body.append("\\chcbpat").append(indexOf(colors, t.backColor) + 1);
		body.append(' ');
		escape(body, t.text);
		body.append('}');
	}

	private void writeBlock(Block b) {
		if (b instanceof Table2) {
			writeTable((Table2) b);
			return;
		}
		// Non-table blocks are flattened: first their paragraphs, then any nested blocks among
		// their shapes, recursively.
		writeParagraphs(b.getParagraphs());
		List shapes = b.getShapes();
		for (int i = 0; i < shapes.size(); i++) {
			if (shapes.get(i) instanceof Block)
				writeBlock((Block) shapes.get(i));
		}
	}

	/**
	 * 表格每行为一个RTF表格行,跨行的单元以\clvmgf和\clvmrg合并
	 */
	private void writeTable(Table2 t) {
		TableCell2[][] cells = TextWriter.getCells(t);
		if (cells.length == 0)
			return;
		int cols = cells[0].length;
		String[] ws = t.colWidths.split(",");
		int[] right = new int[cols];
		int x = 0;
		for (int c = 0; c < cols; c++) {
			x += c < ws.length ? NumberUtil.toDouble(ws[c].trim(), t.width / cols) : t.width / cols;
			right[c] = twips(x);
		}
		for (int r = 0; r < cells.length; r++) {
			body.append("\\trowd");
			StringBuffer texts = new StringBuffer();
			for (int c = 0; c < cols; c++) {
				// A slot whose owner starts in an earlier column is covered by a column span and
				// gets no definition of its own.
				TableCell2 cell = getOwner(cells, r, c);
				if (cell != null && cell.col < c)
					continue;
				int span = cell == null ? 1 : Math.max(1, cell.colSpan);
				// For vertically merged cells, the owner's first row opens the merge, and each
				// later row it spans continues the merge with an empty cell.
				if (cell != null && cell.rowSpan > 1)
					body.append(cell.row == r ? "\\clvmgf" : "\\clvmrg");
				body.append("\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs");
				body.append("\\cellx").append(right[Math.min(cols, c + span) - 1]);
				// In an RTF row all cell definitions precede the cell texts, so body is pointed at
				// texts while the runs are written and then restored.
				StringBuffer save = body;
				body = texts;
				body.append("\\pard\\intbl ");
				if (cell != null && cell.row == r) {
					List paras = cell.getParagraphs();
					for (int i = 0; i < paras.size(); i++) {
						if (!(paras.get(i) instanceof Paragraph2))
							continue;
						if (i > 0)
							body.append("\\par ");
						Paragraph2 p = (Paragraph2) paras.get(i);
						for (int j = 0; j < p.children.size(); j++) {
							if (p.children.get(j) instanceof TextRun2)
								writeRun((TextRun2) p.children.get(j));
						}
					}
				}
				body.append("\\cell\n");
				body = save;
			}
			body.append('\n').append(texts).append("\\row\n");
		}
		// Resets paragraph settings so that text after the table is not written as in-table text.
		body.append("\\pard\n");
	}

	/**
	 * 覆盖第r行第c列的单元
	 */
	private static TableCell2 getOwner(TableCell2[][] cells, int r, int c) {
		// Scans from r,c back toward the top-left for the first cell whose row and column spans
		// both reach r,c, counting a span below 1 as 1. For example, a cell at 0,0 with rowSpan 2
		// and colSpan 2 owns 1,1, because 0 + 2 > 1 in both directions. Returns null when no cell
		// covers the slot.
		for (int i = r; i >= 0; i--) {
			for (int j = c; j >= 0; j--) {
				TableCell2 cell = cells[i][j];
				if (cell != null && i + Math.max(1, cell.rowSpan) > r && j + Math.max(1, cell.colSpan) > c)
					return cell;
			}
		}
		return null;
	}

	private static int indexOf(ArrayList l, Object o) {
		// Uses equals, so equal colors or names share one entry; a new value is appended and gets
		// the last index.
		int i = l.indexOf(o);
		if (i < 0) {
			l.add(o);
			i = l.size() - 1;
		}
		return i;
	}

	/**
	 * RTF文字:转义\{},非ASCII字符为\\uN?
	 */
	private static void escape(StringBuffer sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '{' || c == '}')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\line ");
			else if (c == '\t')
				sb.append("\\tab ");
			else if (c == '\r')
				continue;
			else if (c > 127)
				sb.append("\\u").append((int) (short) c).append('?');
			else
				sb.append(c);
		}
	}
}
