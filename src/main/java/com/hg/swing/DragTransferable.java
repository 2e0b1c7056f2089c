/*
 * A Transferable that offers no data flavors. It lets a drag run inside one component, which
 * tracks what is being moved by itself.
 */
package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * 不带数据的拖动，拖放双方是同一组件时用
 */
public class DragTransferable implements Transferable {
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[0];
	}

	/**
	 * No flavor is supported, so getTransferData always throws.
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		throw new UnsupportedFlavorException(flavor);
	}
}
