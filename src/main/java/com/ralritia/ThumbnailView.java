/*
 * Shows one image centred inside the insets, scaled down to fit and never enlarged.
 */
package com.ralritia;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * 缩图预览:图片居中,比区域大时按比例缩小
 */
public class ThumbnailView extends JComponent {
	private BufferedImage image;

	public void setImage(BufferedImage image) {
		this.image = image;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		if (image == null)
			return;
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		// The smaller of the two fit ratios is capped at 1. For example, a 400x200 image in a
		// 100x100 area scales by 0.25 to 100x50.
		double scale = Math.min(1, Math.min((double) w / image.getWidth(), (double) h / image.getHeight()));
		int iw = (int) (image.getWidth() * scale);
		int ih = (int) (image.getHeight() * scale);
		g.drawImage(image, in.left + (w - iw) / 2, in.top + (h - ih) / 2, iw, ih, null);
	}
}
