/*
 * Wraps a single Image for clipboard or drag transfer and offers DataFlavor.imageFlavor as its
 * only format.
 */
package com.hg.swing;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * 传送图片(剪贴板)
 */
public class ImageTransferable implements Transferable {
	private Image image;

	public ImageTransferable(Image image) {
		this.image = image;
	}

	public DataFlavor[] getTransferDataFlavors() {
		// A new array is built on each call.
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Any other flavor is rejected with UnsupportedFlavorException, as the Transferable
		// contract requires.
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return image;
	}
}
