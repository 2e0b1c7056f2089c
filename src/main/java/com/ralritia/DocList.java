/*
 * Swing list that renders each item with an image fetched from the listener plus its toString
 * text, laid out either as an icon list or as wrapped thumbnails with the caption underneath.
 */
package com.ralritia;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * 带图片的列表，各项的图片由listener提供。图标列表逐行列出图标和名称，否则按行排列缩略图，名称在图下。
 */
public class DocList extends JList implements ListCellRenderer {
	ChoiceListener listener;
	/**
	 * One label is reused for every cell, so the renderer must set the icon, text and colours on
	 * each call or a cell would keep the previous cell's values.
	 */
	private JLabel label = new JLabel();

	public DocList(ChoiceListener listener) {
		this(false, listener);
	}

	public DocList(boolean isIcon, ChoiceListener listener) {
		this.listener = listener;
		label.setOpaque(true);
		if (!isIcon) {
			setLayoutOrientation(JList.HORIZONTAL_WRAP);
			// With horizontal wrap, a visible row count of -1 lets the list fit as many cells per
			// row as its width allows.
			setVisibleRowCount(-1);
			label.setHorizontalTextPosition(SwingConstants.CENTER);
			label.setVerticalTextPosition(SwingConstants.BOTTOM);
		}
		setCellRenderer(this);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// The listener is asked again on every repaint; a null image leaves the cell with text
		// only.
		BufferedImage image = listener.getImage(value);
		label.setIcon(image == null ? null : new ImageIcon(image));
		label.setText(value == null ? "" : value.toString());
		label.setBackground(isSelected ? getSelectionBackground() : getBackground());
		label.setForeground(isSelected ? getSelectionForeground() : getForeground());
		return label;
	}
}
