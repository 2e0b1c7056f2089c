/*
 * Wraps a block's XML text for drag and drop and for the clipboard. The XML is offered under a
 * custom flavor chosen by the text flag, and also as a plain string so ordinary text targets can
 * take it.
 */
package com.ralritia;

import com.hg.swing.FlavorTransferable;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

/**
 * 拖放和剪贴板中的元素：块的XML，文字选择拖出时为sRectXmlTxt
 */
public class RectTransferable extends FlavorTransferable {

	public RectTransferable(Block rect, boolean text) {
		this(DocLoader.toXmlElement(rect).asXML(), text ? DragUtil.sRectXmlTxtFlavor : DragUtil.sRectXmlFlavor);
	}

	private RectTransferable(String xml, DataFlavor flavor) {
		super(new Object[] {xml, xml}, new DataFlavor[] {flavor, DataFlavor.stringFlavor});
	}

	public static void copyToClipboard(Block rect) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new RectTransferable(rect, false), null);
	}
}
