/*
 * Refreshes its label from the designer's menu text at index 1, keeping the current text when that
 * is null.
 */
package com.ralritia;

import com.hg.swing.TextRefresher;

public class DocTextAction extends TextRefresher {

	private DocDesigner document;

	public DocTextAction(DocDesigner ppt) {
		this.document = ppt;
	}

	protected void refresh() {
		String name = document.getMenuText(1);
		if (name != null) {
			setText(name);
		}
	}

}
