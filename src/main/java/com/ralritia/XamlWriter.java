/*
 * Writes a document as a XAML FlowDocument: page size and margins from the paper, then the
 * top-level paragraphs, then the top-level blocks. writeParagraphs emits each Paragraph2 with its
 * TextRun2 children as Run elements and writes any child blocks after it. writeBlock turns a
 * Table2 into a Table whose cells go back through writeParagraphs, and any other block into its
 * paragraphs and nested blocks. The writer is kept in a field, so write must run before the
 * private helpers.
 */
package com.ralritia;

import com.hg.util.ColorUtil;
import com.hg.util.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

/**
 * 输出XAML的FlowDocument:段落为Paragraph和Run,表格为Table
 */
public class XamlWriter {
	private XDoc doc;
	private PrintWriter out;

	public XamlWriter(XDoc doc) {
		this.doc = doc;
	}

	public void write(OutputStream os) throws IOException {
		// The writer wraps the caller's stream and is flushed but never closed, so closing the
		// stream is left to the caller.
		out = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
		PaperSettings paper = doc.getPaper();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<FlowDocument xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" PageWidth=\""
				+ paper.width + "\" PageHeight=\"" + paper.height + "\" PagePadding=\"" + paper.getLeftMargin() + ","
				+ paper.getTopMargin() + "," + paper.getRightMargin() + "," + paper.getBottomMargin() + "\">");
		writeParagraphs(doc.paraList);
		for (int i = 0; i < doc.shapeList.size(); i++) {
			if (doc.shapeList.get(i) instanceof Block)
				writeBlock((Block) doc.shapeList.get(i));
		}
		out.println("</FlowDocument>");
		out.flush();
		// PrintWriter does not throw on write errors, so checkError turns a failed write into an
		// exception.
		if (out.checkError())
			throw new IOException("Error writing XAML document");
	}

	private void writeParagraphs(List paras) {
		for (int i = 0; i < paras.size(); i++) {
			// Only Paragraph2 items are written; anything else in the list is skipped.
			if (!(paras.get(i) instanceof Paragraph2))
				continue;
			Paragraph2 p = (Paragraph2) paras.get(i);
			boolean hasBlock = false;
			for (int j = 0; j < p.children.size(); j++) {
				if (p.children.get(j) instanceof Block)
					hasBlock = true;
			}
			//表格不能在段落中,写在段落之后
			if (p.toString().length() > 0 || !hasBlock) {
				out.print("<Paragraph TextAlignment=\"" + getAlignment(p.align) + "\"");
				if (p.indent != 0)
					out.print(" TextIndent=\"" + p.indent + "\"");
				if (p.pageBreak)
					out.print(" BreakPageBefore=\"True\"");
				if (p.backColor != null)
					out.print(" Background=\"" + ColorUtil.toHex(p.backColor, true) + "\"");
				out.print(">");
				for (int j = 0; j < p.children.size(); j++) {
					if (p.children.get(j) instanceof TextRun2)
						writeRun((TextRun2) p.children.get(j));
				}
				out.println("</Paragraph>");
			}
			for (int j = 0; j < p.children.size(); j++) {
				if (p.children.get(j) instanceof Block)
					writeBlock((Block) p.children.get(j));
			}
		}
	}

	private void writeRun(TextRun2 t) {
		// The font size is written as a float, for example 12.0.
		out.print("<Run FontFamily=\"" + XmlUtil.attEncode(t.font.getName()) + "\" FontSize=\"" + t.font.getSize2D() + "\"");
		if (t.font.isBold())
			out.print(" FontWeight=\"Bold\"");
		if (t.font.isItalic())
			out.print(" FontStyle=\"Italic\"");
		if (t.fontColor != null)
			out.print(" Foreground=\"" + ColorUtil.toHex(t.fontColor, true) + "\"");
		if (t.backColor != null)
			out.print(" Background=\"" + ColorUtil.toHex(t.backColor, true) + "\"");
		// When both are set, the two decorations are joined as "Underline,Strikethrough".
		if (t.underline || t.strikethrough)
			out.print(" TextDecorations=\"" + (t.underline ? "Underline" : "") + (t.underline && t.strikethrough ? "," : "")
					+ (t.strikethrough ? "Strikethrough" : "") + "\"");
		out.print(">" + XmlUtil.attEncode(t.text) + "</Run>");
	}

	private void writeBlock(Block b) {
		if (b instanceof Table2) {
			TableCell2[][] cells = TextWriter.getCells((Table2) b);
			out.println("<Table CellSpacing=\"0\">");
			out.println("<TableRowGroup>");
			for (int r = 0; r < cells.length; r++) {
				out.println("<TableRow>");
				for (int c = 0; c < cells[r].length; c++) {
					TableCell2 cell = cells[r][c];
					// Null slots from getCells are skipped and produce no cell.
					if (cell == null)
						continue;
					out.print("<TableCell");
					if (cell.colSpan > 1)
						out.print(" ColumnSpan=\"" + cell.colSpan + "\"");
					if (cell.rowSpan > 1)
						out.print(" RowSpan=\"" + cell.rowSpan + "\"");
					if (cell.fillColor != null)
						out.print(" Background=\"" + ColorUtil.toHex(cell.fillColor, true) + "\"");
					if (cell.strokeColor != null)
						out.print(" BorderBrush=\"" + ColorUtil.toHex(cell.strokeColor, true) + "\" BorderThickness=\"" + cell.strokeWidth + "\"");
					out.println(">");
					writeParagraphs(cell.getParagraphs());
					out.println("</TableCell>");
				}
				out.println("</TableRow>");
			}
			out.println("</TableRowGroup>");
			out.println("</Table>");
			return;
		}
		writeParagraphs(b.getParagraphs());
		List shapes = b.getShapes();
		for (int i = 0; i < shapes.size(); i++) {
			if (shapes.get(i) instanceof Block)
				writeBlock((Block) shapes.get(i));
		}
	}

	/**
	 * Null or unknown alignments map to Left.
	 */
	private static String getAlignment(String align) {
		if ("center".equals(align))
			return "Center";
		if ("right".equals(align))
			return "Right";
		if ("justify".equals(align))
			return "Justify";
		return "Left";
	}
}
