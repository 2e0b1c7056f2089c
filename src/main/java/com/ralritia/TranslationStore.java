/*
 * Looks up translated text through a two-level map, first by language and then by source text; a
 * static field can hold one shared instance.
 */
package com.ralritia;

import java.util.HashMap;

/**
 * 多语言翻译:translations为语言到(原文到译文)的表
 */
public class TranslationStore {
	public static TranslationStore shared;
	public HashMap translations = new HashMap();

	/**
	 * 没有译文时为null
	 */
	public String lookup(String lang, String text) {
		HashMap m = (HashMap) translations.get(lang);
		// An unknown language and an unknown text both give null.
		return m == null ? null : (String) m.get(text);
	}
}
