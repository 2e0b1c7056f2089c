/*
 * Opens document files on a background thread and renders each one into a paged viewer document.
 * The read step produces an XDoc, and publish prints it page by page through a DocPrintable. After
 * each page, the links, anchors and form fields the printable gathered are copied onto that page.
 * Headings collected during printing are added once every page exists. save writes the current
 * XDoc back to a file the user picks, and about shows a static HTML message.
 */
package com.ralritia;

import com.hg.pdfviewer.Jpd;
import com.hg.pdfviewer.JpdPage;
import com.hg.pdfviewer.JpdViewer;
import com.hg.swing.Dialogs;
import com.hg.swing.ExtensionFilter;
import com.hg.swing.ToolTipArea;
import com.hg.util.HgException;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import javax.swing.JApplet;
import javax.swing.JFileChooser;

/**
 * 文档查看器入口
 *
 */
public class DocViewer extends JpdViewer {
	/**
	 * Starts as an empty document, so save before any successful open writes an empty XDoc.
	 */
	private XDoc doc = new XDoc();

	public DocViewer(JApplet applet) {
		super(applet);
	}

	/**
	 * Replaces the current document and builds a new viewer document sized to its paper settings;
	 * any failure while printing pages is shown in a dialog, but the partly built document is
	 * still closed and attached.
	 */
	public void publish(XDoc doc) {
		this.doc = doc;
		DocPrintable dp = new DocPrintable(this.doc);
		PaperSettings p = this.doc.getPaper();
		Jpd jd = new Jpd(p.width, p.height);
		jd.setTitle(this.doc.getMeta("title", "XDOC"));
		jd.setAuthor(this.doc.getMeta("author", ""));
		jd.setOrganization(this.doc.getMeta("organization", ""));
		jd.setDescription(this.doc.getMeta("description", ""));
		this.doc.print = dp;
		try {
			// Headings are read only after every page has printed, so they accumulate during
			// printing; clearing drops those left from an earlier publish.
			this.doc.heads.clear();
			for (int i = 0; i < dp.getPageCount(); i++) {
				this.setStatus("正在生成第" + (i + 1) + "页...");
				JpdPage jp = (JpdPage) jd.addPage();
				// The printable reuses these lists for every page, so they are emptied first to
				// keep each page's links, anchors and fields to its own content.
				dp.hrefs.clear();
				dp.anchors.clear();
				dp.inputs.clear();
				dp.print(jp, null, i);
				for (int j = 0; j < dp.hrefs.size(); j++) {
					ToolTipArea area = (ToolTipArea) dp.hrefs
							.get(j);
					jp.addLink(area.text, area.shape);
				}
				for (int j = 0; j < dp.anchors.size(); j++) {
					ToolTipArea area = (ToolTipArea) dp.anchors
							.get(j);
					jp.addAnchor(area.text, area.shape);
				}
				for (int j = 0; j < dp.inputs.size(); j++) {
					FormShape shape = (FormShape) dp.inputs
							.get(j);
					jp.addFormField(shape.name, shape.shape.getBounds(),
							shape.inputType, shape.attributes);
				}
				// Each page is disposed only after its drawing and all its annotations are added.
				jp.dispose();
			}
			for (int i = 0; i < this.doc.heads.size(); i++) {
				ParaEntry ps = (ParaEntry) this.doc.heads
						.get(i);
				jd.addHeading(ps.paragraph.headingLevel, ps.paragraph
						.toString(), ps.startPos, ps.endPos, ps.columnIndex);
			}
		} catch (Exception e) {
			Dialogs.showError(this, e);
		}
		try {
			// Errors on close are ignored so the viewer is still attached below.
			jd.close();
		} catch (IOException ex) {
		}
		jd.setViewer(this);
	}

	public void open() {
		DocFileChooser fc = new DocFileChooser();
		fc.setPath(this.currentPath);
		fc.setDialogTitle("打开");
		fc.setFileFilter(new com.hg.pdfviewer.ExtensionFilter(DocFormats
				.getExtensions()));
		int sel = fc.showOpenDialog(this);
		if (sel == JFileChooser.APPROVE_OPTION) {
			this.currentPath = fc.getPath();
			open(currentPath);
		}
	}

	public void open(String fn) {
		openUrl(fn, "");
	}

	/**
	 * Runs the read and publish on a new thread so the caller does not wait for parsing and
	 * rendering; the status text is cleared only when both succeed, and any exception goes to an
	 * error dialog instead.
	 */
	public void openUrl(final String url, final String filter) {
		new Thread(new Runnable() {
			public void run() {
				try {
					setStatus("正在读取文件:" + url + "...");
					XDoc doc = DocumentIO.readFileAs(url,
							filter);
					publish(doc);
					setStatus(null);
				} catch (Exception ex) {
					Dialogs.showError(DocViewer.this, ex);
				}
			}
		}).start();
	}

	public void save() {
		JFileChooser fc = DocUtils.createFileChooser();
		fc.setSelectedFile(new File(currentPath));
		fc.setDialogTitle("保存");
		int sel = fc.showSaveDialog(this);
		if (sel == JFileChooser.APPROVE_OPTION) {
			this.currentPath = fc.getSelectedFile().getPath();
			// A chosen name with no dot gets the selected filter's extension, so "report" saved
			// under a filter whose extension is e becomes "report.e"; a name that already has a
			// dot is kept as typed.
			if (fc.getSelectedFile().getName().indexOf(".") < 0
					&& fc.getFileFilter() instanceof ExtensionFilter) {
				this.currentPath += "." + ((ExtensionFilter) fc.getFileFilter()).getExtension();
			}
			try {
				DocumentIO.writeFile(doc,
						this.currentPath);
			} catch (HgException ex) {
				Dialogs.showError(this, ex);
			}
		}
	}

	/**
	 * Builds the message as HTML so the line breaks and links render inside the dialog.
	 */
	public void about() {
		StringBuffer info = new StringBuffer();
		info.append("<html>XDOC查看器").append("<br>");
		info.append("版本号：8.0.6").append("<br>");
		info.append("网  址：<a href=\"http://www.viewer.example\">").append(
				"http://www.viewer.example</a><br>");
		info.append("邮  箱：<a href=\"mailto:support@viewer.example\">").append(
				"support@viewer.example</a><br>");
		info.append("Example Co. 版权所有（2005~2012）</html>");
		Dialogs.showMessage(this, info.toString());
	}
}
