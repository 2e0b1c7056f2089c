/*
 * Wraps a DocViewer in a Swing component and forwards each open, save, print and about call to it.
 * XML text is parsed into an XDoc before display, and any exception from parsing or display goes
 * to an error dialog instead of the caller. The main method shows the viewer in a frame.
 */
package com.hg.xdoc;

import com.ralritia.DocLoader;
import com.ralritia.DocViewer;
import com.ralritia.XDoc;
import com.hg.swing.Dialogs;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Display an XDoc document.
 */
public class XDocViewer extends JComponent {
	private DocViewer docView;

	public XDocViewer(JApplet applet) {
		// The applet is passed on as given and is null for the no-argument constructor.
		docView= new DocViewer(applet);
		setLayout(new BorderLayout());
		// CENTER with BorderLayout makes the inner viewer fill this component.
		add(docView, BorderLayout.CENTER);
	}
	public XDocViewer() {
		this(null);
	}

	public void open(XDoc xy) {
		docView.publish(xy);
	}

	public void openXml(String xml) {
		try {
			open(DocLoader.parse(xml));
		}
		catch (Exception ex) {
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

	public static void main(String[] args) {
		JFrame frame = new JFrame("文档查看器");
		XDocViewer viewer = new XDocViewer();
		frame.getContentPane().add(viewer);
		frame.setSize(800, 600);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		// With no arguments the frame opens empty.
		if (args.length > 0) {
			viewer.open(args[0]);
		}
	}
}
