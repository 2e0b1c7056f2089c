/*
 * A page drag takes three calls. createTransferable records the source pages and serialises them,
 * importData parses and inserts copies, and exportDone removes the originals only when the drop
 * landed through this same handler. The fields movedPages and droppedHere carry that state between
 * the calls and are reset after every export.
 */
package com.ralritia;

import com.hg.swing.FlavorTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * 页面列表的拖放:拖出选中页面的XML(DragUtil.slideFlavor,库面板也接受),放下时插在鼠标下的页面之前;
 * 在同一列表中移动时,放下后删除原来的页面
 */
public class PageTransferHandler extends TransferHandler {
	private PageListPanel panel;
	/** 最近一次拖出的页面,移动完成后删除 */
	private List movedPages = null;
	/** 拖出的页面是否放在了本列表中 */
	private boolean droppedHere = false;

	public PageTransferHandler(PageListPanel panel) {
		this.panel = panel;
	}

	public int getSourceActions(JComponent c) {
		// Only moves are offered; there is no copy drag.
		return MOVE;
	}

	protected Transferable createTransferable(JComponent c) {
		int[] sel = panel.getSelection();
		if (sel == null || sel.length == 0)
			return null;
		// 编辑中的页面先写回列表
		panel.setSelection(sel);
		movedPages = new ArrayList();
		String[] xml = new String[sel.length];
		for (int i = 0; i < sel.length; i++) {
			Block page = (Block) panel.pageItems.get(sel[i]);
			movedPages.add(page);
			xml[i] = DocLoader.toXmlElement(page).asXML();
		}
		// The data is an array of XML strings, one per selected page, in selection order.
		return new FlavorTransferable(new Object[] { xml }, new DataFlavor[] { DragUtil.slideFlavor });
	}

	public boolean canImport(TransferSupport support) {
		return support.isDataFlavorSupported(DragUtil.slideFlavor);
	}

	public boolean importData(TransferSupport support) {
		if (!canImport(support))
			return false;
		try {
			String[] xml = (String[]) support.getTransferable().getTransferData(DragUtil.slideFlavor);
			// A drop or paste that did not start here still needs the page open in the editor
			// written back before the list changes.
			if (movedPages == null)
				panel.setSelection(panel.getSelection());
			// A drop inserts before the page under the pointer; a paste inserts at the selected
			// index.
			int index = support.isDrop() ? panel.pageAt(support.getDropLocation().getDropPoint()) : panel.getSelectedIndex();
			for (int i = 0; i < xml.length; i++) {
				panel.pageItems.add(index + i, DocFormats.parseRect(panel.getDocument(), xml[i]));
			}
			// 编辑器中的页面已写回,选中插入的第一页时不再写回
			panel.selectedIndices = null;
			panel.selectPage(index);
			panel.getEditor().refreshCurrent();
			// Set only when this handler started the drag, so pages dropped onto another list stay
			// in this one.
			droppedHere = movedPages != null;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	protected void exportDone(JComponent c, Transferable data, int action) {
		if (action == MOVE && movedPages != null && droppedHere) {
			// The selected page is remembered as an object because removing the originals shifts
			// indices. With A B C D and B dropped before D, the list becomes A B C B' D with B'
			// selected; after removal it is A C B' D, and B' is found at 2.
			Object current = panel.pageItems.get(panel.getSelectedIndex());
			panel.pageItems.removeAll(movedPages);
			int index = panel.pageItems.indexOf(current);
			panel.selectedIndices = null;
			// If the selected page was itself removed, selection falls back to the first page.
			panel.selectPage(index < 0 ? 0 : index);
			panel.repaint();
			panel.getEditor().refreshCurrent();
		}
		// Cleared in every case, so a later outside drop is not treated as a move.
		movedPages = null;
		droppedHere = false;
	}
}
