/*
 * Offers one payload in several transfer formats, using two parallel arrays where data[i] is
 * returned for flavors[i]. Both lookups scan flavors in order.
 */
package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * 多种格式的传送数据：data[i]是flavors[i]格式的数据
 */
public class FlavorTransferable implements Transferable {
	private Object[] data;
	private DataFlavor[] flavors;

	public FlavorTransferable(Object[] data, DataFlavor[] flavors) {
		// The arrays are kept as given; data must be at least as long as flavors.
		this.data = data;
		this.flavors = flavors;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// If a flavor appears twice, the first match wins, so the entry at the lower index is
		// returned.
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].equals(flavor)) {
				return data[i];
			}
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
