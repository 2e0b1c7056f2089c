/*
 * Keeps translations for each language as a map from source text to translated text. One shared
 * instance is loaded from and saved to a lang.xml file under the user's home directory. save reads
 * shared, so load or an assignment must set it first. lookup returns null when either the language
 * or the text is missing.
 */
package com.ralritia;

import com.hg.util.HgException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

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
		return m == null ? null : (String) m.get(text);
	}

	/**
	 * 复制各语言的表，修改副本不影响原来的
	 */
	public Object clone() {
		TranslationStore copy = new TranslationStore();
		Iterator it = translations.keySet().iterator();
		while (it.hasNext()) {
			Object lang = it.next();
			copy.translations.put(lang, new HashMap((HashMap) translations.get(lang)));
		}
		return copy;
	}

	/**
	 * 读入save写的公共翻译,格式同文档中的lang;没有文件时为空
	 */
	public static void load() throws HgException {
		File file = new File(System.getProperty("user.home"), ".xdoc/lang.xml");
		// A missing file, or a loaded document with no language part, leaves an empty shared
		// store.
		shared = file.exists() ? DocLoader.load(file.getPath()).getLanguage() : null;
		if (shared == null)
			shared = new TranslationStore();
	}

	/**
	 * 公共翻译(shared)保存到用户目录下的.xdoc/lang.xml，格式同文档中的lang
	 */
	public static void save() throws HgException {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("langs");
		Iterator it = shared.translations.keySet().iterator();
		while (it.hasNext()) {
			String lang = (String) it.next();
			Element e = root.addElement("lang").addAttribute("name", lang);
			HashMap m = (HashMap) shared.translations.get(lang);
			Iterator ti = m.keySet().iterator();
			while (ti.hasNext()) {
				String k = (String) ti.next();
				// Each entry becomes a text element: its key attribute holds the source text and
				// its body holds the translation, inside a lang element named for the language.
				e.addElement("text").addAttribute("key", k).setText(String.valueOf(m.get(k)));
			}
		}
		File file = new File(System.getProperty("user.home"), ".xdoc/lang.xml");
		try {
			// The parent directory is created so that the first save works in a fresh home
			// directory.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				new XMLWriter(out).write(doc);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
	}
}
