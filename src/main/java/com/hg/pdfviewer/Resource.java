/*
 * Looks up viewer texts in the messages bundle, which is loaded once when the class initialises,
 * and loads icons from the icons directory beside this class.
 */
package com.hg.pdfviewer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * 阅读器的资源:文字在messages.properties中,没有时为键本身;图标在icons目录下,名称加.png
 */
public class Resource {
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.hg.pdfviewer.messages");

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// Falling back to the key lets texts without an entry still show.
			return key;
		}
	}

	public static Icon getIcon(String name) {
		return new ImageIcon(Resource.class.getResource("icons/" + name + ".png"));
	}
}
