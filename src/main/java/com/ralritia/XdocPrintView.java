/*
 * Renders an XDoc page by page into a Jpd document and shows it in an embedded viewer; it also
 * acts as an AWT Printable. setDocument draws every page through a DocPrintable at scale 1. While
 * each page is drawn it collects that page's tooltip areas and form inputs and copies them onto
 * the page. It then adds the headings gathered across all pages. print reuses the same
 * DocPrintable, so setDocument must be called first.
 */
package com.ralritia;

import com.hg.pdfviewer.Jpd;
import com.hg.pdfviewer.JpdViewer;
import com.hg.pdfviewer.JpdPage;
import com.hg.swing.ToolTipArea;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;

import javax.swing.JComponent;

public class XdocPrintView extends JComponent implements Printable {
    private XDoc xdoc;
    private DocPrintable printer;
    private JpdViewer viewer;

    public XdocPrintView() {
        setLayout(new BorderLayout());
    }

    public void setPaper(PaperSettings ps) {
    }

    public void setZoom(double zoom) {
    }

    /**
     * 设置要打印的XDoc文档
     */
    public void setDocument(XDoc doc) {
        this.xdoc = doc;
        // Kept in a field because print sends its page requests to this same object.
        printer = new DocPrintable(xdoc);
        PaperSettings ps = doc.getPaper();
        Jpd jpd = new Jpd(ps.width, ps.height);
        jpd.setTitle(doc.getMeta("title"));
        jpd.setAuthor(doc.getMeta("author"));
        jpd.setOrganization(doc.getMeta("organization"));
        jpd.setDescription(doc.getMeta("description"));
        // The document's print and scale fields are changed only for rendering and are restored in
        // the finally block, even if rendering fails.
        xdoc.print = printer;
        double scale = xdoc.scale;
        xdoc.scale = 1;
        try {
            // Cleared so that only headings found in this pass become outline entries.
            xdoc.heads.clear();
            for (int i = 0; i < printer.getPageCount(); i++) {
                JpdPage page = (JpdPage) jpd.addPage();
                // The per-page lists are cleared so each page receives only its own tips and form
                // fields.
                printer.toolTips.clear();
                printer.toolTips.clear();
                printer.inputs.clear();
                printer.print(page, null, i);

                for (int k = 0; k < printer.toolTips.size(); k++) {
                    ToolTipArea tip = (ToolTipArea) printer.toolTips.get(k);
                    page.addTip(tip.shape, tip.text);
                }
                // Each tooltip area is added twice: once as a tip and once as an overlay.
                for (int k = 0; k < printer.toolTips.size(); k++) {
                    ToolTipArea tip = (ToolTipArea) printer.toolTips.get(k);
                    page.addOverlay(tip.shape, tip.text);
                }
                for (int k = 0; k < printer.inputs.size(); k++) {
                    FormShape fs = (FormShape) printer.inputs.get(k);
                    // A form field is placed at the bounding rectangle of its shape.
                    page.addFormField(fs.name, fs.shape.getBounds(), fs.inputType, fs.attributes);
                }
                page.dispose();
            }
            // Headings are added after all pages, using the start, end and column positions
            // recorded while printing.
            for (int i = 0; i < xdoc.heads.size(); i++) {
                ParaEntry en = (ParaEntry) xdoc.heads.get(i);
                jpd.addHeading(en.paragraph.headingLevel, en.paragraph.toString(), en.startPos, en.endPos, en.columnIndex);
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped in RuntimeException, because setDocument declares
            // none.
            throw new RuntimeException(e);
        } finally {
            xdoc.scale = scale;
            xdoc.print = null;
        }
        try {
            jpd.close();
        } catch (IOException e) {
        }
        // The viewer is created once and reused when later documents are set. Its writeState is
        // overridden to do nothing.
        if (viewer == null) {
            viewer = new JpdViewer() {
                public void writeState() {
                }
            };
            add(viewer, BorderLayout.CENTER);
        }
        jpd.setViewer(viewer);
    }

    public XDoc getDocument() {
        return xdoc;
    }

    public void setListener(Paragraph2 listener) {
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // Converts document units to points at 72 per inch; with 96 units per inch, for example,
        // the scale is 0.75. Unlike setDocument, this method leaves the scale set afterwards.
        xdoc.scale = 72.0F / DocFormats.unitsPerInch;
        return printer.print(graphics, pageFormat, pageIndex);
    }

}
