/*
 * Swing file-chooser filter that shows every directory and each file whose lowercased name ends in
 * a dot followed by one of the given extensions.
 */
package com.hg.pdfviewer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * 按扩展名(不带点)过滤文件,目录总是显示
 */
public class ExtensionFilter extends FileFilter {
	private String[] extensions;

	public ExtensionFilter(String[] extensions) {
		this.extensions = extensions;
	}

	public String[] getExtensions() {
		return extensions;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		// Only the file name is lowercased, so an extension matches only if it is given in
		// lowercase: with {"pdf"}, REPORT.PDF becomes report.pdf and passes.
		String name = f.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++) {
			if (name.endsWith("." + extensions[i])) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < extensions.length; i++) {
			// The parts are joined with semicolons, so {"jpd", "jar"} gives *.jpd;*.jar.
			sb.append(i > 0 ? ";" : "").append("*.").append(extensions[i]);
		}
		return sb.toString();
	}
}
