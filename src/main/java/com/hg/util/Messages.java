/*
 * Looks up message texts by key in the com.hg.util.messages bundle, loaded once for the default
 * locale, and fills {0}-style placeholders with MessageFormat; an unknown key throws
 * MissingResourceException.
 */
package com.hg.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * 系统消息，取自messages.properties
 */
public class Messages {
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.hg.util.messages");

	public static String get(String key) {
		return bundle.getString(key);
	}

	public static String get(String key, String[] args) {
		return MessageFormat.format(get(key), args);
	}

	public static String format(String key, String arg) {
		return get(key, new String[] { arg });
	}
}
