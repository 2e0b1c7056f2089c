/*
 * A file chooser filter that accepts folders and any file whose name ends in the given extension,
 * ignoring case.
 */
package com.hg.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * 按扩展名过滤文件
 */
public class ExtensionFilter extends FileFilter {
	private String ext;
	private String desc;

	public ExtensionFilter(String ext, String desc) {
		// The extension is stored lower-cased with a leading dot, so "TXT" matches a.txt but not
		// atxt.
		this.ext = "." + ext.toLowerCase();
		this.desc = desc;
	}

	public boolean accept(File f) {
		// Folders always pass, so the user can still browse into them.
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
