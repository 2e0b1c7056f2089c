/*
 * Loads icons from "icons/<name>.png" next to this class on the classpath. A missing icon falls
 * back to a transparent 16x16 image, so the result is never null.
 */
package com.hg.swing;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * 界面资源：图标在icons目录下，名称加.png；没有的图标为16x16空白
 */
public class Resource {
	public static ImageIcon getIcon(String name) {
		URL url = Resource.class.getResource("icons/" + name + ".png");
		if (url == null) {
			// A new TYPE_INT_ARGB image starts fully transparent.
			return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		}
		return new ImageIcon(url);
	}
}
