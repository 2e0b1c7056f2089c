/*
 * Loads a PNG icon by name from the icons folder next to this class.
 */
package com.hg.swing;

import javax.swing.ImageIcon;

/**
 * 界面资源：图标在icons目录下，名称加.png
 */
public class Resource {
	public static ImageIcon getIcon(String name) {
		return new ImageIcon(Resource.class.getResource("icons/" + name + ".png"));
	}
}
