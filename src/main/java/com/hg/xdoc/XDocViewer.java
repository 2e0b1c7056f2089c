/*
 * Embeds a DocViewer as the centered child of a Swing component and forwards every open, save,
 * print and about request to it; XML text is wrapped in an XDoc whose document is published.
 */
package com.hg.xdoc;

import com.ralritia.DocViewer;
import com.hg.swing.Dialogs;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.JComponent;

/**
 * Display an XDoc document.
 */
public class XDocViewer extends JComponent {
	private DocViewer docView;

	public XDocViewer(JApplet applet) {
		docView= new DocViewer(applet);
		setLayout(new BorderLayout());
		add(docView, BorderLayout.CENTER);
	}
	public XDocViewer() {
		this(null);
	}

	public void open(XDoc xy) {
		docView.publish(xy.getDocument());
	}

	public void openXml(String xml) {
		try {
			open(new XDoc(xml));
		}
		catch (Exception ex) {
			// Any exception, from building the XDoc or from publishing it, is shown in an error
			// dialog instead of reaching the caller.
			Dialogs.showError(this, ex);
		}
	}

	public void open(String f) {
		docView.open(f);
	}

	public void open(String base, String f) {
		docView.openUrl(base, f);
	}

	public void open() {
		docView.open();
	}

	public void save() {
		docView.save();
	}

	public void print() {
		docView.print();
	}

	public void about() {
		docView.about();
	}
}
