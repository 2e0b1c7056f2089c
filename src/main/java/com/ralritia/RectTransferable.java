package com.ralritia;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * 拖放和剪贴板中的元素：块的XML，文字选择拖出时为sRectXmlTxt
 */
public class RectTransferable implements Transferable {
	private String xml;
	private DataFlavor flavor;

	public RectTransferable(Block rect, boolean text) {
		xml = DocLoader.toXmlElement(rect).asXML();
		flavor = text ? DragUtil.sRectXmlTxtFlavor : DragUtil.sRectXmlFlavor;
	}

	public static void copyToClipboard(Block rect) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new RectTransferable(rect, false), null);
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {flavor, DataFlavor.stringFlavor};
	}

	public boolean isDataFlavorSupported(DataFlavor f) {
		return f.equals(flavor) || f.equals(DataFlavor.stringFlavor);
	}

	public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(f)) {
			throw new UnsupportedFlavorException(f);
		}
		return xml;
	}
}
