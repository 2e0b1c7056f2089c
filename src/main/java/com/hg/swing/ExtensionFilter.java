package com.hg.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * 按扩展名过滤文件
 */
public class ExtensionFilter extends FileFilter {
	private String ext;
	private String desc;
	private String[] exts;

	public ExtensionFilter(String ext, String desc) {
		this.ext = "." + ext.toLowerCase();
		this.desc = desc;
	}

	/**
	 * 多个扩展名，说明为"*.a;*.b"
	 */
	public ExtensionFilter(String[] exts) {
		this.exts = exts;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < exts.length; i++) {
			sb.append(i > 0 ? ";" : "").append("*.").append(exts[i]);
		}
		this.desc = sb.toString();
	}

	public boolean accept(File f) {
		if (exts != null) {
			if (f.isDirectory()) {
				return true;
			}
			for (int i = 0; i < exts.length; i++) {
				if (f.getName().toLowerCase().endsWith("." + exts[i].toLowerCase())) {
					return true;
				}
			}
			return false;
		}
		return f.isDirectory() || f.getName().toLowerCase().endsWith(ext);
	}

	public String getDescription() {
		return desc;
	}

	/**
	 * 扩展名，不带点
	 */
	public String getExtension() {
		return ext.substring(1);
	}
}
