/*
 * An applet that embeds a DocDesigner with its menu bar. When the url parameter is not empty, it
 * opens that document with the format parameter, passing an empty string if format is absent.
 */
package com.hg.xdoc;

import com.ralritia.DocDesigner;

import javax.swing.JApplet;

/**
 * 文档服务器设计页面中的设计器applet:参数url为要打开的文档,format为其格式
 */
public class XDocApplet extends JApplet {
	public DocDesigner designer;

	public void init() {
		designer = new DocDesigner(null);
		setJMenuBar(designer.createMenuBar());
		getContentPane().add(designer);
		String url = getParameter("url");
		if (url != null && url.length() > 0) {
			String format = getParameter("format");
			designer.openPath(url, format == null ? "" : format);
		}
	}
}
