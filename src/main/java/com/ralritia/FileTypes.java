/*
 * Loads format plugins once, in the static initialiser, keyed by lowercase extension. Each lookup
 * returns the plugin only when it implements the requested interface, so one class can serve as
 * reader, writer and painter.
 */
package com.ralritia;

import com.hg.util.LogUtil;
import com.hg.util.SysMgr;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;

import java.util.HashMap;

/**
 * 格式插件,来自设置doc.fileTypes:以分号分隔的"扩展名=实现类",
 * 实现类实现ReadableFormat、WriteableFormat或PaintableFormat
 */
public class FileTypes {
	public static String[] extensions = new String[0];
	private static HashMap plugins = new HashMap();

	static {
		String[] items = SysMgr.getProperty("doc.fileTypes", "").split(";");
		for (int i = 0; i < items.length; i++) {
			int p = items[i].indexOf('=');
			// Items without '=' or with nothing before it are skipped, including the empty item
			// left by a trailing semicolon.
			if (p <= 0)
				continue;
			try {
				// Classes come from the context class loader. A plugin that fails to load is
				// logged and left out; a repeated extension keeps the later class.
				plugins.put(items[i].substring(0, p).trim().toLowerCase(),
						Class.forName(items[i].substring(p + 1).trim(), true, Thread.currentThread().getContextClassLoader()).newInstance());
			} catch (Exception e) {
				LogUtil.error("格式插件" + items[i] + "加载失败:" + e);
			}
		}
		// Holds the loaded keys in HashMap order.
		extensions = (String[]) plugins.keySet().toArray(new String[0]);
	}

	public static ReadableFormat findReader(String format) {
		// format must already be lowercase to match a key.
		Object o = plugins.get(format);
		return o instanceof ReadableFormat ? (ReadableFormat) o : null;
	}

	public static WriteableFormat findWriter(String format) {
		Object o = plugins.get(format);
		return o instanceof WriteableFormat ? (WriteableFormat) o : null;
	}

	public static PaintableFormat findPainter(String format) {
		Object o = plugins.get(format);
		return o instanceof PaintableFormat ? (PaintableFormat) o : null;
	}
}
