/*
 * Applet that puts a JpdViewer in its content pane, first applying the lookAndFeel parameter when
 * given and then opening the url parameter when it is non-empty.
 */
package com.hg.jpd;

import com.hg.pdfviewer.JpdViewer;

import javax.swing.JApplet;
import javax.swing.UIManager;

/**
 * 文档服务器阅读页面中的阅读器applet:参数url为要打开的文档,lookAndFeel为界面外观类,
 * xdocServer、readFormat、writeFormat由阅读器经服务器打开和保存时使用
 */
public class JpdApplet extends JApplet {
	public JpdViewer viewer;

	public void init() {
		String laf = getParameter("lookAndFeel");
		if (laf != null && laf.length() > 0) {
			try {
				// A look-and-feel class that cannot be set is ignored and the default stays.
				UIManager.setLookAndFeel(laf);
			} catch (Exception e) {
			}
		}
		viewer = new JpdViewer(this);
		getContentPane().add(viewer);
		String url = getParameter("url");
		if (url != null && url.length() > 0) {
			viewer.open(url);
		}
	}
}
