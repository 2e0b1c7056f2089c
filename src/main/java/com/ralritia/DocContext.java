/*
 * Holds the server client and lets the user pick a remote document limited to the given
 * extensions, giving null unless confirmed.
 */
package com.ralritia;

import com.hg.doc.dialog.DocChooserDialog;

/**
 * 与文档服务器连接的上下文
 */
public class DocContext {
	public XdocServerClient client = new XdocServerClient();

	/**
	 * 在服务器上选择扩展名为exts之一的文档，取消时为null
	 */
	public String chooseRemoteFile(String[] exts) {
		DocChooserDialog dialog = new DocChooserDialog(this, exts);
		dialog.setVisible(true);
		return dialog.confirmed ? dialog.selectedPath : null;
	}
}
