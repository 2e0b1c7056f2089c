/*
 * A 100x100 accessory for a file chooser that shows a thumbnail of the selected file.
 * propertyChange reacts to selected-file changes by loading the file as an ImageIcon, and
 * paintComponent draws the thumbnail with a 5-pixel margin. The instance must be added as a
 * property change listener on the chooser before any updates arrive.
 */
package com.hg.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * 文件选择框的附件：显示选中图片的缩略图
 */
public class ImagePreview extends JComponent implements PropertyChangeListener {
	private Image thumbnail;

	public ImagePreview(JFileChooser chooser) {
		setPreferredSize(new Dimension(100, 100));
	}

	public void propertyChange(PropertyChangeEvent e) {
		if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName())) {
			File file = (File) e.getNewValue();
			// The thumbnail is cleared first, so a folder, a missing file or an unreadable image
			// shows nothing.
			thumbnail = null;
			if (file != null && file.isFile()) {
				ImageIcon icon = new ImageIcon(file.getPath());
				// Images wider than 90 pixels are scaled to width 90, and a height of -1 keeps the
				// aspect ratio; for example, 360x240 becomes 90x60.
				if (icon.getIconWidth() > 90) {
					thumbnail = icon.getImage().getScaledInstance(90, -1, Image.SCALE_DEFAULT);
				} else if (icon.getIconWidth() > 0) {
					thumbnail = icon.getImage();
				}
			}
			repaint();
		}
	}

	protected void paintComponent(Graphics g) {
		if (thumbnail != null) {
			new ImageIcon(thumbnail).paintIcon(this, g, 5, 5);
		}
	}
}
